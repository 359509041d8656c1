package com.briritix.dsapigui.x509;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.PKCS12Generator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.IDefaultIdentityFinder;
import com.briritix.swt.IPasswordProvider;
import com.briritix.swt.dialog.GetPassphraseDialog;
import com.briritix.util.Briritix;
import com.briritix.util.Logger;
import com.briritix.x509gui.dialogs.GetPasswordDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Manages Certificate Requests for Pending Identities in particular, and
 * is otherwise the home of common (singleton) x509 functionality.
 */
public class X509Manager
{
	private static final Logger logger = Logger.getLogger();

	public static SSLCertificate findMatchingCertificate(
				final Shell shell,
				final DN targetDN)
	{
        // The dialog receives the current passphrase, which may still be null.
        FindMatchingCertDialog dialog =
            new FindMatchingCertDialog(
                shell,
                "Certificates for " + targetDN,
                x509Dir.getAbsolutePath(),
                sodiumPassphrase,
                targetDN);

        // Cancel gives null. Otherwise the dialog's selection is returned.
        if (dialog.open() == Dialog.CANCEL)
            return null;
        else
        	return dialog.getSelectedCert();
	}

	public static boolean savePendingIdentity(
			Shell shell,
			PendingIdentity identity)
	{
        // Pending identities are saved encrypted with the Profile passphrase, so one must be set
        // first. Cancelling saves nothing.
        if (X509Manager.getSodiumPassphrase() == null) {
            GetPasswordDialog dlg =
                new GetPasswordDialog(
                    shell,
                    "You must set your Profile passphrase in order " +
                    "to save pending certificate requests");
            if (dlg.open() == Dialog.CANCEL) {
                return false;
            } else {
                X509Manager.setSodiumPassphrase(
                    shell,
                    dlg.getPassword());
            }
        }

        try {
        	// getX509Dir(true) may create the directory. Its IOException is reported through the
        	// same error dialog.
        	identity.saveToDisk(
        			X509Manager.getX509Dir(true).toString(),
        			X509Manager.getSodiumPassphrase(),
        			true);
        } catch (IOException exc) {
            MessageDialog.openError(
                    shell,
                    "File Error",
                    "Unable to save Certificate Request Information\n  " +
                    exc);
            return false;
        }
        return true;
	}

	public static Vector<PendingIdentity> getPendingIdentities(Shell shell)
	{
		Vector<PendingIdentity> identities = new Vector<PendingIdentity>();
		
		// Listing needs the passphrase to decrypt each file. Cancelling returns an empty vector,
		// not null.
		if (X509Manager.getSodiumPassphrase() == null) {
			GetPasswordDialog dlg = new GetPasswordDialog(
					shell,
					"A passphrase is required to list pending identity requests");
			if (dlg.open() == Dialog.CANCEL) {
				return identities;
			} else {
				X509Manager.setSodiumPassphrase(
						shell,
						dlg.getPassword());
			}
		}
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname)
			{
				// Only ".p10" files count as pending identities.
				return pathname.getName().endsWith(".p10"); //$NON-NLS-1$
			}
		};

		// listFiles returns null when the directory is missing or unreadable. That case is treated
		// as no identities.
		File[] files = X509Manager.getX509Dir().listFiles(filter);
		if (files == null) {
			return identities;
		} else {
			for (int i = 0; i < files.length; i++) {
				try {
					identities.add(
							new PendingIdentity(
									files[i].getPath(),
									X509Manager.getSodiumPassphrase()));
				} catch (CryptoException e) {
					// Files that do not decrypt with the current passphrase are logged and left
					// out of the list.
					logger.info("Unable to load identity for " + files[i]); //$NON-NLS-1$
				}
			}
		}
		return identities;
	}
    
    /** Name of the default pkcs12 file (if any) in the x509 directory */
    public static final String d3mp12Filename = "d3m_x509identity.p12"; //$NON-NLS-1$

    /** CSR output path default */
    private static String defaultCsrOutputDir = null;

    private static final Preferences prefs =
    	Preferences.userNodeForPackage(X509Manager.class);

    /**
     * "Profile" passphrase.  This is used to access both the keys for
     * Pending Identities as well as any particular identities stored in
     * PKCS#12 format.
     *
     * It is provided once by the user and kept as long as the current
     * user is logged-on.
     */
    private static String sodiumPassphrase;

	private static String PKCS12OutputDirectory = null;

    /** Where X.509 files are stored locally */
    private static File x509Dir = new File(BriritixCsr.get_user_x509());
	
	static {
		logger.info("X509Manager is being loaded"); //$NON-NLS-1$

        // A non-null common default CSR directory takes precedence over the working directory. A
        // stored preference then overrides both.
        if (BriritixCsr.get_common_default_csrdir() != null)
        	defaultCsrOutputDir = BriritixCsr.get_common_default_csrdir();
        else
        	defaultCsrOutputDir = Briritix.getUserWorkingDir();

        defaultCsrOutputDir = prefs.get(
        		"X509Manager.CSROutputDir",  //$NON-NLS-1$
        		defaultCsrOutputDir);

        // The passphrase starts empty in every process and is never written to the preferences.
        sodiumPassphrase = null;

        PKCS12OutputDirectory = Briritix.getUserWorkingDir();
        // The working directory is the default, and the stored preference replaces it when
        // present.
        PKCS12OutputDirectory =
        	prefs.get("X509Manager.P12OutputDir", PKCS12OutputDirectory); //$NON-NLS-1$
	}
    
    /**
     * Return a File representating the user-specific directory in which all
     * X.509 data such as Certificate Requests, private keys, etc, is stored.
     * <p>
     * If 'create' is true, the directory will be created if it doesn't exist.
     *
     * @param create whether it should be created if it doesn't exist.
     * @return A File describing the X.509 directory.
     */
    public static File getX509Dir(boolean create)
    	throws IOException
    {
        // Without create, the File is returned even if it does not exist or is not a directory.
        if (!create) {
            return x509Dir;
        } else if (x509Dir.isDirectory()) {
            return x509Dir;
        } else if (x509Dir.exists()) {
            // Exists but isn't a directory.
            throw new IOException(x509Dir + " is not a directory"); //$NON-NLS-1$
        } else {
            logger.info("Creating directory " + x509Dir); //$NON-NLS-1$
            // mkdir creates only the last path component, so the parent directory must already
            // exist.
            if (x509Dir.mkdir()) {
                return x509Dir;
            } else {
                throw new IOException("Unable to create " + x509Dir); //$NON-NLS-1$
            }
        }
    }

    /**
     * Return a File representating the user-specific directory in which all
     * X.509 data such as Certificate Requests, private keys, etc, is stored.
     *
     * @return A File describing the X.509 directory.
     */
    public static File getX509Dir()
    {
        return x509Dir;
    }

    /**
     * Create a new PendingIdentity.
     *
     * @param subjectDN The subject DN for this identity
     * @return A new, outstanding, pending identity.
     */
    public static PendingIdentity createPendingIdentity(DN subjectDN)
    {
    	CsrGenerator certReq = new CsrGenerator(subjectDN.toString());
        return new PendingIdentity(certReq);
    }
    
    public static String setCSROutputDir(Shell shell)
    {
        DirectoryDialog dialog = new DirectoryDialog(shell);
        dialog.setFilterPath(defaultCsrOutputDir);
        dialog.setText("Choose a Directory"); //$NON-NLS-1$
        dialog.setMessage("This directory is where any Certificate Signing\nRequests you generate will be placed, for the\nattention of a Certificate Authority."); //$NON-NLS-1$
        String dir = dialog.open();
        if (dir != null) {
            // The choice is persisted only when a directory was selected. A cancel returns null
            // and keeps the old setting.
            X509Manager.setCSROutputDir(dir);
            prefs.put("X509Manager.CSROutputDir", dir); //$NON-NLS-1$
        }
        return dir;
    }

    public static void setCSROutputDir(String path)
    {
        // This overload changes only the in-memory value and does not touch the preferences.
        defaultCsrOutputDir = path;
    }

    /**
     * Return the path where Certificate Signing Requests will be generated
     */
    public static String getCSROutputDir()
    {
        return defaultCsrOutputDir;
    }

    /**
     * Find the certificate file a PendingIdentity should look for.
     * This function looks in the user's "CSR  Output Dir", the current
     * user's and the system definition of the default csrdir, and the user's
     * home directory.  (In that order.)  The first match for the certificate
     * field in this object is returned.
     * <p>
     * No changes are made to this object (no certificates are installed and
     * associated with this identity).
     *
     * @return The full path to the first file which includes a matching
     * certificate, or <i>null</i> if no such file is found.
     */
    public static String findCertificateFile(PendingIdentity pending)
    {
        // The leading separator lets each candidate directory be joined by simple concatenation.
        String unqualifiedPath = File.separator + pending.getCertFilename();
        String qualifiedPath = null;

        // The search order is CSR output dir, user default dir, common default dir, then
        // user.home. The first file holding a matching certificate wins.
        qualifiedPath = getCSROutputDir() + unqualifiedPath;
        if (isMatchingCertificate(qualifiedPath, pending))
            return qualifiedPath;

        qualifiedPath = BriritixCsr.get_user_default_csrdir() +
            unqualifiedPath;
        if (isMatchingCertificate(qualifiedPath, pending)) 
            return qualifiedPath;

        qualifiedPath = BriritixCsr.get_common_default_csrdir() +
            unqualifiedPath;
        if (isMatchingCertificate(qualifiedPath, pending)) 
            return qualifiedPath;

        qualifiedPath = System.getProperty("user.home") + unqualifiedPath; //$NON-NLS-1$
        if (isMatchingCertificate(qualifiedPath, pending)) 
            return qualifiedPath;

        return null;
    }

    public static String getDefaultCertDir()
    {
    	// On Windows the per-user default CSR directory is used. Elsewhere the configured CSR
    	// output directory is used.
    	if (Briritix.isWindows)
    		return BriritixCsr.get_user_default_csrdir();
    	else
    		return X509Manager.getCSROutputDir();
    }

    /**
     * @return true if the given file contains a certificate matching the
     * public key in this PendingIdentity
     */
    public static boolean isMatchingCertificate(String certFilename,
    		PendingIdentity identity)
    {
        return CsrGenerator.FileContainsMatchingCert(
        		certFilename,
        		identity.getCertificateRequest());
    }

    /**
     * Load the certificate from the given file, or <i>null</i> if there is
     * not certificate in that file.
     */
    public static SSLCertificate loadCertificate(String certFilename)
    {
        try {
            // A CryptoException, for example when the file holds no certificate, is reported as
            // null.
            return new SSLCertificate(certFilename);
        } catch (CryptoException e) {
            return null;
        }
    }

	public static boolean isIssuer(SSLCertificate issuer, SSLCertificate subject)
	{
	    // Verify that the issuerDN of subject matches the subjectDN of issuer,
	    // and that the public key of issuer is able to validate subject.
	    if (issuer == null || subject == null)
	        return false;

	    // Names are crossed on purpose: issuerDN is the subject's issuer, and subjectDN is the
	    // issuer's own subject. Both are parsed into DN objects and compared with DN.equals. An
	    // unparseable DN yields false.
	    String issuerDN = subject.getIssuerDN();
	    String subjectDN = issuer.getSubjectDN();

	    try {
	        DN a = new DN(issuerDN);
	        DN b = new DN(subjectDN);
	        if (a.equals(b)) {

	            // Quick test for "does this really issue the cert";
	            // sufficient for many but may not be enough for all
	            // situations.
	            return subject.verifyCert(issuer.getCertificate().getPublicKey());
	        }
	    } catch (BadDNException e) {
	        return false;
	    }
	    return false;
	}

	/**
	 * Get the currently set "Profile" passphrase.  This should not be
	 * permanently stored anywhere since there is no expectation of a secured
	 * environment (only this Java process, which is in-memory).
	 */
	public static String getSodiumPassphrase()
	{
	    return sodiumPassphrase;
	}
		
	/**
	 * If the existing "Profile" passphrase was not null, all stored identities
	 * are re-encrypted to correspond to the new password.
	 */
	public static void setSodiumPassphrase(Shell shell, String pass)
	{
	    // Re-encryption must run before the field is overwritten, because it needs the old
	    // passphrase to decrypt. It runs only when an old passphrase exists and a shell is
	    // available for warning dialogs. Otherwise only the field changes.
	    if (sodiumPassphrase != null && shell != null) {
	        X509Manager.reEncryptPendingIdentities(
	            shell,
	            sodiumPassphrase,
	            pass);
	    }
	    sodiumPassphrase = pass;
	}
	
	/**
	* WARNING: This updates ONLY the stored passphrase,
	* not any pending identities.  Be sure to re-encrypt them
	* outside of this function.
	*/
	public static void setSodiumPassphrase(String pass)
	{
	    sodiumPassphrase = pass;
	}
	
	private static int reEncryptPendingIdentities(
			Shell shell,
			String oldPassphrase,
			String newPassphrase)
	{
	    int reencrypted = 0;
	
	    // Move through x509 Dir & load each PendingIdentity.
	    FileFilter filter = new FileFilter() {
	        public boolean accept(File pathname)
	        {
	            return pathname.getName().endsWith(".p10"); //$NON-NLS-1$
	        }
	    };
	
	    // A null listing means there is nothing to re-encrypt, so the count is 0.
	    File[] pendingIdentityFiles = X509Manager.getX509Dir().listFiles(filter);
	
	    if (pendingIdentityFiles == null) {
	    	logger.info(
	    			"No identities found to re-encrypt");	   //$NON-NLS-1$
	        return 0;
	    }

	    for (int i = 0; i < pendingIdentityFiles.length; i++) {
	        try {
	            PendingIdentity pi =
	                new PendingIdentity(
	                    pendingIdentityFiles[i].getPath(),
	                    oldPassphrase);
	            try {
	                // The file is rewritten in its own directory under the new passphrase.
	                pi.saveToDisk(pendingIdentityFiles[i].getParent(), newPassphrase, false);
	                logger.info("Re-encrypted " + pendingIdentityFiles[i]); //$NON-NLS-1$
	                reencrypted++;
	            } catch (IOException ex) {
	            	logger.warning(
	            			"Failed to write file " + pendingIdentityFiles[i] //$NON-NLS-1$
	                        + ": " + ex); //$NON-NLS-1$
	                MessageDialog.openWarning(
	                    shell,
	                    "Error Updating Identity Request", //$NON-NLS-1$
	                    "Failed to write PendingIdentity : " + ex); //$NON-NLS-1$
	            }
	        } catch (CryptoException e) {
	            // This just means decryption failed; ignore this key.
	        }
	    }
	    return reencrypted;
	}

    /**
     * Return the path where PKCS#12-encoded identities
     * are stored by default.
     */
	public static String getPKCS12OutputDirectory()
	{
		return PKCS12OutputDirectory;
	}

	public static void setPKCS12OutputDirectory(String dir)
	{
		X509Manager.PKCS12OutputDirectory = dir;
		// Unlike setCSROutputDir(String), this change is persisted immediately.
		prefs.put("X509Manager.P12OutputDir", dir); //$NON-NLS-1$
	}
	
	  /**
     * Create a PKCS#12 file from this PendingIdentity's private key and the
     * provided SSLCertificate.
     *
     * @param cert the Certificate for this identity.
     * @param issuer an X509Certificate which issued <i>cert</i>
     * @param filename the filename to save this identity to.
     * @param passwd the password to encrypt this file with
     * @throws CryptoException
     */
	public static void createPKCS12File(
			PendingIdentity pending,
			SSLCertificate cert,
			SSLCertificate issuer,
			String filename,
			String passwd)
		throws CryptoException
		{
	        // A pending identity without a private key cannot produce a PKCS#12. This fails before
	        // any generator is built.
	        if (pending.getKey() == null) {
	            throw new CryptoException(
	                "PKCS#12 cannot be created for " + pending.getPKCS12Filename() +
	                "as Key is null");
	        }

	        PKCS12Generator generator = new PKCS12Generator(filename);

	        generator.generatePKCS12(pending.getKey(), cert, issuer, passwd);
	    }
	  
	 /**
	* @param issuerChain list of all issuer certs in the certificate chain which
	* need to be encoded in this PKCS#12.
	* @throws CryptoException
	*/
	public static void createPKCS12File(
				PendingIdentity pending,
				SSLCertificate cert,
				List<SSLCertificate> issuerChain,
				String filename,
				String passwd)
		throws CryptoException
		{
	        // The same key check applies as in the single-issuer overload.
	        if (pending.getKey() == null) {
	            throw new CryptoException(
	                "PKCS#12 cannot be created for " + pending.getPKCS12Filename() +
	                "as Key is null");
	        }
	
	        PKCS12Generator generator = new PKCS12Generator(filename);
	
	        generator.generatePKCS12(pending.getKey(), cert, issuerChain, passwd);
		}

	  /**
	   * Create and return a ModifyEntry for installing this
	   * Certificate into the DSA against the user identified by
	   * <i>targetDN</i>.
	   */
	public static ModifyEntry getModifyEntry(
			SSLCertificate cert,
			DN targetDN)
	{
        try {
            ModifyEntry modify = new ModifyEntry(targetDN);
            AttributeType type;

            // CA certificates go into caCertificate, and all others into userCertificate.
            if (cert.isCA())
                type = DSAttrType.caCertificate;
            else
                type = DSAttrType.userCertificate;

            Attribute attr = new Attribute(type);
            byte[] certBytes = cert.getDERBytes();
            attr.addValue(
                new AttributeValue(
                    certBytes,
                    type,
                    true));
            modify.addAttribute(attr);
            return modify;
        } catch (DSAPIException e) {
            // Neither exception is expected for a well-formed certificate. logger.fatal supplies
            // the throwable that is thrown.
            throw logger.fatal( "Unexpected exception " + e); //$NON-NLS-1$
        } catch (CryptoException e) {
            throw logger.fatal( "Unexpected exception " + e); //$NON-NLS-1$
        }
	}
	
	/**
	 * Return the first PKCS#12 identity in the x509 directory whose
	 * certificate subject matches <i>principal</i>, or <i>null</i>.
	 */
	public static PKCS12Reader findDefaultPKCS12(
			DN principal,
			String passphrase)
	{
		Vector<PKCS12Reader> p12s = findIdentities(passphrase);
		PKCS12Reader result = null;
		
		Iterator<PKCS12Reader> pi = p12s.iterator();
		// The search stops at the first match. Which file that is depends on listFiles order,
		// which java.io.File does not specify. A certificate whose DN fails to parse is skipped.
		while ((result == null) && pi.hasNext()) {
			PKCS12Reader p12 = pi.next();
			
			try {
				if (new DN(p12.getFirstCertificate().getSubjectDN()).equals(principal))
					result = p12;
			} catch (DSAPIException exc) {
				// A subject DN that fails to parse counts as no match, and the search continues.
				result = null;
			}
		}

		return result;
	}
	
	/**
	 * Load every .p12 file in the x509 directory that opens with
	 * <i>passphrase</i>; unreadable files are skipped.
	 */
	private static Vector<PKCS12Reader> findIdentities(String passphrase)
	{
		Vector<PKCS12Reader> readers = 
			new Vector<PKCS12Reader>();

		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname)
			{
				return pathname.getName().endsWith(".p12"); //$NON-NLS-1$
			}
		};
		File[] p12Files = X509Manager.getX509Dir().listFiles(filter);
		
		if (p12Files == null) {
			return readers;
		} else {
			for (int i = 0; i < p12Files.length; i++) {
				String f = p12Files[i].getAbsolutePath();
				try {
					// Files that fail to open with this passphrase, through I/O, keystore or
					// certificate errors, are skipped silently. A wrong passphrase therefore gives
					// an empty result, not an error.
					PKCS12Reader reader = new PKCS12Reader(f, passphrase);
					readers.add(reader);
				} catch (IOException e) {
				} catch (KeyStoreException e) {
				} catch (CertificateException e) {
				}
			}
		}
		return readers;
	}

    /** Return true if the passphrase dialog was confirmed, false otherwise. */
    public static boolean sodiumPassphraseDialog(Shell shell, String text)
    {
        boolean hasExistingPassphrase;
        final String title;
        
        if (X509Manager.getSodiumPassphrase() != null) {
            hasExistingPassphrase = true;
            title = "Change Profile passphrase";
        } else {
            hasExistingPassphrase = false;
            title = "Set Profile passphrase";
        }
        // The dialog repeats until it is cancelled or a passphrase is accepted. A wrong old
        // passphrase shows an error and loops.
        while (true) {
            GetPassphraseDialog dlg =
                new GetPassphraseDialog(
                    shell,
                    title,
                    text,
                    hasExistingPassphrase,
                    true);
            if (dlg.open() == Dialog.CANCEL) {
                return false;
            }
            // If there was no existing passphrase, fallthru and set it (we're done)
            if (!hasExistingPassphrase) {
                // There is no old passphrase here, so setSodiumPassphrase does not re-encrypt
                // anything.
                X509Manager.setSodiumPassphrase(
                    shell,
                    dlg.getPassphrase());
                return true;
            } else {
                String oldPassphrase = dlg.getOldPassphrase();
                // The entered old passphrase must match the existing one
                if (oldPassphrase != null
                    && oldPassphrase.equals(X509Manager.getSodiumPassphrase()))
                {
                    // The old passphrase matched, so this call also re-encrypts every pending
                    // identity to the new one.
                    X509Manager.setSodiumPassphrase(
                        shell,
                        dlg.getPassphrase());
                    return true;
                } else {
                    MessageDialog.openError(
                        shell,
                        "Passphrase Verification Error",
                        "The passphrase you entered does not match your existing Profile passphrase.");
                    // Try again
                }
            }
        }
    }
	
	public static IPasswordProvider getPasswordProvider()
	{
		return new IPasswordProvider() {
			public String getPassword (Object obj)
	        {
				// The argument is ignored, so every object gets the same Profile passphrase.
				return X509Manager.getSodiumPassphrase ();
	            
	        }
			public boolean setPassword (Shell parent, Object obj)
	        {
				// Returns whether the user confirmed, as reported by sodiumPassphraseDialog.
				return X509Manager.sodiumPassphraseDialog(
	                parent,
	                "The Profile passphrase is required to manage identities, and " +
	                "will be offered as a default value for all relevant X.509 operations" //$NON-NLS-1$
	                );
	        }
			public String getPasswordDescription ()
	        {
				return "your Profile passphrase";
	        }
		};
	}
	
	public static IDefaultIdentityFinder getDefaultIdentityFinder()
	{
		return new IDefaultIdentityFinder () {
			public PKCS12Reader findDefaultPKCS12 (DN principal, String passphrase)
	        {
				return X509Manager.findDefaultPKCS12(principal, passphrase);
	        }};
	}
}
