package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.x509.CertChainListBrowser;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;

import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A GUI element inviting the user to provide the other certificates
 * of the trust chain of the identity.
 */
public class CertificateChainWizPage extends CIWizPage {
			
	public final static String pageName = "ProvideOtherCertsWizPage";
	
	private VLabel staticInfoLabel = null;
	private CertChainListBrowser certBrowser = null;	
	
	/**
	 * This field represents the current value of userCert.
	 * It is used when visiting the page to create the
	 * certificate chain.
	 */
	private SSLCertificate currentCert = null;
	
	/**
	 * Creates the wizard page.
	 */
	public CertificateChainWizPage() {		
		super(pageName);		
		setTitle("Other certificates");
		setDescription("Specify other certificates to be used for the trust chain");		
	}

	public void createControl(Composite parent) {		
		Composite mainComposite = new Composite(parent, SWT.NONE);		
		mainComposite.setLayout(new GridLayout());

		setControl(mainComposite);
		
		// Create the label
		staticInfoLabel = new VLabel(mainComposite, SWT.WRAP);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 1;
		gridData.verticalSpan = 1;
		staticInfoLabel.setLayoutData(gridData);
		staticInfoLabel.setText(
    			"The identity must include a chain of certificates that contains at "
    		+   "least one CA certificate. A complete chain includes all certificates "
    		+   "from the end entity certificate to a self-signed CA certificate.\n"    			
		);
		
		// Creates the listree browser
		Composite browserComposite = new Composite(mainComposite, SWT.NONE);
		browserComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browserComposite.setLayout(new FillLayout());
		
		// Get information about the current session and extract the LDAP address
		// and port.
		String host = null;
		int port = 0;
		// The session is read when the control is created. With no session, or no LDAP/LDAPS
		// address, the browser gets a null host and port 0.
		BriritixDirectorySession session = getParentWizard().session;
		if (session != null) {
			PresentationAddress dsaPresentationAddr = session.getDsaPresentationAddress();
			if (dsaPresentationAddr != null && dsaPresentationAddr.getNetworkAddresses() != null) {
				Iterator<NetworkAddress> iter = dsaPresentationAddr.getNetworkAddresses().iterator(); 
				while (iter.hasNext()) {
					NetworkAddress networkAddr = iter.next();
					// When several LDAP or LDAPS addresses exist, the last one in the list is
					// used.
					if (networkAddr.getType() == NetworkAddress.Type.LDAP || 
							networkAddr.getType() == NetworkAddress.Type.LDAPS) {
						host = networkAddr.getHost();
						port = networkAddr.getPort();
					}	
				}				
			}	
		}
		
		certBrowser = new CertChainListBrowser(browserComposite, SWT.NONE, host, port);		
			
		certBrowser.setChangeListener(new IChangeListener() {
			public void updateOccurred() {
				// Allows the user to continue the wizard if the certificate
				// chain contains at least one CA certificate.
				boolean certChainVerified = (certBrowser != null && certBrowser.isPartialChain());
				setPageComplete(certChainVerified);				
			}			
		});		
	}
	
	/**
	 * Used to check if a change in userCert also implies a change
	 * in the current page. If userCert is the same than the current
	 * cert, we do not need to do anything.
	 */
	protected void userCertChanged(SSLCertificate cert, String certFilename) {
		super.userCertChanged(cert, certFilename);
		
		// The result is discarded. The call only fills the parent wizard's CA cache for the new
		// user certificate.
		getParentWizard().getCACertificate();		
		
		// Before createControl has run, currentCert is not updated. The inherited fields are still
		// set above.
		if (!SWTUtil.isWidgetThere(certBrowser))
			return;
		
		// If the userCert passed to this page changed from previous visit
		if (userCert != null && !BriritixUtil.checkEqualsWhenNull(currentCert, userCert)) {					    
			currentCert = userCert;
		}		
		
	}
		
	/*---------------------------------------------------------------------*/
	/*         Implementation of methods from the super class.             */
	/*---------------------------------------------------------------------*/
			
	/**
	 * Creates the certificate chain.
	 */
	public void postNextButtonPressed() {
		// Every page receives this call, but only the page now shown rebuilds the chain. Being
		// current implies its control, and so certBrowser, exists.
		if (isCurrentPage()) {
			SSLCertificate caCert = getParentWizard().getCACertificate();
			certBrowser.setUserCertificate(currentCert, caCert);
		}
	}	
	
	/**
	 * Verifies if the page is complete: the certificate chain must be
	 * complete or contain at least one CA certificate.
	 */	
	public boolean isPageComplete() {
		if (certBrowser == null)
			return false;
		else
			return certBrowser.isPartialChain() || certBrowser.isChainComplete();		
	}

	/**
	 * @return List of CA certificates user has browsed
	 */
	protected List<SSLCertificate> getCACertChain() {
		// Requires createControl to have run, because certBrowser is null before that.
		return certBrowser.getCACertChain();
	}	
}
