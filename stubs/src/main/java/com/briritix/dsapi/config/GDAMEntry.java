/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.DN;

/** A GDAM database of the DSA: its name and entry. */
public class GDAMEntry {

	private final DN dn;
	private final String name;

	GDAMEntry(DN dn, String name) {
		this.dn = dn;
		this.name = name;
	}

	public DN getDN() {
		return dn;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
