package com.briritix.dsapigui;

import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BindProfileModifyWatcher;
import com.briritix.dsapi.profile.EncryptionException;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapigui.dialog.ActionOnModifyBindProfileDialog;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.GetPassphraseDialog;
import com.briritix.util.Logger;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

/**
 * Utility methods for use when loading and saving the bind profiles.
 * 
 *
 */
public class BindProfileUtils {

	/**
	 * Used where no shell is available to show a message.
	 */
	private static Logger logger =Logger.getLogger();
	
	/**
	 * Loads the bind profile list, if one is not already loaded.
	 * If it cannot be loaded using the currently open passphrase, it will prompt the user to enter it.
	 * 
	 * @param parent The parent shell for any dialogs to be displayed, or null if no shell is available or a dialog should not be displayed
	 * @param lastUpdater The value for the lastupdater, set when saving a bind profile.
	 * @param passphraseHint Any hint message to display alongside the passphrase dialog if it is displayed.
	 * @param disableOnError If any errors occur during parsing or loading the profile and <code>true</code> then the model will be switched to not loading or saving any data (to avoid accidentally overwriting the bind profile).
	 * @param encryptIfNoPassphrase If no passphrase has been set for the bind profile then the user will be prompted to set it, and any non-default data will be encrypted.
	 * @return <code>false</code> if loading failed, no passphrase could be asked for, or the user pressed cancel, or <code>true</code> otherwise.
	 * @throws IOException If an error occurred whilst saving the bind profile file (not if loading it fails). If writing fails it can be called separately using {@link BindProfileList#saveConfiguration()}
	 */
	public static boolean loadBindProfiles(final Shell parent, String lastUpdater, String passphraseHint,boolean disableOnError, boolean encryptIfNoPassphrase) throws IOException {
		// Load the profile - if needed.
		if (BriritixBindProfiles.getBindProfileList() != null) {
			// Already loaded: no prompt, and encryptIfNoPassphrase is not applied.
			return true;
		}
		BriritixBindProfiles.PostUpgradeCallback upgradeCallback = new BriritixBindProfiles.PostUpgradeCallback() {
			@Override
			public void upgradeDone(final String sourceFilename, int sourceVersion, String backupFilename, String destFilename,int destVersion) {
				logger.info("BindProfile " + sourceFilename + " version "+ sourceVersion + " has being upgraded to "
					+ destFilename + " version " + destVersion);
				if (parent != null) {
					MessageDialog.openInformation(parent,
						"BindProfile File Upgraded", "The file\n\t"
							+ sourceFilename
							+ "\n\n"
							+ "has been upgraded to the latest "
							+ "format and renamed to\n\t"
							+ destFilename
							+ "\n\n"
							+ "The new file will be used from "
							+ "now on."
							+ "\n\n"
							+ "A copy of your original file has"+ " been saved in\n\t" + backupFilename);
				}
			}
		};
		// First try the cached passphrase without showing decryption errors, so a missing or stale
		// one falls through quietly to the prompt below.
		if(!loadBindProfiles(parent, lastUpdater, disableOnError, X509Manager.getSodiumPassphrase(), upgradeCallback, false)) {
			return false;
		}
		final BindProfileList bindProfileList = BriritixBindProfiles.getBindProfileList();
		// Still null after a true return means decryption failed and nothing was loaded.
		if (bindProfileList != null) {
			if (!bindProfileList.hasPassphrase() && encryptIfNoPassphrase) {
				// If the user declines encryption or cancels, the whole load reports false even
				// though the list is loaded.
				final String pp = encryptBindProfile(false);
				if (pp == null) {
					return false;
				}
				bindProfileList.setPassphrase(pp);
				bindProfileList.saveConfiguration();
			}
			return true;
		}
		// Without a shell the passphrase cannot be asked for.
		if (parent == null) {
			return false;
		}
		GetPassphraseDialog passphrase = null;
		String passphraseValue = null;
		// Repeats until the list loads. A wrong passphrase shows an error and prompts again. A
		// read or parse failure, or cancel, returns false.
		do {
			String message = "The file \""+ BriritixBindProfiles.getCurrentBindProfileFilename()+ "\" is protected by your " +DsapiGuiUtils.passphraseName +".";
			if (passphraseHint != null) {
				message+= "\n\n"+passphraseHint;
			}
			passphrase = new GetPassphraseDialog(parent, "Profile passphrase Required", message, false,false);
			if (passphrase.open() == IDialogConstants.CANCEL_ID) {
				return false;
			}
			passphraseValue = passphrase.getPassphrase();
			if(!loadBindProfiles(parent, lastUpdater, disableOnError, passphraseValue, upgradeCallback, true)) {
				return false;
			}
		} while (BriritixBindProfiles.getBindProfileList() == null);
		// set a default passphrase if one was entered. Note that we don't do this in the dialog as the user could then have partially working profiles if they pressed cancel.
		X509Manager.setSodiumPassphrase(passphraseValue);
		return true;
	}
	
	/**
	 * Load the bind profiles using the given passphrase.
	 * @param parent The parent shell for the dialogs
	 * @param lastUpdater The last updater value to set on profiles
	 * @param disableOnError If set, error messages for parse or read failures say that no bind profile information will be loaded or saved during this session
	 * @param passphrase The passphrase to attempt to open the bind profiles with
	 * @param upgradeCallback A callback to use if an upgrade occurs
	 * @param showDecryptError If set to false then a message will not be displayed if decryption fails. Errors will always be displayed if an invalid password is not the reason for the failure
	 * @return <code>false</code> if the bind profiles could not be parsed or read, <code>true</code> otherwise (including when decryption failed)
	 */
	private static boolean loadBindProfiles(final Shell parent, String lastUpdater,boolean disableOnError,String passphrase,BriritixBindProfiles.PostUpgradeCallback upgradeCallback,boolean showDecryptError) {
		// The busy cursor is undone in the finally block on every exit path.
		Cursor originalCursor = null;
		if (parent != null) {
			originalCursor = SWTUtil.setBusyCursor(parent, true);
		}
		try {
			try {

				BindProfileList bindProfileList = BriritixBindProfiles.loadBriritixBindProfiles(passphrase, upgradeCallback);
				bindProfileList.addExtraInfo("lastupdater", lastUpdater);
				// The modify watcher is installed only when a shell was given. Its action keeps
				// the cached passphrase in step when another process changed it.
				if (parent != null) {
					bindProfileList.setBindProfileModifyWatcher(
							getDefaultWatcherForBindProfile(lastUpdater,new BindProfileModifyWatcher.PostBindProfileModifyAction() {
								@Override
								public void postBindProfileModifyAction(boolean passphraseChanged, String newPassphrase) {
									if (passphraseChanged) {
										X509Manager.setSodiumPassphrase(newPassphrase);
									}
								}
							}));
				}
				return true;
			} catch (SAXException e) {
				errorMessage("Error Parsing Bind Profiles", "Failed to parse bind profile information", e,parent,disableOnError);
				// SAXExceptions are only thrown from serious end parsing issues, so we can't continue
				return false;
			} catch (IOException e) {
				errorMessage("Error Loading Bind Profiles", "Failed to read bind profile information", e,parent,disableOnError);
				// IOExceptions are only serious like reading/writing files
				return false;
			} catch (EncryptionException e) {
				if (showDecryptError) {
					errorMessage("Error Loading Bind Profiles", "Failed to decrypt bind profile information", e, parent,false);
				}
				// The list stays unloaded. The caller sees true and may prompt for another
				// passphrase.
				return true; // return true so we can try again
			}

		} finally {
			if (parent != null) {
				// Put back the cursor that was there before, or just clear the busy state.
				if (originalCursor != null) {
					SWTUtil.setCursor(parent, originalCursor);
				} else {
					SWTUtil.setBusyCursor(parent, false);
				}
			}

		}
	}
	/**
	 * Display an error message that we failed parsing the bindprofile or some other exception (e.g. the user may have incorrectly edited it).
	 * @param title The title of the error dialog
	 * @param text The error text
	 * @param ex The exception.
	 * @param parent The parent shell, or null to log the error instead
	 * @param disableOnError If the bindprofile has been disabled as a result of this exception
	 */
	
	private static void errorMessage(String title,String text,Exception ex,Shell parent,boolean disableOnError) {
		if (parent != null) {
			// disableOnError only changes the wording; nothing is disabled here.
			MessageDialog.openError(parent,title, text+":\n"+ ex.getMessage() + (disableOnError?"\n\nNo bind profile information will be loaded or saved during this session.":""));
		}
		else {
			logger.warning(text+ex.getMessage());
		}
	}
	
	/**
	 * Plain, unsynchronized flag. It stops a nested call, such as one made while this reload's
	 * modal dialogs are open, from starting a second reload.
	 */
	static private boolean working=false;
	
	/**
	 * Reload/Retrieve the Profile information.
	 */
	
	public static void reloadBindProfiles(String dlgTitle) {
		// This method could be called from any number of menus/wizards etc.
		// So we must make sure it only happens one at a time.
		if(working) {
			return;
		}
		working = true;
		try {
			BindProfileList bindProfileList = BriritixBindProfiles.getBindProfileList();
			Shell shell = Display.getDefault().getActiveShell();
			// Nothing loaded means nothing to reload.
			if (bindProfileList == null) {
				return;
			}
			boolean success = false;
			// Only a wrong passphrase from the prompted reload loops back. Every other path,
			// including cancel, returns.
			do {
				try {
					bindProfileList.reLoad(null);
					success = true;
					return;
				} catch(EncryptionException ex) {
					try {
						String lastUpdater = bindProfileList.readExtraInfo("lastupdater", "unknown");
						Date modifiedDate = bindProfileList.getLastModifiedDateOfBindProfile();
						GetPassphraseDialog pDialog = new GetPassphraseDialog(shell,"Enter Bind Profile Passphrase","The bind profile seems to have been encrypted with a new passphrase.\n\n" +
								dlgTitle+" has detected that someone else " +
								"(using \""+lastUpdater+"\", "+modifiedDate+")" +
								" has also made changes to the bind profile file, including changing the passphrase used to encrypt it. " +
								"\n\nPlease enter the new passphrase in order to reload it."
								,false,false);
						if(pDialog.open() != IDialogConstants.CANCEL_ID) {
							String passphrase = pDialog.getPassphrase();
							bindProfileList.reLoad(passphrase);
							// The cached passphrase changes only after the reload with it has
							// succeeded.
							X509Manager.setSodiumPassphrase(passphrase);
							MessageDialog.openInformation(shell, "BindProfile Information Reloaded", "All bind profile information has been reloaded from the BindProfile file. ");
							success = true;
						}
						return;
				
					} catch (EncryptionException e) {
						MessageDialog.openError(shell, "Incorrect Passphrase", "The Bind Profile data could not be reloaded.");
					} catch (IOException e) {
						MessageDialog.openError(shell, "Reload failed: ", "Bind Profile could not be reloaded: " + e.getMessage());
						return;
					} catch (SAXException e) {
						MessageDialog.openError(shell, "Reload failed: ", "Bind Profile could not be reloaded as it seems to have an invalid format: " + e.getMessage());
						return;
					}
				} catch (IOException e) {
					MessageDialog.openError(shell, "Reload failed: ", "Bind Profile could not be reloaded: " + e.getMessage());
					return;
				} catch (SAXException e) {
					MessageDialog.openError(shell, "Reload failed: ", "Bind Profile could not be reloaded as it seems to have an invalid format: " + e.getMessage());
					return;
				}
			} while(!success);
		} finally {
			// Runs on every return, so later reloads are not locked out.
			working = false;
		}
	}
	
	/**
	 * Builds the watcher that decides what to do when the bind profile file was changed by someone
	 * else since the last update. The returned action tells the caller whether to reload,
	 * overwrite or do nothing. postSelectAction may be null and is called only on a successful
	 * reload or overwrite.
	 */
	public static BindProfileModifyWatcher getDefaultWatcherForBindProfile(final String currentAppName, final BindProfileModifyWatcher.PostBindProfileModifyAction postSelectAction) {		
		return new BindProfileModifyWatcher() {
			public BIND_PROFILE_MODIFY_ACTION bindProfileModifiedSinceLastUpdate(String lastUpdater,
					Date timeModified, boolean passphraseChanged)
							throws IOException {
				// Without a display nothing can be asked, so the external change is left as it is.
				if (!SWTUtil.hasDisplay) {
					DsapiGuiUtils.logger.warning("The Bind Profile could not be saved as it had been modified externally.");
					return BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
				}
				Shell shell = Display.getDefault().getActiveShell();										
				// The list is looked up when the change is detected, not when the watcher is
				// built.
				BindProfileList bindProfileList = BriritixBindProfiles.getBindProfileList();
				
				ActionOnModifyBindProfileDialog actionDialog = new ActionOnModifyBindProfileDialog(shell, currentAppName, lastUpdater, timeModified, passphraseChanged, true);	
				
				actionDialog.open();
				BIND_PROFILE_MODIFY_ACTION userAction = actionDialog.getAction();
				if (userAction == BIND_PROFILE_MODIFY_ACTION.RELOAD) {
					if (!passphraseChanged) {
						try {
							bindProfileList.reLoad(null);		
							MessageDialog.openInformation(shell, "BindProfile Information Reloaded", "All bind profile information has been reloaded from the BindProfile file. ");										
							if (postSelectAction  != null) {
								postSelectAction.postBindProfileModifyAction(false, null);
							}
							return userAction;
						} catch (EncryptionException e) {
							// Should not happen when the passphrase hasn't been changed...but just in case.
							DsapiGuiUtils.logger.fatal("Could not decrypt the bind profile using the current passphrase");
							return BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
						} catch (IOException e) {
							// Parse errors are wrapped too, because this method may only throw
							// IOException.
							throw new IOException("Reload failed: " + e.getMessage());
						} catch (SAXException e) {
							throw new IOException("Reload failed: " + e.getMessage());	
						}
					} else {
						// The passphrase has been changed. Prompt and reload the bindprofile, and any associated information with it.
						boolean success = false;
						// Loops only on a wrong passphrase. Cancel returns DO_NOTHING.
						do {
							try {
								GetPassphraseDialog pDialog = new GetPassphraseDialog(shell,"Enter Bind Profile Passphrase","The bind profile seems to have been encrypted with a new passphrase.\n Please enter the new passphrase in order to reload it.",false,false);
								if(pDialog.open() != IDialogConstants.CANCEL_ID) {
									String passphrase = pDialog.getPassphrase();
									bindProfileList.reLoad(passphrase);
									MessageDialog.openInformation(shell, "BindProfile Information Reloaded", "All bind profile information has been reloaded from the BindProfile file. ");										
									success = true;
									if (postSelectAction  != null) {
										postSelectAction.postBindProfileModifyAction(true, passphrase);
									}
									return userAction;
								}		
								return BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
							} catch (EncryptionException e) {
								MessageDialog.openError(shell, "Incorrect Passphrase", "The Bind Profile data could not be reloaded.");
							} catch (IOException e) {
								throw new IOException("Reload failed: " + e.getMessage());
							} catch (SAXException e) {
								throw new IOException("Reload failed: " + e.getMessage());
							}	
						} while (!success);
					}
				} else if  (userAction == BIND_PROFILE_MODIFY_ACTION.OVERWRITE) {							
					
					if (passphraseChanged) {
						// Once a passphrase has been changed, if we overwrite we can no longer decrypt any bindprofiles saved by
						// other applications. We have to force a reload.
						MessageDialog.openError(shell, "BindProfile Passphrase Change", "Overwriting a bind profile is not permitted when passphrase has been changed externally.");
						return BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
					}
						
					// No write happens here; returning OVERWRITE leaves it to the caller.
					MessageDialog.openInformation(shell, "BindProfile Information Overwritten ", "Your current bind profile information has been " +
							"written to the BindProfile file, and will have overwritten any changes made by other applications.");										
					if (postSelectAction  != null) {
						postSelectAction.postBindProfileModifyAction(false, null);
					}
					return userAction;								
				}
				// Any other choice, including closing the dialog, changes nothing.
				return BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
			}
		};
		
	}
	/**
	 * Allow the user to encrypt the BindProfile data.
	 * @return The passphrase to use to encrypt the bindprofile or null if no bindprofile encryption is to take place.
	 */
	
	public static String encryptBindProfile(boolean areYouSure) {
		// With areYouSure set, the title changes and the "not encrypted" lead-in is left out.
		String msg="";
		if(!areYouSure) {
			msg = "The BindProfile file is not encrypted.\n\n"
				;
		}
		boolean answer = MessageDialog.openQuestion(SWTUtil.getShell(null),
			(areYouSure ? "Confirm Encryption" : "Encrypt bind profiles"),
			msg + "This operation encrypts sensitive data in"
			+ " the bind profile file, which means that the"
			+ " bind profile can be used to store passwords"
			+ " (for simple authentication), and "
			+ "passphrases (for X.509 identities)."
			+ "\n\nOnce the data is encrypted, you will be prompted"
			+ " to enter your passphrase whenever an "
			+ "application needs to decrypt data in the "
			+ "profile file;"
			+ " failing to enter the correct passphrase "
			+ "means you will not be able to use any saved "
			+ "bind profiles. Note that once you have "
			+ "encrypted the data, you cannot subsequently"
			+ " choose to decrypt it."
			+ "\n\nDo you really want to encrypt your bind profile file?");

		if (answer == false) {
			MessageDialog.openInformation(SWTUtil.getShell(null),
				"Bind profile file not encrypted",
				"The bind profile file has not been encrypted");
			return null;
		}
		// An already cached passphrase is reused without prompting.
		String passphraseValue = X509Manager.getSodiumPassphrase();
		if (X509Manager.getSodiumPassphrase() == null) {
			GetPassphraseDialog dialog = new GetPassphraseDialog(SWTUtil
				.getShell(null),
				"Enter Profile passphrase",
				"Please enter a Profile passphrase. "
					+ "This will be used to encrypt all of the "
					+ "passwords, and means that you will be prompted "
					+ "for this passphrase from now on whenever you "
					+ "run Sodium, M-Vault Console, MConsole or M-Link "
					+ "Console.", false, true);
			if (dialog.open() == IDialogConstants.CANCEL_ID) {
				MessageDialog.openInformation(SWTUtil.getShell(null),
					"Bind profile file not encrypted",
					"The bind profile file has not been encrypted");
				return null;
			}
			passphraseValue = dialog.getPassphrase();
			// Cached at once. The caller is expected to set it on the list and save.
			X509Manager.setSodiumPassphrase(SWTUtil.getShell(null),
				passphraseValue);
		}
		MessageDialog.openInformation(SWTUtil.getShell(null),
			"Bind profile file encrypted",
			"The bind profile file has been encrypted");
		return passphraseValue;
	}
	
	/**
	 * Changes the cached profile passphrase and, if the loaded list is encrypted, re-encrypts and
	 * saves it with the new value. Returns false if refused or cancelled.
	 */
	public static boolean changeBindProfilePassphrase(Shell shell) {
	
		BindProfileList bindProfileList = BriritixBindProfiles
			.getBindProfileList();
		// Refused while another process has changed the file's passphrase, since saving now would
		// re-encrypt under a passphrase the others no longer use.
		if (bindProfileList != null
			&& bindProfileList.isPassphraseModifiedSinceLastLoad()) {
			MessageDialog.openError(shell, "BindProfile Passphrase Change",
				"Modifying " + DsapiGuiUtils.passphraseName + " when bind profile passphrase has been changed externally "
					+ "is not permitted.");
			return false;
		}
		boolean success = false;
		String initialMessage = "The Profile passphrase is used to protect sensitive data in the profile file";
		String passphraseHint = ", and will also be offered as a default value for any X.509 operations.";
		if (bindProfileList == null) {
			success = X509Manager.sodiumPassphraseDialog(shell, initialMessage
				+ passphraseHint);
		} else if (bindProfileList.hasPassphrase()) {
			success = X509Manager.sodiumPassphraseDialog(shell, initialMessage
				+ passphraseHint + "\n" + "Your bind profile data will be "
				+ " re-encrypted using your new passphrase.");
		} else {
			success = X509Manager.sodiumPassphraseDialog(shell, initialMessage
				+ " should you decide to encrypt your"
				+ " bind profile information (recommended)" + passphraseHint);
		}
		if (success == false) {
			MessageDialog.openInformation(shell, "Passphrase Not Changed",
				"Your Profile passphrase was not changed");
			return false;
		}

		String message = "Your Profile passphrase has been changed";
		if (bindProfileList == null) {
			// No list loaded, so only the cached passphrase changes.
			return success;
		}
		// An unencrypted list stays unencrypted; only the cached passphrase changes.
		if (bindProfileList.hasPassphrase()) {
			bindProfileList.setPassphrase(X509Manager.getSodiumPassphrase());
			try {
				bindProfileList.saveConfiguration();
				message += " and your bind profile file has been re-encrypted";
			} catch(IOException ex) {
				logger.warning("Failed to re-encrypt "+ BriritixBindProfiles.getBriritixBindProfileFilename()+" : "+ex);
				MessageDialog.openError(shell, "Failed to Write Bind Profile Data", message + ", but an error occurred when writing "+ BriritixBindProfiles.getBriritixBindProfileFilename()+"the file may not have been saved correctly\n"+ex);
				// Still true: the passphrase did change, even though saving failed.
				return true;
			}
		}
		MessageDialog.openInformation(shell, "Passphrase Changed", message + ".");
		return true;
	}

}
