package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapi.util.EntryCandidateNames;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

public class CreateDsaIdentityWizard extends CIWizard {
	//== Wizard Pages ==========================================================
	private SubjectAltNamesWizPage altNamePage = null;
	@Override
	public boolean canFinish() {
		// In resume mode waitPage is null, so only the finish page decides. While the wait page is
		// deferring, finishing is allowed before the finish page is complete.
		if (waitPage != null && waitPage.isDeferring())
			return true;
		else
			return finishDsaIdPage.isPageComplete();
	}

	@Override
	public void createPageControls(Composite parent) {
		super.createPageControls(parent);
		// Runs after the base class builds the pages. In resume mode altNamePage is null and this
		// does nothing.
		populateSubjectAltNames();
	}

	public String getGeneratedP12Passphrase() {
		return generatedP12Passphrase;
	}

	/**
	 * Returns null before performFinish has set the filename, or after a certificate or I/O error
	 * has been shown in a dialog. A KeyStoreException is thrown instead.
	 */
	public PKCS12Reader getGeneratedP12Reader() {
		PKCS12Reader reader = null;
		if (generatedPkcsFileName != null) {
			try {
				reader = new PKCS12Reader(generatedPkcsFileName, generatedP12Passphrase);
			} catch (KeyStoreException e) {
				throw logger.fatal("Could not initialise the keystore "+e.getMessage());
			} catch (CertificateException e) {
				MessageDialog.openError(getShell(), "Invalid Certificate",
				                        "There seems to be an invalid certificate " +
				                        "in the generated PKCS#12 identity: "+e.getMessage());
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "PKCS#12 Error",
				                        "Error while reading the PKCS#12 identity: "+e.getMessage());
			}
		}
		return reader;
	}

	public boolean isAlternateInstallOptionSelected() {
		return finishDsaIdPage.isAlternateInstallSelected();
	}

	public boolean isEnableSaslExternalSelected() {
		return finishDsaIdPage.isEnableSaslExternalSelected();
	}

	@Override
	public boolean performFinish() {
		// The !resuming test must stay first: in resume mode waitPage is null, and
		// short-circuiting keeps isDeferring() from being called on it. A deferred finish returns
		// true without writing any file.
		if (!resuming && waitPage.isDeferring()) {
			// Inform user that they can resume the creation of the identity
			// later; nothing needs to be written yet.
			MessageDialog.openInformation(getShell(), "Identity Creation Deferred", "When you have a suitable certificate for " + VLabel.escapeAmpersands(activeIdentity.getDNString()) + " then you can finish the identity creation by using the \"Resume...\" button");
			return true;
		}
		// Otherwise, actually do something:
		generatedPkcsFileName = Briritix.getTmpDir() + activeIdentity.getPKCS12Filename();

		// Also generate a random passphrase file
		String generatedPassphrasefileName = generatedPkcsFileName + ".pphr";
		// A new passphrase is generated on every finish and kept in a field, so
		// getGeneratedP12Reader() can open the file written below.
		generatedP12Passphrase = BriritixCsr.x509_generate_passphrase();
		// Write the passphrase and create the PKCS#12 certificate using
		// the chosen passphrase.
		try {
			// The passphrase file is written before the PKCS#12 file. If that write fails, the
			// PKCS#12 file is not created and the wizard stays open.
			BriritixUtil.writeToFile(generatedPassphrasefileName, generatedP12Passphrase.getBytes());
			X509Manager.createPKCS12File(activeIdentity, userCert,
			                             getCACertificateChain(), generatedPkcsFileName,
			                             generatedP12Passphrase);
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "",
			                        "Error while writing the directory server's identity files: " + e.getMessage());
			return false;
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "",
			                        "Error while writing the identity's passphrase file: " + e.getMessage());
			return false;
		}
		// && binds tighter than ||, so this reads as resuming || (waitPage != null &&
		// !waitPage.isDeferring()). It runs only after both identity files were written without an
		// exception.
		if (resuming || waitPage != null && !waitPage.isDeferring()) {
			// Remove files used from original location since there shouldn't be
			// anything that needs to be accessed again in the case that this
			// was a deferred identity creation
			activeIdentity.removeFiles(x509Dir.getAbsolutePath());
		}
		return true;
	}

	//== GUI Generators ========================================================
	/**
	 * Generate a new Certificate Signing Request based on the information
	 * retrieved from Subject Alternative Names Page and the Subject DN of
	 * the active identity.
	 */
	@Override
	protected void generateCertificateRequest(Extensions ext) {
		try {
			if (activeIdentity != null) {
				activeIdentity.generateCertificateRequest(getSubjectDN(), ext);
				// Pages are told only when generation succeeds; on CryptoException the error is
				// shown and no page is notified.
				for (CIWizPage page : wizardPages)
					page.certificateRequestGenerated();
			}
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Unable to generate Certificate Signing Request", "\n"+e);
		}
	}

	/**
	 * Generate a new set of keys from the user's selected key options
	 */
	@Override
	protected void generateKeys() {
		try {
			// In resume mode no identity is created up front, so one is built from the server's DN
			// here.
			if (activeIdentity == null) {
				activeIdentity = new PendingIdentity(new CsrGenerator(getSubjectDN()));
			}
			if (activeIdentity != null) {
				activeIdentity.generateKeys(dsaKeyOptsPage.getAlgorithm(), dsaKeyOptsPage.getKeySize(), dsaKeyOptsPage.getEcCurve());
				// The filename follows the algorithm chosen most recently, e.g. "RSA" gives "rsa",
				// so regenerating keys with another algorithm renames it.
				if (isTlsId) {
					// The identity also needs a filename of the type of algorithm it uses:
					activeIdentity.setFilename(dsaKeyOptsPage.getAlgorithm().toLowerCase());
				}
				// try to re-select the same default choice for the
				// alternate choice in case the selected algorithm has changed
				finishDsaIdPage.updateAlternateInstallOpts();
			}
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Unable to generate keys", "\n"+e);
		}
	}

	protected Vector<PendingIdentity> getPendingIDs() {
		return pendingVector;
	}

	@Override
	protected String getSubjectDN() {
		return session.getDirectoryServerDN().toString();
	}

	@Override
	protected void setActiveIdentity(PendingIdentity identity) {
		activeIdentity = identity;
		// The signed-certificate lookup runs before any page is told that the identity changed.
		tryToFindSignedCert();
		for (CIWizPage page : wizardPages)
			page.activeIdentityChanged(identity);
	}

	/**
	 * Calculate a List of the "suggested" alternate names for this
	 * Directory Server and sets them for use in the Subject Alternative
	 * Names wizard page.
	 */
	private void populateSubjectAltNames() {
		if (altNamePage == null)
			return;

		// Create candidate names lists and the Subject Alt Names List
		List altNames = new ArrayList();
		List certNames = new ArrayList();

		// -- Add host names and IP address candidate names ------------------
		PresentationAddress address = session.getDsaPresentationAddress();
		if (address != null) {
			// Host names are "|"-separated, e.g. "a.example|b.example" gives two DNS names. Names
			// that SubjectAltName rejects are skipped silently.
			StringTokenizer tok = new StringTokenizer(address.getHostnames(), "|");
			while (tok.hasMoreTokens()) {
				try {
					altNames.add(new SubjectAltName(SubjectAltNameType.DNS_NAME, tok.nextToken()));
				}
				catch (SubjectAltNameException e) {/* not valid */}
			}
			// Add IP addresses as well.
			for (String ipAddress : address.getAllAddresses(false, true, true, true)) {
				try {
					altNames.add(new SubjectAltName(SubjectAltNameType.IP_ADDRESS, ipAddress));
				}
				catch (SubjectAltNameException e) {/* not valid */}
			}
		}

		// -- Add the Failover Group DN ----------------------------------------------------
		DN group = FailoverGroups.getGroupOfDSA(session.getDirectoryServerDN());
		// The group DN is offered only when it differs from the server's own DN.
		if (group != null && !group.equals(session.getDirectoryServerDN())) {
			try {
				SubjectAltName san = new SubjectAltName(SubjectAltNameType.DIRECTORY_NAME, group.toString());
				altNames.add(san);
				certNames.add(san);
			}
			catch (SubjectAltNameException e) {/* not valid */}
		}

		// -- Add clearance extension candidate values --------------------------------------
		List clearances = new ArrayList();
		try {
			Selection clearanceSelection = new Selection();
			clearanceSelection.selectAttributeType(new AttributeType("clearance"));
			Entry configEntry = session.readEntry(session.getConfigDN(),
					clearanceSelection, null);
			EntryCandidateNames candidates = new EntryCandidateNames(session, configEntry);
			clearances = candidates.getCandidatesForExtensions(OtherName.OTHER_NAME_TYPE.CLEARANCE);
		}
		catch (DSAPIException e) {/* do nothing */}

		// Copy DNS Names as "certificate" alt names.
		for (Object obj : altNames) {
			SubjectAltName san = (SubjectAltName)obj;
			if (san.getType() == SubjectAltNameType.DNS_NAME) {
				certNames.add(san);
			}
		}

		// Finally, set the alt names and extensions for the page
		altNamePage.setAltNamesAndExtensions(altNames, clearances, certNames);
		altNamePage.setCandidateNamesCalculated(true);
	}

	/**
	 * Write the active identity-in-progress to disk and return the
	 * location on disk.  Has dialog appear if the file isn't written.
	 *
	 * @return absolute path of active identity on disk or null if could not
	 *         be written.
	 */
	@Override
	protected String saveActiveIdentity() {
		// Each save uses a freshly generated passphrase. On IOException a dialog is shown and null
		// is returned.
		String passphrase = BriritixCsr.x509_generate_passphrase();
		try {
			activeIdentity.saveToDisk(x509Dir.getAbsolutePath(), passphrase, true, true);
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "",
			                        "Error while writing the identity's key file to "+
			                        x509Dir+": "+e.getMessage());
			return null;
		}
		return x509Dir.getAbsolutePath();
	}

	/**
	 * Return the CA Certificate Chain from the CertificateChainWizPage.
	 *
	 * @return a List of SSLCertificate objects.
	 */
	private List<SSLCertificate> getCACertificateChain() {
		return certificateChainPage.getCACertChain();
	}

	/** directory to write X.509 files to */
	private File x509Dir;

	/** The PKCS#12 filename of the last identity we created */
	private String generatedPkcsFileName;

	/** The generated passphrase for the generated PKCS#12 identity */
	private String generatedP12Passphrase;

	/** Wizard Page for getting CA certificates used in identity */
	private CertificateChainWizPage certificateChainPage = null;

	/** Wizard Page for locating the user's signed certificate file */
	private LocateUserCertWizPage locateUserCertPage = null;

	/** Wizard Page for choosing a pending identity to resume */
	private PendingIDWizPage pendingIDPage = null;

	/** Wizard Page for displaying Certificate Signing Request PEM */
	private ShowCertSignReqWizPage showCertReqPage = null;

	/** Wizard Page for displaying Certificate Signing Request Details */
	private ShowCSRWizPage showCSRPage = null;

	/** Wizard Page for displaying signed user certificate */
	private ShowUserCertWizPage showUserCertPage = null;

	/** Wizard page for configuring the key options (algorithm + key size) of the KeyPair */
	private DsaKeyOptsWizPage dsaKeyOptsPage;

	/** Wizard page for waiting for the user to get their certificate signed */
	private WaitForCertWizPage waitPage = null;

	/** Wizard page for finishing up the identity creation. */
	private FinishDsaIdentityWizPage finishDsaIdPage;

	/** Whether the identity is a TLS identity or not */
	private boolean isTlsId = false;

	/** Create identity wizard */
	public CreateDsaIdentityWizard(BriritixDirectorySession session,
			Collection<CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES> supportedIdKeyTypes,
	                               boolean forTlsId, Collection<CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES> supportedTlsKeyTypes) {
		super();
		setWindowTitle("Create " + (forTlsId ? "TLS" : "X.509") +
		               " Identity for the Directory Server \"" +
		               session.getDirectoryServerDN() + "\"");
		this.session = session;
		// Both constructors use the same x509 subdirectory, so identities saved while deferring
		// are looked up there when resuming.
		x509Dir = new File(session.getBriritixDsaDir(), "x509");
		activeIdentity = X509Manager.createPendingIdentity(session.getDirectoryServerDN());
		dsaKeyOptsPage = new DsaKeyOptsWizPage(this.session.getDirectoryServerDN().toString(), supportedIdKeyTypes);
		altNamePage = new SubjectAltNamesWizPage();
		showCertReqPage = new ShowCertSignReqWizPage();
		showCSRPage = new ShowCSRWizPage();
		waitPage = new WaitForCertWizPage();
		locateUserCertPage = new LocateUserCertWizPage();
		showUserCertPage = new ShowUserCertWizPage();
		certificateChainPage = new CertificateChainWizPage();
		// isTlsId must be set before the finish page is built, because it is passed to that page's
		// constructor.
		isTlsId = forTlsId;
		finishDsaIdPage = new FinishDsaIdentityWizPage(isTlsId, supportedTlsKeyTypes, shouldAskForEnablingSaslExternal());

		// add all pages
		addPage(dsaKeyOptsPage);
		addPage(altNamePage);
		addPage(showCertReqPage);
		addPage(showCSRPage);
		addPage(waitPage);
		addPage(locateUserCertPage);
		addPage(showUserCertPage);
		addPage(certificateChainPage);
		addPage(finishDsaIdPage);
	}

	/**
	 * Ask only when a config entry exists and its SASL mechanisms don't already contain "external"
	 * (a case-insensitive substring match). Null mechanisms mean ask; no config entry means don't
	 * ask.
	 */
	private boolean shouldAskForEnablingSaslExternal() {
		ConfigEntry configEntry = session.getConfigManager().getConfigEntry();
		if (configEntry != null) {
			String mechs = configEntry.getSASLAvailableMechanisms();
			boolean result = true;
			if (mechs != null && mechs.toLowerCase().indexOf("external") != -1) {
				result = false;
			}
			return result;
		}
		return false;
	}

	/** Resume certificate activation wizard */
	public CreateDsaIdentityWizard(BriritixDirectorySession session, List<PendingIdentity> activeCerts, boolean forTlsId, Collection<CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES> supportedTlsKeyTypes) {
		super();
		setWindowTitle("Resume deferred " + (forTlsId ? "TLS" : "X.509") +
		               " Identity creation for the Directory Server \"" +
		               session.getDirectoryServerDN() + "\"");
		// In resume mode the key options, alt name, CSR and wait pages are never created and stay
		// null; the methods above test for that where they use them.
		resuming = true;
		this.session = session;
		x509Dir = new File(session.getBriritixDsaDir(), "x509");
		// The resumable identities come only from the caller's list.
		pendingVector.addAll(activeCerts);
		// Set before the finish page is built, for the same reason as in the other constructor.
		this.isTlsId = forTlsId;
		pendingIDPage = new PendingIDWizPage(session.getDirectoryServerDN().toString(), "corresponding passphrase file in the directory server's directory");
		locateUserCertPage = new LocateUserCertWizPage();
		showUserCertPage = new ShowUserCertWizPage();
		certificateChainPage = new CertificateChainWizPage();
		finishDsaIdPage = new FinishDsaIdentityWizPage(isTlsId, supportedTlsKeyTypes, shouldAskForEnablingSaslExternal());

		// add only pages necessary for resuming
		addPage(pendingIDPage);
		addPage(locateUserCertPage);
		addPage(showUserCertPage);
		addPage(certificateChainPage);
		addPage(finishDsaIdPage);
	}
}
