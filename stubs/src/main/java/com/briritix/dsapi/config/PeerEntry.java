/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.DN;

/** A peer DSA of the DSA's configuration. */
public class PeerEntry {

	private final DN dsaDN;

	PeerEntry(DN dsaDN) {
		this.dsaDN = dsaDN;
	}

	public DN getDSADN() {
		return dsaDN;
	}
}
