/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** An entry to be added to the directory: its name and attributes. */
public class AddEntry extends GenericEntry {

	public AddEntry(DN dn) {
		super(dn);
	}
}
