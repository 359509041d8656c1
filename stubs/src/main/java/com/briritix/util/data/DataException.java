/* Stand-in for the maker's library com.briritix.util.data (see README). */
package com.briritix.util.data;

/** Data that cannot be read as asked. */
public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}
}
