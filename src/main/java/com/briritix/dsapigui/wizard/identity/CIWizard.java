package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.ButtonDetector;
import com.briritix.util.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * This is the main class that controls all the wizard pages, that
 * makes that they interact.
 * This wizard is used to create a new identity, given user details and
 * a preferable vector of pending identities associated to this user.
 */
public abstract class CIWizard extends Wizard implements ButtonDetector  {
	
	protected final static Logger logger = Logger.getLogger();
	
	// Object classes to add when creating a CA or an identity respectively.
	protected static String pkiCaOC = ObjectClasses.getAlias("2.5.6.22");
	protected static String pkiUserOc = ObjectClasses.getAlias("2.5.6.21");
	
	/**
	 * This is the pending identity filled in the wizard. It should not be used 
	 * directly; use instead {@link #getActiveIdentity()} and 
	 * {@link #setActiveIdentity(PendingIdentity)} to allow extending
	 * classes to override them.
	 */
	protected PendingIdentity activeIdentity = null;
	
	/**
	 * User's CA X509 certificate.
	 */
	private SSLCertificate caCert = null;
	
	/**
	 *  The path to the saved CA certificate.
	 */
	protected String caCertFilename = null;
	
	/**
	 * This is a vector containing all the pending identities associated to the
	 * same user. There is one identity for each certificate request file present 
	 * in the old location (deprecated). It can be filled with pending identities when the "resume" button
	 * is clicked. It is passed by the calling class. Initially, when a new
	 * pending identity is created an identity is added. There is only one
	 * identity when resuming an operation.
	 * 
	 * @see #getPendingIDs()
	 */
	protected Vector<PendingIdentity> pendingVector = new Vector<PendingIdentity>();
	
	/**
	 * True if this wizard opened thanks to the "Resume new identity"
	 * button.
	 */
	protected boolean resuming = false;
	
	/**
	 * A session to a directory in order to verify some existing
	 * information. Can be null. 
	 * It is filled from outside.
	 */
	protected BriritixDirectorySession session;
	
	/**
	 * The user's X509 certificate
	 */
	protected SSLCertificate userCert = null;
	
	/**
	 * The path to the .crt of the user certificate.
	 */
	protected String userCertFilename = null;
	
	/**
	 * The Vector containing all the WizardPages of this wizard.
	 */
	protected Vector<CIWizPage> wizardPages = new Vector<CIWizPage>();
		
	/**
	 * An attribute telling if a certificate is generated from outside or not.
	 */
	protected boolean isCertFromEntry = false;
		
	/**
	 * Adds a WizardPage to this wizard. "page" must be a CIWizPage.
	 */
	public void addPage(IWizardPage page) {
		// Only CIWizPage instances may be passed here. The cast runs after the base wizard has
		// already registered the page.
		super.addPage(page);			
		wizardPages.add((CIWizPage) page);
	}

	/**
	 * This method is executed when one of the buttons of the panel of this
	 * wizard is clicked. If Next was clicked, we tell every wizard page
	 * to do whatever it wants.
	 */
	public void buttonPressed(int buttonId) {
		// If the next button was clicked
		if (buttonId == IDialogConstants.NEXT_ID) {
			// Every page is notified in the order it was added, not only the visible one. Pages
			// that care about being current must check that themselves.
			Iterator<CIWizPage> iter = wizardPages.iterator();
			while (iter.hasNext()) {
				CIWizPage page = iter.next();
				page.nextButtonPressed();
			}
		}
	}
	
	/**
	 * Called after a button of the panel has been handled. If Next was
	 * clicked, we tell every wizard page to do whatever it wants after
	 * the page has changed.
	 */
	public void postButtonPressed(int buttonId) {
		// This runs after the page change, so isCurrentPage() inside a page refers to the newly
		// shown page.
		if (buttonId == IDialogConstants.NEXT_ID) {
			Iterator<CIWizPage> iter = wizardPages.iterator();
			while (iter.hasNext()) {
				CIWizPage page = iter.next();
				page.postNextButtonPressed();
			}
		}
	}		
		
	/*---------------------------------------------------------------------*/
	/*             Methods that involve the wizard pages.                  */
	/*---------------------------------------------------------------------*/
		
	/**
	 * Looks for the user's CA certificate and returns it.
	 * @return The CA certificate.
	 */
	protected SSLCertificate getCACertificate() {
		// Only a found CA is cached. A null result is never kept, so each call repeats the
		// directory and file lookups. setUserCert clears the cache when the user certificate
		// changes.
		if (caCert != null)
			return caCert;
		
		// We need the user certificate to find the corresponding CA
		if (userCert == null)
			return null;
		
		// First try the directory
		try {
			// The CA entry is located by the issuer DN of the user certificate, and only its
			// caCertificate attribute is read.
			DN caName = new DN(userCert.getIssuerDN());
			Selection attr = new Selection();
			attr.selectAttributeType(DSAttrType.caCertificate);
			// We could get a DSAPIException trying to perform the read
			Entry caEntry = null;
			// Without a session the directory step is skipped and only the file lookup below runs.
			if (session != null)
				caEntry = session.readEntry(caName, attr, null);
			if (caEntry != null) {
				// The first value whose public key verifies the user certificate's signature wins.
				// Values that do not parse as certificates are skipped.
				for (Iterator iter = caEntry.getAttribute(DSAttrType.caCertificate).iterator(); iter.hasNext();) {
					AttributeValue caAV = (AttributeValue) iter.next();
					// We could get a CryptoException creating the certificate
					try {
						SSLCertificate dirCACert = new SSLCertificate(caAV.getBer());
								
						if (userCert.verifyCert(dirCACert.getCertificate().getPublicKey())) {
							caCert = dirCACert;
							return caCert;
						}
					} catch (CryptoException e) {}
				}
			}
		} catch (DSAPIException e) {}
		
		// If no CA certificate was found, look for a file in the same directory
		// than the user certificate
		if (userCertFilename != null) {
			// The CA file must sit next to the user certificate under a fixed name, for example
			// dir/user.crt leads to dir/ca_certificate.crt.
			File userCertFile = new File(userCertFilename);
			String userDirName = userCertFile.getParent();
			String caCertPath = userDirName + File.separator + "ca_certificate.crt";			
			caCert = X509Manager.loadCertificate(caCertPath);
			if (caCert == null)
				return null;
			
			// A file that did not issue the user certificate is cleared below, so it is never
			// returned or cached.
			if (X509Manager.isIssuer(caCert, userCert)) {
				// Only a CA found as a file records its path. A CA read from the directory leaves
				// caCertFilename unchanged.
				caCertFilename = caCertPath;				
				return caCert;
			}
		}
		// The cert is not in the dir and there is no file
		caCert = null;
		return null;
	}
		
	/**
	 * Checks whether the user's CA certificate can be found, either in the
	 * directory or as a file next to the user certificate.
	 * 
	 * @return true if the CA certificate was found, false otherwise. 
	 */
	protected boolean canFindCACert() {
		return getCACertificate() != null;
	}
	
	/**
	 * Creates the certificate request DER file. User certificate
	 * is also ensured to be null: we must create a new certificate for a
	 * new request.
	 *
	 * @param extensions The extensions to include in the request.
	 */
	protected abstract void generateCertificateRequest(Extensions extensions);
	
	/**
	 * Generates the keys of the active identity.
	 */
	protected abstract void generateKeys();	
	
	/**
	 * @return The current PendingIdentity used in the wizard.
	 */
	protected PendingIdentity getActiveIdentity() {
		return activeIdentity;
	}
	
	/**
	 * @return The vector containing all the pending identities associated
	 * to the same user. Null if the creation process is not being resumed.
	 */
	protected abstract Vector<PendingIdentity> getPendingIDs();
	
	/**
	 * @return The user's decoded X509 subject DN. If the DN is not
	 * valid, null is returned.
	 */
	protected abstract String getSubjectDN();
	
	protected abstract void setActiveIdentity(PendingIdentity newActiveIdentity);	
	
	/**
	 * The value is cached as given. getCACertificate returns it afterwards without checking that
	 * it issued userCert.
	 */
	protected void setCACert(SSLCertificate cert, String certFilename) {
		caCert = cert;
		caCertFilename = certFilename;
	}
	
	protected void setUserCert(SSLCertificate cert, String certFilename) {
		// The CA cache survives only when the new certificate equals the current one. A null
		// certificate always clears it.
		if (cert == null || !cert.equals(userCert))
			// Force the reload of the CA when the user cert changes
			caCert = null;			
		
		// The filename is dropped whenever the certificate is null, so a path is never kept
		// without a certificate.
		if (cert == null) {
			userCert = null;
			userCertFilename = null;
		} else {
			userCert = cert;
			userCertFilename = certFilename;
		}
		
		// Tell this change to all the wizard pages
		Iterator<CIWizPage> iter = wizardPages.iterator();
		while (iter.hasNext()) {
			CIWizPage page = iter.next();
			// Pages are told even when nothing changed, including pages whose controls are not
			// created yet.
			page.userCertChanged(userCert, userCertFilename);
		}				
	}
	
	/**
	 * Tries to find the signed certificate somewhere (attribute of the
	 * user in the directory or .crt file) and makes it the user certificate.
	 */
	protected void tryToFindSignedCert() {
		SSLCertificate cert = null;
		
		// If there is no active identity
		if (activeIdentity == null) {
			// With no identity the user certificate is cleared and every page is notified.
			setUserCert(null, null);
			return;
		}
		
		try {
			// X509 certificates are stored in userCertificate and caCertificate attributes
			Selection selection = new Selection();
			// Both attributes are read because the signed certificate may be stored in either one.
			selection.selectAttributeType(DSAttrType.userCertificate);
			selection.selectAttributeType(DSAttrType.caCertificate);
			
			// This can throw a DSAPIException. WE catch it, but we continue, because
			// the user may not have been created in the directory yet.
			Entry userOnDir = null;
			// It should never be null, but sometimes it is. If it is null, we skip
			// the attribute gathering
			if (session != null && activeIdentity.getDN() != null)
				userOnDir = session.readEntry(activeIdentity.getDN(), selection, null);
			// A directory certificate matches only when its public key equals the one in the
			// identity's certificate request. Without a request, nothing here can match.
			if (userOnDir != null) {
				// Looks in every attribute, we take the one which is a certificate.
				Iterator attribIter = userOnDir.iterator();
				while (attribIter.hasNext()) {
					Iterator valueIter = ((Attribute) attribIter.next()).iterator();
					while (valueIter.hasNext()) {
						AttributeValue attribVal = (AttributeValue) valueIter.next();
						try {
							SSLCertificate dirCert = new SSLCertificate(attribVal.getBer());
						
							// If the cert and the request have the same public key, then we have found the
							// right cert to use.
							if (activeIdentity.getCertificateRequest() != null
									&& CryptoUtils.comparePublicKey(dirCert.getCertificate().getPublicKey(),
									activeIdentity.getCertificateRequest().getPublicKey())) {
								cert = dirCert;
								isCertFromEntry = true;
								// A directory certificate has no filename, so getCACertificate
								// cannot fall back to a file next to it.
								setUserCert(cert, null);
								return;
							}
						} catch (CryptoException e) 
						// Ignore the exceptions creating the certificate. Not all attributes
						// are certificates.
						{}
					}
				}
			}
		} catch (DSAPIException e) {}
			
		// Not found in the directory, search a file
		String certFilename = X509Manager.findCertificateFile(activeIdentity);
		// If no file is found, cert stays null and the user certificate is cleared.
		// isCertFromEntry then keeps its previous value.
		if (certFilename != null) {
			cert = X509Manager.loadCertificate(certFilename);
			isCertFromEntry = false;
		}		
		setUserCert(cert, certFilename);
	}
	
	/**
	 * Saves the active pending identity on disk.
	 * @return the name of the PendingIdentity, if the saving operation
	 * 		successful, null otherwise.
	 */
	protected abstract String saveActiveIdentity();

	/**
	 * This method is executed when the "Cancel" button is pressed.
	 * We ask for confirmation, and if so, we remove the files created
	 * on the current wizard and return true. If the user does not confirm,
	 * we return false.
	 */	
	public boolean performCancel() {		
		// If we did not want to cancel, we return false
		if (!MessageDialog.openQuestion(getShell(), "Discard Information", "If you press Cancel then any information associated with this operation will be discarded.  Do you want to cancel?")) 	
			return false;
		else {
			// We remove a PendingIdentity if we are not resuming and if an identity
			// has been created
			if (!resuming && activeIdentity != null && activeIdentity.isOnDisk()) {
				// There is at least the .csr file created
				String csrFilename = activeIdentity.getCsrFilename();
				(new File(X509Manager.getCSROutputDir(), csrFilename)).delete();
				// This runs only when not resuming, so cancelling a resumed wizard keeps the
				// pending identity's files. The CSR file is deleted separately from the CSR output
				// directory.
				activeIdentity.removeFiles();						
				
			}
			// Nothing special to do: we just leave the page.
			return true;
		}
	}
		
}
