/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** An entry does not hold the attribute asked for. */
public class NoSuchAttributeException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public NoSuchAttributeException(String message) {
		super(message);
	}

	public NoSuchAttributeException(String message, Throwable cause) {
		super(message, cause);
	}
}
