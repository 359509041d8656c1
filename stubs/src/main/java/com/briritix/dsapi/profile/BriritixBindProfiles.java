/* Stand-in for the maker's library com.briritix.dsapi.profile (see README). */
package com.briritix.dsapi.profile;

import com.briritix.util.Briritix;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * The bind profiles of the user, shared by the application: held in
 * <code>bindprofiles.xml</code> in the user's Briritix directory (see
 * {@link Briritix#getUserWorkingDir()}). This format has one version only.
 */
public class BriritixBindProfiles {

	/** Told when a file of an older format was upgraded; this format has no older one. */
	public interface PostUpgradeCallback {

		void upgradeDone(String sourceFilename, int sourceVersion, String backupFilename, String destFilename,
				int destVersion);
	}

	private static BindProfileList bindProfileList;

	/** @return the profiles loaded, or null before they are */
	public static BindProfileList getBindProfileList() {
		return bindProfileList;
	}

	/**
	 * Loads the profiles from the file, which need not exist yet.
	 * @param passphrase the passphrase of an encrypted file, or null
	 * @throws EncryptionException if the file is encrypted and the passphrase does not open it
	 */
	public static BindProfileList loadBriritixBindProfiles(String passphrase, PostUpgradeCallback upgradeCallback)
			throws SAXException, IOException, EncryptionException {
		BindProfileList list = new BindProfileList(new File(getBriritixBindProfileFilename()));
		list.reLoad(passphrase);
		bindProfileList = list;
		return list;
	}

	public static String getBriritixBindProfileFilename() {
		return new File(Briritix.getUserWorkingDir(), "bindprofiles.xml").getPath();
	}

	/** @return the file the profiles are loaded from and saved to */
	public static String getCurrentBindProfileFilename() {
		return bindProfileList != null ? bindProfileList.getFile().getPath() : getBriritixBindProfileFilename();
	}
}
