/* Stand-in for the maker's library com.briritix.asn.modules (see README). */
package com.briritix.asn.modules;

import java.util.ArrayList;

/** Types of the X.501 InformationFramework module. */
public class IF {

	/**
	 * RDNSequence: a name as its relative distinguished names, the topmost
	 * first (the order of X.501), each in its LDAP string form such as
	 * <code>ou=People</code>. Sequences of equal RDN strings are equal.
	 */
	public static class RDNSequence extends ArrayList<String> {

		private static final long serialVersionUID = 1L;
	}
}
