/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** An attribute type name that is not valid. */
public class BadAttributeTypeException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public BadAttributeTypeException(String message) {
		super(message);
	}

	public BadAttributeTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
