/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The session could not bind, or is not bound. */
public class NotBoundException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public NotBoundException(String message) {
		super(message);
	}

	public NotBoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
