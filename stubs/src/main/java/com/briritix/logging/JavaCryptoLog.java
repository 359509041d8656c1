/* Stand-in for the maker's library com.briritix.logging (see README). */
package com.briritix.logging;

import com.briritix.util.Logger;

/** The log of the cryptographic code, into the application's log. */
public class JavaCryptoLog {

	private static final Logger logger = Logger.getLogger();

	/** Logs a failure of X.509 processing. */
	public static void X509_Exception(String message) {
		logger.warning("X.509: " + message);
	}
}
