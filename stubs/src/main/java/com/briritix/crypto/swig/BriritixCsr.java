/* Stand-in for the maker's library com.briritix.crypto.swig (see README). */
package com.briritix.crypto.swig;

import com.briritix.util.Briritix;

import java.io.File;

/** Where the user's X.509 files and certificate signing requests are kept. */
public class BriritixCsr {

	/** @return the user's X.509 directory: <code>x509</code> in the user's Briritix directory */
	public static String get_user_x509() {
		return new File(Briritix.getUserWorkingDir(), "x509").getPath();
	}

	/** @return the user's default directory for certificate signing requests: the user's Briritix directory */
	public static String get_user_default_csrdir() {
		return Briritix.getUserWorkingDir();
	}

	/** @return the system-wide directory for certificate signing requests: null, as none is set up on this system */
	public static String get_common_default_csrdir() {
		return null;
	}
}
