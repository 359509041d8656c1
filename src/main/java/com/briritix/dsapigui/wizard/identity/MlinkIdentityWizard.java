/*
 * Drives a wizard that creates a TLS identity for one MLink server name (jid): either a full run
 * from CSR options through certificate lookup to a PKCS#12 passphrase, or, through the second
 * constructor, a resume of deferred pending identities starting at the pending-identity page.
 * Pages built only for the full run stay null when resuming, which is why canFinish, performFinish
 * and populateSubjectAltNames test for null. The active identity is shared with every page:
 * setActiveIdentity and generateCertificateRequest notify each page in wizardPages. performFinish
 * writes the PKCS#12 file and keeps its name and passphrase for getGeneratedP12Reader.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.OtherNameException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.CSRContentsBrowser;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;

public class MlinkIdentityWizard extends CIWizard {

	private String jid;
	private File x509Dir;
	
	private String generatedPkcsFileName;
	/**
	 * Starts as the X509Manager passphrase and is replaced by the passphrase page's value in
	 * performFinish, so getGeneratedP12Passphrase can return different values before and after
	 * finishing.
	 */
	private String generatedP12Passphrase = X509Manager.getSodiumPassphrase();
	
	private GetP12PassphraseWizPage getPKCS12PassphrasePage;
	private SubjectAltNamesWizPage altNamePage = null;
	private CertificateChainWizPage certificateChainPage = null;
	private ShowCSROptionsWizPage csrOptsPage;
	private LocateUserCertWizPage locateUserCertPage = null;
	private PendingIDWizPage pendingIDPage = null;
	private ShowCertSignReqWizPage showCertReqPage = null;
	private ShowCSRWizPage showCSRPage = null;
	private ShowUserCertWizPage showUserCertPage = null;
	private WaitForCertWizPage waitPage = null;

	protected static final String serverStr = "MLink Server";
	
	private FinishMlinkIdentityPage finishPage;
	private CSRContentsBrowser.ICustomClearanceProvider clearanceProvider;

	
	public MlinkIdentityWizard( String jid, String description, CSRContentsBrowser.ICustomClearanceProvider clearanceProvider){
		this.jid = jid;
		setWindowTitle("Create TLS Identity for the MLink Server\"" + jid + "\"");
		x509Dir = new File(Briritix.getX509Directory());

		DN defaultSubjectDn = computeDefaultDn(jid);
		// The full run starts with a pending identity for the default subject "cn=" plus jid, e.g.
		// cn=chat.example.org for jid chat.example.org.
		activeIdentity = X509Manager.createPendingIdentity(defaultSubjectDn);

		csrOptsPage = new ShowCSROptionsWizPage(defaultSubjectDn.toString());
		altNamePage = new SubjectAltNamesWizPage(serverStr);
		this.clearanceProvider = clearanceProvider;
		showCertReqPage = new ShowCertSignReqWizPage();
		showCSRPage = new ShowCSRWizPage();
		waitPage = new WaitForCertWizPage();
		locateUserCertPage = new LocateUserCertWizPage();
		showUserCertPage = new ShowUserCertWizPage();
		certificateChainPage = new CertificateChainWizPage();
		getPKCS12PassphrasePage = new GetP12PassphraseWizPage();
		finishPage = new FinishMlinkIdentityPage();

		this.addPage(csrOptsPage);
		this.addPage(altNamePage);
		this.addPage(showCertReqPage);
		this.addPage(showCSRPage);
		this.addPage(waitPage);
		this.addPage(locateUserCertPage);
		this.addPage(showUserCertPage);
		this.addPage(certificateChainPage);
		this.addPage(getPKCS12PassphrasePage);
		this.addPage(finishPage);
	}
	
	public MlinkIdentityWizard(String jid, String description, List<PendingIdentity> pendingIdentities){
		this.jid = jid;
		setWindowTitle("Resume deferred TLS Identity creation for the MLink Server\"" + jid + "\"");
		// Marking the wizard as resuming changes performFinish: it skips the deferral message and
		// deletes the pending files after a successful PKCS#12 write.
		super.resuming = true;
		super.pendingVector.addAll(pendingIdentities);
		x509Dir = new File(Briritix.getX509Directory());

		pendingIDPage = new PendingIDWizPage(computeDefaultDn(jid).toString(),"corresponding passphrase file in the directory server's directory");
		locateUserCertPage = new LocateUserCertWizPage();
		showUserCertPage = new ShowUserCertWizPage();
		certificateChainPage = new CertificateChainWizPage();
		getPKCS12PassphrasePage = new GetP12PassphraseWizPage();
		finishPage = new FinishMlinkIdentityPage();

		this.addPage(pendingIDPage);
		this.addPage(locateUserCertPage);
		this.addPage(showUserCertPage);
		this.addPage(certificateChainPage);
		this.addPage(getPKCS12PassphrasePage);
		this.addPage(finishPage);
	}

	private DN computeDefaultDn(String jid) {
		try {
			return new DN("cn="+jid);
		} catch (DSAPIException e) {
			// A parse failure cannot be handled here; it is rethrown through logger.unexpected.
			throw logger.unexpected(e);
		}
	}
	
	public boolean canFinish(){
		// There is no wait page when resuming a deferred identity
		if( waitPage != null && waitPage.isDeferring() ) {
			return true;
		}
		
		return finishPage.isPageComplete();
	}
	
	public void createPageControls( Composite parent ){
		super.createPageControls(parent);
		// Alt names are set only after super.createPageControls has created every page's controls.
		populateSubjectAltNames();
	}

	/**
	 * Returns null until performFinish has set generatedPkcsFileName, and also after a certificate
	 * or I/O error, which is shown in a dialog; a keystore error is fatal instead.
	 */
	public PKCS12Reader getGeneratedP12Reader(){
		PKCS12Reader pr = null;

		if( generatedPkcsFileName != null ){
			try {
				pr = new PKCS12Reader( generatedPkcsFileName, generatedP12Passphrase );
			} 
			catch (KeyStoreException e) {
				throw logger.fatal("Could not initialise the keystore " + e.getMessage());
			}
			catch( CertificateException e ){
				MessageDialog.openError( getShell(), "Invalid Certificate", 
						"There seems to be an invalid certificate in the generated PKCS#12 identity: " + e.getMessage() );
			}
			catch( IOException ioe ){
				MessageDialog.openError( getShell(), "PKCS#12 Error", 
						"Error while reading the PKCS#12 identity: " + ioe.getMessage() );
			}
		}
		return pr;
	}
	
	public String getGeneratedP12Passphrase(){
		return generatedP12Passphrase;
	}
	
	public boolean performFinish(){
		// The short-circuit matters: when resuming, waitPage is null and is never dereferenced. A
		// deferral ends the wizard successfully without writing any PKCS#12 file.
		if( !resuming  && waitPage.isDeferring() ){
			MessageDialog.openInformation( getShell(), "Identity Creation Deferred",
					   "The private key has been encrypted using Profile passphrase and saved.\n" +
					   "When you have a suitable certificate for " + VLabel.escapeAmpersands(activeIdentity.getDNString()) + 
					   " then you can finish the identity creation by using" +
					   " the \"Resume...\" button" );
			return true;
		}

		// generates a p12 filename from the activeIdentity
		generatedPkcsFileName = Briritix.getTmpDir() + activeIdentity.getPKCS12Filename(); 
		generatedP12Passphrase = getPKCS12PassphrasePage.getPassphrase();
		
		// use the p12 file name chosen by the user, if any
		if( finishPage.getSaveLocation() != null){
			// A non-null save location from the finish page replaces the temporary-directory name,
			// so the file goes where the user chose.
			generatedPkcsFileName = finishPage.getSaveLocation();
		}
		try {
			X509Manager.createPKCS12File(activeIdentity, userCert, getCACertificateChain(),
										 generatedPkcsFileName, generatedP12Passphrase);
		} 
		catch( CryptoException e ){
			MessageDialog.openError( getShell(), "", "Error while writing the MLink Server's identity files: " + e.getMessage());
			// Returning false reports failure before the pending files are removed.
			return false;
		}
		
		// Delete the certificate request/private key from the filesystem if
		// we:
		//   - Just resumed a deferred identity (can only complete the wizard this way)
		// or
		//   - Have generated CSR and got certificate with one pass (not deferred at all)
		if( resuming || (waitPage != null) && (!waitPage.isDeferring()) ){
			activeIdentity.removeFiles(x509Dir.getAbsolutePath());
		}
		return true;
	}
	
	private List<SSLCertificate> getCACertificateChain(){
		return certificateChainPage.getCACertChain();
	}

	private void populateSubjectAltNames(){
		if( altNamePage == null ){
			return;   // No alt names page when resuming
		}
		altNamePage.setClearanceProvider( clearanceProvider );
		List<SubjectAltName> sans = new ArrayList<SubjectAltName>();
		// Four names are added: a DNS name, two SRV other-names built from the server and client
		// prefixes plus jid, and an XMPP address; if one constructor throws, the names already
		// added are still used and the rest are skipped.
		try {
			sans.add(new SubjectAltName(SubjectAltNameType.DNS_NAME, jid));
			sans.add(new OtherName(OtherName.OTHER_NAME_TYPE.SRV_NAME, OtherName.xmppServerPrefix + jid).convertToSubjectAltName());
			sans.add(new OtherName(OtherName.OTHER_NAME_TYPE.SRV_NAME, OtherName.xmppClientPrefix + jid).convertToSubjectAltName());
			sans.add(new OtherName(OtherName.OTHER_NAME_TYPE.XMPP_ADDR, jid).convertToSubjectAltName());
		} catch (SubjectAltNameException e) {
		} catch (OtherNameException e) {
		}						
		altNamePage.setAltNamesAndExtensions(sans, null, sans );
		altNamePage.setCandidateNamesCalculated(true);
	}
	
	protected void generateCertificateRequest(Extensions extensions){
		try {
			if( activeIdentity != null ){
				// Pages are told only after the request is generated; on CryptoException the
				// dialog is shown and no page is notified.
				activeIdentity.generateCertificateRequest(getSubjectDN(),extensions);
				for( CIWizPage page : wizardPages){
					page.certificateRequestGenerated();
				}
			}
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Unable to generate Certificate Signing Request", "\n" + e );
		}
	}
	
	protected void generateKeys(){
		try {
			if( activeIdentity == null ){
				activeIdentity = new PendingIdentity(new CsrGenerator(getSubjectDN()));
			}
			if( activeIdentity != null ){
				// Key parameters come from csrOptsPage, which only the first constructor creates,
				// so this step belongs to the full run.
				activeIdentity.generateKeys(csrOptsPage.getAlgorithm(), csrOptsPage.getKeySize(), csrOptsPage.getEcCurve());
				// If the user edited the subject away from the default cn=jid DN, jid is rebuilt
				// from the new DN's RDN and the alt names are recomputed, so the SANs follow the
				// edited subject.
				if( !BriritixUtil.checkEqualsWhenNull(computeDefaultDn(jid).toString(), getSubjectDN()) ){
					jid = new DN(getSubjectDN()).getRDN().toUIString();
					populateSubjectAltNames();
				}
			}
		} catch( CryptoException e ){
			MessageDialog.openError(getShell(), "Unable to generate keys", "\n" + e );
		} catch (DSAPIException e) {
			throw logger.unexpected(e);
		}
	}

	
	protected Vector<PendingIdentity> getPendingIDs(){
		return pendingVector;
	}
	
	protected String getSubjectDN(){
		return csrOptsPage.getSubjectDn();
	}
	
	protected String saveActiveIdentity(){
		// Pending identity files are saved with the X509Manager passphrase, which the deferral
		// message calls the Profile passphrase; the directory path is returned on success and null
		// after an error dialog.
		String passphrase = X509Manager.getSodiumPassphrase();
		try {
			activeIdentity.saveToDisk(x509Dir.getAbsolutePath(), passphrase, true);
			return x509Dir.getAbsolutePath();
		} 
		catch (IOException e) {
			MessageDialog.openError( getShell(), "", 
					"Error while writing the identity's key file to " + x509Dir + ": " + e.getMessage());
			return null;
		}
	}

	protected void setActiveIdentity( PendingIdentity id ){
		this.activeIdentity = id;
		// The signed-certificate search runs before pages are notified, so each page's
		// activeIdentityChanged sees any result it produced.
		tryToFindSignedCert();
		for( CIWizPage page : wizardPages){
			page.activeIdentityChanged(id);
		}
	}
}
