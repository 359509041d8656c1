/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** A distinguished name that does not parse. */
public class BadDNException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public BadDNException(String message) {
		super(message);
	}

	public BadDNException(String message, Throwable cause) {
		super(message, cause);
	}
}
