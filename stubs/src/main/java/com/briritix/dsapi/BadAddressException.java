/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** An address that names no directory the session can reach. */
public class BadAddressException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public BadAddressException(String message) {
		super(message);
	}

	public BadAddressException(String message, Throwable cause) {
		super(message, cause);
	}
}
