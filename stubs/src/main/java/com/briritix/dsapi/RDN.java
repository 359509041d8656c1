/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The relative distinguished name of an entry, as in its DN's first component. */
public class RDN {

	private final com.unboundid.ldap.sdk.RDN rdn;

	RDN(com.unboundid.ldap.sdk.RDN rdn) {
		this.rdn = rdn;
	}

	@Override
	public String toString() {
		return rdn.toString();
	}
}
