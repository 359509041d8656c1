/* Stand-in for the maker's library com.briritix.swt.dataeditor (see README). */
package com.briritix.swt.dataeditor;

/** An editor that cannot be made for the data given. */
public class DataEditorException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataEditorException(String message, Throwable cause) {
		super(message, cause);
	}
}
