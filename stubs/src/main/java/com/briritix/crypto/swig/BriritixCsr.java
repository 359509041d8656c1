/* Stand-in for the maker's library com.briritix.crypto.swig (see README). */
package com.briritix.crypto.swig;

import com.briritix.util.Briritix;

import java.io.File;
import java.security.SecureRandom;

/** Where the user's X.509 files and certificate signing requests are kept, and new passphrases. */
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

	/** @return a new random passphrase of sixteen letters and digits */
	public static String x509_generate_passphrase() {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}
}
