/*
 * A wizard that builds an X.509 identity for a directory entry. It generates keys and a
 * certificate signing request, then either defers or locates the signed user certificate. It then
 * picks a CA chain and writes a PKCS#12 file, and can optionally load the certificate and a PKI
 * object class into the directory entry. The first constructor builds the full page sequence. The
 * second resumes a deferred pending identity and leaves the CSR and waiting pages null. Shared
 * state (activeIdentity, entry, entryExists, candidateNames) is refreshed by setActiveIdentity,
 * generateKeys, generateCertificateRequest and a background task, and performFinish reads it.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.NativeLibraryException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapi.util.EntryCandidateNames;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;

public class CreateIdentityWizard extends CIWizard {
	/**
	 * Set true only by checkDirectoryEntry when the read returns an entry, and cleared again by
	 * populateCandidateNames; canUpdateDirectory also needs userCertFilename before offering a
	 * directory update.
	 */
	private boolean entryExists = false;
	/**
	 * Once true, getPendingIDs returns the cached pendingVector without asking X509Manager again.
	 */
	private boolean computedPendingIds = false; /** only count the pending identities once */
	
	/**
	 * In the resuming wizard showCSROptionsPage, altNamePage, showCertReqPage, showCSRPage and
	 * waitPage stay null, which is why canFinish, performFinish and populateCandidateNames test
	 * resuming or null before touching them.
	 */
	private ShowCSROptionsWizPage showCSROptionsPage = null;
	private SubjectAltNamesWizPage altNamePage = null;
	private ShowCertSignReqWizPage showCertReqPage = null;
	private ShowCSRWizPage showCSRPage = null;
	private PendingIDWizPage pendingIDPage = null;
	private WaitForCertWizPage waitPage = null;
	private LocateUserCertWizPage locateUserCertPage = null;
	private ShowUserCertWizPage showUserCertPage = null;
	private CertificateChainWizPage certificateChainPage = null;
	private ChooseSubjectTypeWizPage chooseSubjectTypePage = null;
	private GetP12FileLocationWizPage getP12LocationPage = null;
	private GetP12PassphraseWizPage getPKCS12PassphrasePage = null;
	private SaveIdentityWizPage saveIdentityPage = null;
	
	private DN selectedDN = null;
	/**
	 * Written from the background thread in populateCandidateNames and read in its foreground
	 * step; while null both candidate getters return null.
	 */
	private EntryCandidateNames candidateNames;
	/**
	 * generateKeys compares this with the current subject DN so candidates are only re-read when
	 * the subject changes.
	 */
	private String currentDn; 		/** the latest DN that was used for candidate subject alt names */
	/**
	 * Read with only objectclass selected; performFinish scans it to decide whether the PKI object
	 * class must be added.
	 */
	private Entry entry;
	private Entry selectedEntry;
    private EntryModifyListener dirUpdateListener; /** optional: notify listener if directory entry is modfied */

    /**
     * Creates new identity for selected entry
     * @param session
     * @param activeIdentity
     * @param selectedDN 	DN of entry to create identity for. May be null or Root DN, in which case entry is not known
     * @param selectedEntry Entry for which a certificate is being requested. May be null if not known.
	 * @throws NativeLibraryException
     */
	public CreateIdentityWizard(BriritixDirectorySession session, PendingIdentity activeIdentity, DN selectedDN, Entry selectedEntry) throws NativeLibraryException{
		this.session = session;
		this.activeIdentity = activeIdentity;
		this.selectedDN = selectedDN;
		this.selectedEntry = selectedEntry;
		
		// A null or root DN means no particular entry is targeted, so the generic title is used.
		if(selectedDN != null && !selectedDN.isRootDN()) {
			setWindowTitle("Create Identity for " + selectedDN);
		} else {
			setWindowTitle("Create New Identity");
		}
		
		// Uses the identity passed in; when that is null, entryExists stays false until an
		// identity is set later.
		checkDirectoryEntry();

		showCSROptionsPage = new ShowCSROptionsWizPage(getSelectedDN());
		altNamePage = new SubjectAltNamesWizPage();
		showCertReqPage = new ShowCertSignReqWizPage();
		showCSRPage = new ShowCSRWizPage();
		waitPage = new WaitForCertWizPage();
		locateUserCertPage = new LocateUserCertWizPage();
		showUserCertPage = new ShowUserCertWizPage();
		certificateChainPage = new CertificateChainWizPage();
		chooseSubjectTypePage = new ChooseSubjectTypeWizPage(this);
		getPKCS12PassphrasePage = new GetP12PassphraseWizPage();
		getP12LocationPage = new GetP12FileLocationWizPage(this);
		saveIdentityPage = new SaveIdentityWizPage(this);
		
		// Seeding currentDn with the entry's DN means a later generateKeys for the same subject
		// does not re-read the candidates that createPageControls already requested.
		if (selectedEntry != null && selectedEntry.getDN() != null) {
			currentDn = selectedEntry.getDN().toString();
		}

		addPage(showCSROptionsPage);
		addPage(altNamePage);
		addPage(showCertReqPage);
		addPage(showCSRPage);
		addPage(waitPage);
		addPage(locateUserCertPage);
		addPage(showUserCertPage);
		addPage(certificateChainPage);
		addPage(chooseSubjectTypePage);
		addPage(getP12LocationPage);
		addPage(getPKCS12PassphrasePage);
		addPage(saveIdentityPage);
	}
	
    /**
     * Starts calculating the candidate alt names for the selected entry, or marks them
     * as already calculated when there is no session or no entry.
     */
	@Override
	public void createPageControls(Composite pageContainer) {
		// altNamePage is null in the resuming wizard, so no candidates are computed there. Without
		// a session or entry no background task runs, so the page is marked calculated at once
		// rather than left waiting.
		if (altNamePage != null) {
			if (session == null || selectedEntry == null) {
				altNamePage.setCandidateNamesCalculated(true);
			}
			else {
				if (selectedEntry != null) {
					populateCandidateNames(selectedEntry.getDN().toString());
				}
			}
		}
		// The background task is started before the page controls are built; its foreground step
		// fills altNamePage once the entry has been read.
		super.createPageControls(pageContainer);
	}
	
	/**
	 * intended for resuming identity creation
	 * @param session
	 * @param selectedDN DN of the entry that the identity will be created for
	 * @throws NativeLibraryException
	 */
	public CreateIdentityWizard(BriritixDirectorySession session, DN selectedDN) throws NativeLibraryException{
		this.session = session;
		activeIdentity = null;
		this.selectedDN = selectedDN;

		setWindowTitle("Resume deferred identity creation");
		// With resuming set, canFinish and performFinish skip their waitPage checks, because
		// waitPage is never created here.
		resuming = true;
		// activeIdentity starts null, so performFinish returns false until an identity reaches
		// setActiveIdentity.
		pendingIDPage = new PendingIDWizPage(getSelectedDN(), "current Profile passphrase");
		locateUserCertPage = new LocateUserCertWizPage();
		showUserCertPage = new ShowUserCertWizPage();
		certificateChainPage = new CertificateChainWizPage();
		chooseSubjectTypePage = new ChooseSubjectTypeWizPage(this);
		getPKCS12PassphrasePage = new GetP12PassphraseWizPage();
		getP12LocationPage = new GetP12FileLocationWizPage(this);
		saveIdentityPage = new SaveIdentityWizPage(this);
		
		addPage(pendingIDPage);
		addPage(locateUserCertPage);
		addPage(showUserCertPage);
		addPage(certificateChainPage);
		addPage(chooseSubjectTypePage);
		addPage(getP12LocationPage);
		addPage(getPKCS12PassphrasePage);
		addPage(saveIdentityPage);
	}
	
    public void setEntryModifyListener(EntryModifyListener listener){
        dirUpdateListener=listener;
    }

    private void notifyListener(DN dn){
        if(dirUpdateListener!=null){
            dirUpdateListener.entryModified(dn);
        }
    }
	
    /**
     * Read the entry (if applicable) that certificate is being requested for,
     * and determine whether or not it exists.
     * Don't read all the user attributes as we're just checking if it's there. 
     */
	private void checkDirectoryEntry() {
		// Reset first so a missing DN, missing session or failed read all leave it false.
		entryExists = false;
		if (activeIdentity != null && activeIdentity.getDN() != null 
				&& activeIdentity.getDN().isRootDN() == false) {
			DN dn = activeIdentity.getDN();
			// Returning here keeps whatever entry held before, since entry is only cleared after
			// this check.
			if (session == null)
				return;
			entry = null;
			try {
				Selection sel = new Selection();
				sel.selectAttributeType(DSAttrType.objectclass);
				entry = session.readEntry(dn, sel, null);
			} catch (DSAPIException e) {
				return;
			}
			if (entry != null) {
				entryExists = true;
			}
		}
	}

	private List<SSLCertificate> getCACertificateChain(){
		return certificateChainPage.getCACertChain();
	}
	
	@Override
	public boolean performFinish(){
		if(activeIdentity==null){
			return false;
		}else{
			// when deferring, only tell the user how to finish later
			if(!resuming && waitPage.isDeferring()){
				MessageDialog.openInformation(getShell(), "Identity Creation Deferred", "When you have a suitable certificate for "
						+ VLabel.escapeAmpersands(activeIdentity.getDNString())
						+ " then you can finish the identity creation by using"
						+ " the \"Deferred Identities\" menu option");
				return true;
			}
			
			String passphrase;
			
			// A PKCS#12 for someone else is protected with the passphrase typed on its page; the
			// user's own uses the profile passphrase from X509Manager.
			if(isForSomeoneElse()){
				passphrase = getPKCS12PassphrasePage.getPassphrase();
			}else{
				passphrase = X509Manager.getSodiumPassphrase();
			}

			String pkcs12Filename = determinePKCS12Filename();
			String resultMessage = "";

			String fileError = null;
			File file = new File(pkcs12Filename);
			// An existing target must be a writable non-directory. A new file needs an existing
			// parent, except for the X509 directory, which is created on demand. For example, a
			// missing x509 folder under the profile is created, while "/tmp/nodir/a.p12" fails.
			if(file.exists()){
				if(file.isDirectory()){
					fileError = "file is a directory";
				}else if(!file.canWrite()){
					fileError = "file has no write access";
				}
			}else if(file.getParentFile() == null || !file.getParentFile().exists()){
				if(file.getParentFile() != null && file.getParentFile().equals(X509Manager.getX509Dir())){
					try{
						X509Manager.getX509Dir(true);
					}catch(IOException e){
						fileError = e.getMessage();
					}
				}else{
					fileError = "parent directory does not exist";
				}
			}

			// Failing before anything is written returns false, which keeps the JFace wizard open
			// so the user can change the location.
			if(fileError != null){
				String errorMessage = "Unable to write " + pkcs12Filename + "\n" + fileError;
				logger.warning(errorMessage);
				MessageDialog.openError(getShell(), "Error Writing File", errorMessage);
				return false;
			}
			
			try{
				X509Manager.createPKCS12File(activeIdentity, userCert, getCACertificateChain(), pkcs12Filename, passphrase);
				logger.debug("Created PKCS#12 file for " + activeIdentity);

				// The located certificate file is only deleted after the PKCS#12 was created; the
				// result of delete is not checked.
				if(userCertFilename != null){
					new File(userCertFilename).delete();
				}
			}catch(CryptoException e){
				String errorMessage = "Error generating PKCS#12 file " + pkcs12Filename + "\n" + e;
				logger.warning(errorMessage);
				MessageDialog.openError(getShell(), "Error Writing File", errorMessage);
				return false;
			}
			boolean found = false;
			// CA certificates get the CA object class and all others the user object class.
			String objectClassName = userCert.isCA() ? pkiCaOC : pkiUserOc;

			if(saveIdentityPage.isUpdatingDirectory()){
				resultMessage = "The certificate for " + activeIdentity.getDN() +" ";
				ModifyEntry me = X509Manager.getModifyEntry(userCert, activeIdentity.getDN());
				
				// When no entry was read, found stays false and the object class is always added
				// to the modification.
				if(entry != null){
					try{
						for(AttributeValue oc : entry.getAttribute(DSAttrType.objectclass)){
							if(oc.toString().equalsIgnoreCase(objectClassName)){
								found = true;
								break;
							}
						}
					}catch(DSAPIException e){
						logger.warning("Exception when attempting to read objectclass attribute from "
								+ activeIdentity.getDNString());
					}
				}

				if(found == false){
					Attribute a = new Attribute(DSAttrType.objectclass);
					AttributeValue av = null;
					try{
						av = new AttributeValue(objectClassName, DSAttrType.objectclass);
						a.addValue(av);
						me.addAttribute(a);
					}catch(DSAPIException dse){
						// logger.fatal returns the throwable that is thrown here.
						throw logger.fatal("Error creating ModifyEntry", dse);
					}
				}
				// Without a session the message ends after "The certificate for <dn> " with no
				// outcome appended.
				if(session != null){
					try{
						session.modify(me,null);
						notifyListener(activeIdentity.getDN());
						resultMessage += "was loaded into the directory";
					}catch(DSAPIException dse){
						// A directory failure does not fail the finish, because the PKCS#12 file
						// already exists; it is only reported.
						resultMessage += "could not be loaded into the directory :\n" + dse.getMessage(); 
					}
				}
			}

			MessageDialog.openInformation(getShell(), "Identity File Written", "The file " + pkcs12Filename + " has been created."
					+ "\n\n" + resultMessage);

			// remove pending id unless deferring
			if(resuming || (waitPage!=null && !waitPage.isDeferring())){
				activeIdentity.removeFiles();
				if(isCertFromEntry){
					notifyListener(activeIdentity.getDN());
				}
			}
			return true;
		}
	}
	
	@Override
	protected void setActiveIdentity(PendingIdentity activeIdentity){
		// The identity is stored before tryToFindSignedCert and the directory check so both see
		// it; pages are notified last so they observe the refreshed entry state.
		this.activeIdentity = activeIdentity;
		tryToFindSignedCert();
		// A null identity keeps the previous entry and entryExists values.
		if(activeIdentity != null){
			checkDirectoryEntry();
		}
		for(CIWizPage page : wizardPages){
			page.activeIdentityChanged(activeIdentity);
		}
	}

	@Override
	public boolean canFinish(){
		// resuming is tested first because waitPage is null in the resuming wizard.
		if(resuming){
			return saveIdentityPage.isPageComplete();
		}else if(waitPage.isDeferring()){
			return true;
		}else{
			return saveIdentityPage.isPageComplete();
		}
	}

	protected boolean isForSomeoneElse(){
		if(chooseSubjectTypePage != null){
			return chooseSubjectTypePage.isForSomeoneElse();
		}else{
			return false;
		}
	}

	protected String determinePKCS12Filename(){
		// An empty name makes the file checks in performFinish report an error instead of writing.
		if(activeIdentity == null)
			return "";
		if(!isForSomeoneElse()){
			// The user's own identity always goes into the X509 directory under the identity's
			// PKCS#12 file name; another subject's goes wherever the location page says.
			return X509Manager.getX509Dir() + File.separator + activeIdentity.getPKCS12Filename();
		}else{
			return getP12LocationPage.getFilename();
		}
	}

	protected void updateLastPage(){
		saveIdentityPage.updateLabels();
	}

	protected boolean canUpdateDirectory(){
		return entryExists && userCertFilename != null;
	}
	
	@Override
	protected Vector<PendingIdentity> getPendingIDs(){
		if (computedPendingIds == false){
			pendingVector = X509Manager.getPendingIdentities(getShell());
			computedPendingIds = true;
		}
		return pendingVector;
	}

	private String getSelectedDN(){
		return selectedDN != null ? selectedDN.toString() : null;
	}
	
	/**
	 * Null until a background read has produced candidateNames.
	 */
	private List<SubjectAltName> getCandidatesForSubjectAltNames() {
		if (candidateNames == null) 
			return null;
		else
			return candidateNames.getCandidatesForSubjectAltNames();
	}
	
	private List<OtherName> getCandidatesForClearance() {
		if (candidateNames == null) 
			return null;
		else
			return candidateNames.getCandidatesForExtensions(OtherName.OTHER_NAME_TYPE.CLEARANCE);
	}

	@Override
	protected void generateKeys() {
		try {
			// The first call creates the identity from a CSR generator for the subject DN;
			// setActiveIdentity then checks the directory and notifies every page.
			if(activeIdentity == null){
				setActiveIdentity(new PendingIdentity(new CsrGenerator(getSubjectDN())));
			}
			if(activeIdentity != null){
				activeIdentity.generateKeys(showCSROptionsPage.getAlgorithm(), showCSROptionsPage.getKeySize(), showCSROptionsPage.getEcCurve());
				// Candidates are refreshed only when the subject differs from currentDn. For
				// example, with entry "cn=A" selected and the subject edited to "cn=B", candidates
				// are read for "cn=B".
				if (!BriritixUtil.checkEqualsWhenNull(currentDn, getSubjectDN())) {
					currentDn = getSubjectDN();					
					populateCandidateNames(currentDn);
				}
			}
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Unable to generate keys", "\n" + e);
		}
	}
	
	private void populateCandidateNames(String dn) {
		// No session, or the resuming wizard without altNamePage, means there is nothing to
		// compute.
		if (session == null || altNamePage == null) {
			return;		
		}
		// Cleared because the entry may change; only a later checkDirectoryEntry, such as the one
		// in generateCertificateRequest, sets it again.
		entryExists = false;
		// The page stays marked as pending until foreground, a directory exception or abort marks
		// it calculated.
		altNamePage.setCandidateNamesCalculated(false);
		// work out the candidate alt names and extensions in the background
		BackgroundTask.start(new BackgroundTask("Getting Candidate SubjectAltNames and Extensions") {
			private Entry currentEntry;

			@Override
			public void background() throws Exception {
				// read entry (if applicable)
				DN tempDN = new DN(dn);
				// The entry passed to the constructor is reused when the DN matches, avoiding a
				// second read of all user attributes.
				if (selectedEntry != null && selectedEntry.getDN().equals(tempDN)) {
					// Use the entry already read if it is the one;
					// otherwise read all user attributes for entry we're creating the cert for
					currentEntry = selectedEntry;
				} else {
					if (session != null) {
						Selection sel = new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES);
						currentEntry = session.readEntry(tempDN, sel, null); 
					}
				}
				// If the read returns null, candidateNames keeps its earlier value, so stale
				// candidates may be shown.
				if (currentEntry != null) {
					candidateNames = new EntryCandidateNames(session, currentEntry);
				}
			}

			@Override
			public void foreground() throws Exception {
				altNamePage.setCandidateNamesCalculated(true);
				altNamePage.setAltNamesAndExtensions(getCandidatesForSubjectAltNames(), 
						getCandidatesForClearance(), null);
			}

			@Override
			public boolean exception(Exception e) {
				// A directory error only unblocks the page and leaves its candidates unchanged;
				// any other exception returns false to BackgroundTask.
				if (e instanceof DSAPIException) {
					altNamePage.setCandidateNamesCalculated(true);
					return true;
				} else {
					return false;
				}
			}
			
			@Override
			public void abort(boolean wasCanceled) {
				// clear the candidates
				altNamePage.setCandidateNamesCalculated(true);
				altNamePage.setAltNamesAndExtensions(null, null, null);
				super.abort(wasCanceled);
			}
		});
	}
	
	@Override
	protected void generateCertificateRequest(Extensions allExtensions) {
		try {
			if(activeIdentity != null){
				activeIdentity.generateCertificateRequest(getSubjectDN(), allExtensions);
				// The directory check is repeated because populateCandidateNames may have cleared
				// entryExists; pages are told about the request only afterwards.
				checkDirectoryEntry();
				for(CIWizPage page : wizardPages){
					page.certificateRequestGenerated();
				}
			}
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Unable to generate Certificate Signing Request", "\n" + e);
		}
	}

	@Override
	public void buttonPressed(int buttonId){
		if(buttonId == IDialogConstants.NEXT_ID){
			IWizardPage currentPage = getContainer().getCurrentPage();
			// Leaving the pending-identity or wait page leads on to locating the certificate, so
			// its suggested path is refreshed first.
			if(currentPage == pendingIDPage || currentPage == waitPage){
				// moving on to locate the user certificate, so refresh its suggested path
				locateUserCertPage.setSuggestedPath(X509Manager.getDefaultCertDir());
			}
		}
		// The path is set before the default handling moves to the next page.
		super.buttonPressed(buttonId);
	}

	@Override
	protected String getSubjectDN() {
		return showCSROptionsPage.getSubjectDn();
	}

	@Override
	protected String saveActiveIdentity() {
		// Returns the X509 directory where the pending identity was saved, or null if saving
		// failed.
		if (X509Manager.savePendingIdentity(getShell(), activeIdentity)) {
			return X509Manager.getX509Dir().toString();
		} else {
			return null;
		}
	}
}
