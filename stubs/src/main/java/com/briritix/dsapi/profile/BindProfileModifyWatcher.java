/* Stand-in for the maker's library com.briritix.dsapi.profile (see README). */
package com.briritix.dsapi.profile;

import java.io.IOException;
import java.util.Date;

/**
 * Asked what to do when the bind profiles are saved after another program
 * changed the bind-profile file since it was loaded.
 */
public abstract class BindProfileModifyWatcher {

	public enum BIND_PROFILE_MODIFY_ACTION {
		/** The profiles were reloaded from the file: the save is dropped. */
		RELOAD,
		/** The file is overwritten with the profiles held. */
		OVERWRITE,
		/** Neither the file nor the profiles change. */
		DO_NOTHING
	}

	/** Told what was done, once the user chose. */
	public interface PostBindProfileModifyAction {

		void postBindProfileModifyAction(boolean passphraseChanged, String newPassphrase);
	}

	/**
	 * @param lastUpdater the program that last wrote the file
	 * @param timeModified when it did
	 * @param passphraseChanged true if it encrypted the file with another passphrase
	 */
	public abstract BIND_PROFILE_MODIFY_ACTION bindProfileModifiedSinceLastUpdate(String lastUpdater, Date timeModified,
			boolean passphraseChanged) throws IOException;
}
