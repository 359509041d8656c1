package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.util.Logger;

import org.eclipse.jface.wizard.WizardPage;

/**
 * Provides a certain number of features, common to all the wizard pages.
 * All wizard pages must inherit from this abstract class.
 */
public abstract class CIWizPage extends WizardPage {
	protected final static Logger logger = Logger.getLogger();
	private CIWizard parentWizard = null;
	
	protected PendingIdentity activeIdentity = null;
	protected SSLCertificate userCert = null;		
	protected String userCertFilename = null;
	
	public CIWizPage(String aPageName) {
		super(aPageName);
	}

	/**
	 * @return The parent wizard.
	 */
	protected CIWizard getParentWizard() {
		// getWizard() stays null until the page has been added to a wizard, so a null result is
		// not cached and the lookup runs again on the next call. The cast requires the owning
		// wizard to be a CIWizard.
		if (parentWizard == null)
			parentWizard = (CIWizard) getWizard();		
		return parentWizard;
	}
	
	protected void activeIdentityChanged(PendingIdentity newIdentity) {
		activeIdentity = newIdentity;
	}
		
	/**
	 * CIWizard.setUserCert calls this on every page, so subclasses that override it must call
	 * super to keep these fields in sync with the wizard.
	 */
	protected void userCertChanged(SSLCertificate cert, String certFilename) {
		userCert = cert;
		userCertFilename = certFilename;
	}
	
	protected void certificateRequestGenerated() {
	}
	
	/**
	 * Method executed when the Next button is pressed, just after all changes
	 * on the page are made (if any). Note that the page doesn't move to the
	 * next page immediately. If we have information that should be changed on
	 * other pages, it should be done here.
	 */
	protected void nextButtonPressed() {
	}
	
	/**
	 * Method executed when the Next button is pressed, after the page has
	 * changed. 
	 */
	protected void postNextButtonPressed() {
	}		
}
