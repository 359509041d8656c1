/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

/** A failure of the security-label library. */
public class JRException extends Exception {

	private static final long serialVersionUID = 1L;

	public JRException(String message) {
		super(message);
	}
}
