/* Stand-in for the maker's library com.briritix.util (see README). */
package com.briritix.util;

import java.util.logging.Level;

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

	public void warning(String message, Throwable cause) {
		log.log(Level.WARNING, message, cause);
	}

	public void info(String message) {
		log.info(message);
	}

	public void debug(String message) {
		log.fine(message);
	}

	/** Logs a failure the program cannot go on from. @return the exception for the caller to throw */
	public RuntimeException fatal(String message, Throwable cause) {
		log.log(Level.SEVERE, message, cause);
		return new IllegalStateException(message, cause);
	}

	public RuntimeException fatal(String message) {
		return fatal(message, null);
	}

	/** Logs an exception that should not have happened. @return the exception for the caller to throw */
	public RuntimeException unexpected(Throwable cause) {
		return fatal("Unexpected exception: " + cause, cause);
	}
}
