/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import org.eclipse.swt.widgets.Shell;

/** Gives a password the program keeps, and lets the user set it. The caller hands one in. */
public interface IPasswordProvider {

	/** @return the password for the object asking, or null if none is set */
	String getPassword(Object obj);

	/** Asks the user to set the password. @return true if it was set */
	boolean setPassword(Shell parent, Object obj);

	/** @return what the password is, for messages ("your Profile passphrase") */
	String getPasswordDescription();
}
