/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

/** A subject alternative name whose value does not fit its form. */
public class SubjectAltNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public SubjectAltNameException(String message) {
		super(message);
	}
}
