/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;

import java.util.Locale;
import java.util.TreeSet;

/** The object classes of an entry, compared ignoring case. */
public class OCList {

	private final TreeSet<String> classes = new TreeSet<String>();

	public OCList(Entry entry) {
		try {
			add(entry.getAttribute(DSAttrType.objectclass));
		} catch (NoSuchAttributeException e) {
			// an entry read without its object classes has none listed
		}
	}

	public OCList(Attribute objectClasses) {
		add(objectClasses);
	}

	private void add(Attribute a) {
		for (AttributeValue v: a)
			classes.add(v.toString().toLowerCase(Locale.ROOT));
	}

	public boolean contains(String objectClass) {
		return classes.contains(objectClass.toLowerCase(Locale.ROOT));
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof OCList) && classes.equals(((OCList) o).classes);
	}

	@Override
	public int hashCode() {
		return classes.hashCode();
	}

	@Override
	public String toString() {
		return String.join(" ", classes);
	}
}
