/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The directory holds no entry of that name. */
public class NoSuchEntryException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public NoSuchEntryException(String message) {
		super(message);
	}

	public NoSuchEntryException(String message, Throwable cause) {
		super(message, cause);
	}
}
