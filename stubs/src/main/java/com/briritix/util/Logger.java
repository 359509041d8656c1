/* Stand-in for the maker's library com.briritix.util (see README). */
package com.briritix.util;

/** The application's log, written through java.util.logging. */
public class Logger {

	private static final Logger logger = new Logger();
	private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.briritix");

	public static Logger getLogger() {
		return logger;
	}

	public void warning(String message) {
		log.warning(message);
	}
}
