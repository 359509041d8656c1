/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

/** The security policies in force, one of them primary. */
public class JRMultiPolicy {

	public JRPolicy getPrimaryPolicy() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}
}
