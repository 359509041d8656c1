/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** An entry read from the directory. */
public class Entry extends GenericEntry {

	Entry(DN dn) {
		super(dn);
	}
}
