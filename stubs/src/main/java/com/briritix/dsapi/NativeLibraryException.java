/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The library's native part could not be loaded. */
public class NativeLibraryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NativeLibraryException(String message) {
		super(message);
	}
}
