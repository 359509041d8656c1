/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The directory answered an operation with an error. */
public class IndicationException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	private final int errorValue;

	/** @param errorValue the result code the directory gave */
	public IndicationException(String message, int errorValue, Throwable cause) {
		super(message, cause);
		this.errorValue = errorValue;
	}

	public int getErrorValue() {
		return errorValue;
	}
}
