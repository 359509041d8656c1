/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

/** Checks the text of a field, such as a certificate's subject, and says what is wrong with it. */
public interface TextFieldChecker {

	/**
	 * @param isoDN the field's text
	 * @param jrDN the field's text in the form the Java runtime gives (RFC 2253 for a DN), or null
	 * @return a warning about the text, or null if it is fine
	 */
	String check(String isoDN, String jrDN);
}
