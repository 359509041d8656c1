/*
 * Wizard page that shows the user certificate matched to the identity's request, with a button
 * that opens a detailed certificate dialog. The certificate arrives through the userCertChanged
 * override, which stores it, shows or hides the button and updates the browser. The page may be
 * notified before or after its widgets exist, hence the null checks, and the button handler reads
 * the stored certificate. The page always reports itself complete.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ShowUserCertWizPage extends CIWizPage {

	public final static String pageName = "ShowUserCertWizPage";
	private BriritixCertificateBrowser certBrowser = null;
	private Button showDetailedCerButton;
	/**
	 * The last certificate passed to userCertChanged, read by the details button handler.
	 */
	private SSLCertificate currentCert=null;
	
	public ShowUserCertWizPage() {
		super(pageName);
		setTitle("User Certificate");
		setDescription("The following certificate matches the certificate request for this identity");
	}

	public void createControl(final Composite parent) {
		Composite mainPanel = new Composite(parent, SWT.NONE);
		mainPanel.setLayout(new GridLayout());

		setControl(mainPanel);

		certBrowser = new BriritixCertificateBrowser(mainPanel, SWT.NONE);
		certBrowser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				
		//button showing the details of the certificate

		showDetailedCerButton = new Button(mainPanel, SWT.PUSH);
				showDetailedCerButton.setText("Display Detailed Information");

				showDetailedCerButton
						.addSelectionListener(new SelectionAdapter() {

							public void widgetSelected(SelectionEvent e) {
								// SWT buttons start out visible, so before the first certificate
								// arrives the button can be clicked and just does nothing.
								if (currentCert==null)
									return;
								
								// The dialog title has the form "Certificate " plus the subject DN
								// plus ": ".
								ShowCertificateDialog dlg=new ShowCertificateDialog(parent.getShell(),
										currentCert,"Certificate "+currentCert.getSubjectDN().toString()+": ");
								dlg.open();
								
							}

						});
	}

	
	protected void userCertChanged(SSLCertificate newCert, String certFilename) {
		super.userCertChanged(newCert, certFilename);
		
		// Stored before the widgets are updated, so a later click on the button uses the new
		// certificate.
		currentCert = newCert;
		
		//need to make detailed cert info button visible
		if (showDetailedCerButton!=null) {
			// The button is shown only when there is a certificate to display in detail.
			if (currentCert!=null)
				showDetailedCerButton.setVisible(true);
			else
				showDetailedCerButton.setVisible(false);
		}
		
		// Null when the notification comes before createControl; the certificate is still stored
		// in currentCert.
		if (certBrowser!=null) {
			certBrowser.setCertificate(currentCert);
		}
	}
	
	public boolean isPageComplete() {
		return true;
	}

	/**
	 * Delegates unchanged to the superclass's next-page choice.
	 */
	public IWizardPage getNextPage() {
		return super.getNextPage();
		
	}
}
