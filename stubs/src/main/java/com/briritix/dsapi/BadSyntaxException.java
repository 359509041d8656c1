/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** A string that does not parse in the syntax asked for. */
public class BadSyntaxException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public BadSyntaxException(String message) {
		super(message);
	}

	public BadSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}
}
