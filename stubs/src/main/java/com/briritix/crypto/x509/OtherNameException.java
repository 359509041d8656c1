/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

/** An other-name that cannot be made or read. */
public class OtherNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public OtherNameException(String message) {
		super(message);
	}
}
