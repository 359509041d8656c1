/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** Start of the directory API. The stand-in's LDAP client needs no native set-up. */
public class DSapi {

	public static void initialize() {
		// Nothing to load: the stand-in is plain Java over the UnboundID LDAP SDK
	}
}
