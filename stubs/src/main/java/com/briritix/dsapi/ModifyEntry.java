/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A modification of an entry: the attribute values it adds, one attribute for each type. */
public class ModifyEntry implements Iterable<Attribute> {

	private final DN dn;
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	public ModifyEntry(DN dn) {
		this.dn = dn;
	}

	/** @throws DSAPIException if the modification adds values of that type already */
	public void addAttribute(Attribute attribute) throws DSAPIException {
		for (Attribute a: attributes) {
			if (a.getAttributeType().equals(attribute.getAttributeType()))
				throw new DSAPIException("The modification of " + dn + " adds values of " + a.getAttributeType() + " already");
		}
		attributes.add(attribute);
	}

	public DN getDN() {
		return dn;
	}

	public Iterator<Attribute> iterator() {
		return attributes.iterator();
	}
}
