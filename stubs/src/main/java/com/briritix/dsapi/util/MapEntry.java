/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.Entry;

import java.util.LinkedHashMap;
import java.util.Map;

/** A copy of an entry whose attributes can be replaced one type at a time. */
public class MapEntry {

	private final Entry entry;
	private final Map<AttributeType, Attribute> attributes = new LinkedHashMap<AttributeType, Attribute>();

	public MapEntry(Entry entry) {
		this.entry = entry;
		for (Attribute a: entry)
			attributes.put(a.getAttributeType(), a);
	}

	/** Puts the attribute in place of the one of its type; one without values stands for none. */
	public void replace(Attribute attribute) {
		attributes.put(attribute.getAttributeType(), attribute);
	}

	/** @return a new entry of the same DN, with the attributes as they are now */
	public Entry toEntry() {
		Entry e = new Entry(entry.getDN());
		for (Attribute a: attributes.values()) {
			if (a.getValueCount() > 0)
				e.addAttribute(a);
		}
		return e;
	}
}
