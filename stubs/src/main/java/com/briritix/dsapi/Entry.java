/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** An entry of the directory. */
public class Entry extends GenericEntry {

	public Entry(DN dn) {
		super(dn);
	}

	/** @return the entry that the addition made */
	public Entry(AddEntry added) {
		super(added.getDN());
		for (Attribute a: added)
			addAttribute(a);
	}
}
