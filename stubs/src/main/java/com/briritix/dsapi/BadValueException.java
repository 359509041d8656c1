/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** A value that is not valid for what it is given to. */
public class BadValueException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public BadValueException(String message) {
		super(message);
	}

	public BadValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
