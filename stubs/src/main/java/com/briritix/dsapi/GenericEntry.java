/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An entry's name and attributes, wherever it was read from. */
public class GenericEntry implements Iterable<Attribute> {

	private final DN dn;
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	protected GenericEntry(DN dn) {
		this.dn = dn;
	}

	public void addAttribute(Attribute attribute) {
		attributes.add(attribute);
	}

	public DN getDN() {
		return dn;
	}

	public Attribute getAttribute(AttributeType type) throws NoSuchAttributeException {
		for (Attribute a: attributes) {
			if (a.getAttributeType().equals(type))
				return a;
		}
		throw new NoSuchAttributeException(dn + " has no attribute " + type);
	}

	public Iterator<Attribute> iterator() {
		return attributes.iterator();
	}
}
