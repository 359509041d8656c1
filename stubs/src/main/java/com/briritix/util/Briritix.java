/* Stand-in for the maker's library com.briritix.util (see README). */
package com.briritix.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Where the application keeps the user's files: the user's Briritix directory,
 * <code>.briritix</code> in the home directory, or the directory the system
 * property <code>briritix.userdir</code> names (tests use a temporary folder).
 */
public class Briritix {

	public static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

	/** @return the user's Briritix directory, made if it is not there, ending with a separator */
	public static String getUserWorkingDir() {
		File dir = new File(System.getProperty("briritix.userdir", System.getProperty("user.home") + File.separator + ".briritix"));
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}

	/** @return the user's X.509 directory, where PKCS#12 files and pending identities are kept */
	public static String getX509Directory() {
		return new File(getUserWorkingDir(), "x509").getPath();
	}

	/** @return the folder the application keeps its data in, ending with a separator: the user's Briritix directory */
	public static String getDataDir() {
		return new File(getUserWorkingDir()).getAbsolutePath() + File.separator;
	}

	/**
	 * Asks that files made from now on be open to their owner only. A running JVM cannot change its umask:
	 * the stand-in gives the umask in force (from /proc/self/status), which stays as it is.
	 * @return the umask to give back to {@link #restoreUmask(Integer)}, or null if it cannot be read
	 */
	public static Integer setUmaskOwnerOnlyAccess() {
		try {
			for (String line: Files.readAllLines(Paths.get("/proc/self/status"))) {
				if (line.startsWith("Umask:"))
					return Integer.parseInt(line.substring(6).trim(), 8);
			}
		} catch (IOException | NumberFormatException e) {
			// not Linux, or no umask there
		}
		return null;
	}

	/** Puts back the umask {@link #setUmaskOwnerOnlyAccess()} gave; the stand-in changed none. */
	public static void restoreUmask(Integer umask) {
	}

	/** @return the directory of the CA certificate files the user trusts, made if it is not there */
	public static String getTrustedCertDirectory() {
		File dir = new File(getUserWorkingDir(), "trusted");
		dir.mkdirs();
		return dir.getPath();
	}

	/** @return the user's desktop folder: Desktop in the home directory */
	public static String getUserDesktopDir() {
		return new File(System.getProperty("user.home"), "Desktop").getPath();
	}

	/** @return the user's temporary folder, made if it is not there, ending in a separator, so that a file name can be appended */
	public static String getTmpDir() {
		File dir = new File(getUserWorkingDir(), "tmp");
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}
}
