/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** Base of the exceptions the directory API raises. */
public class DSAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public DSAPIException(String message) {
		super(message);
	}

	public DSAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
