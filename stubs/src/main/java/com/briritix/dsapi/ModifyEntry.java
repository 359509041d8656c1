/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** A modification of an entry: the attribute values it adds. */
public class ModifyEntry extends GenericEntry {

	public ModifyEntry(DN dn) {
		super(dn);
	}
}
