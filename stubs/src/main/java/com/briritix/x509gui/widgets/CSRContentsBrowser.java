/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.OtherName;

/** Shows and edits the contents of a certificate signing request. */
public class CSRContentsBrowser {

	/** Gives the clearances a request may carry, chosen by the user. */
	public static interface ICustomClearanceProvider {

		OtherName getCustomClearance();

		void viewClearance(OtherName otherName);

		String getClearanceDescription(OtherName otherName);
	}
}
