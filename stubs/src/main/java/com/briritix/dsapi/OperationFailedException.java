/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** An operation could not be carried out. */
public class OperationFailedException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public OperationFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
