/*
 * Wizard page that shows the newly generated certificate request in a CertificateRequestBrowser
 * and is always complete. certificateRequestGenerated takes the request from the parent wizard's
 * active identity and passes it to the browser. createControl passes whatever request is held at
 * that moment, which is null if none has been generated yet.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.CertificateRequestBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ShowCertSignReqWizPage extends CIWizPage {

	public final static String pageName="ShowCertSignReqWizPage";
	private CertificateRequest req;
	private CertificateRequestBrowser csrBrowser;

	public ShowCertSignReqWizPage() {
		super(pageName);
		setTitle("Certificate Request Contents");
		setDescription("Contents of this Certificate Request");
	}

	public void createControl(Composite parent) {
		Composite mainPanel=new Composite(parent, SWT.NONE);
		mainPanel.setLayout(new GridLayout());
		
		setControl(mainPanel);

		VLabel label=new VLabel(mainPanel, SWT.WRAP);
		label.setText("The following Certificate Signing Request has been generated. In order to save this " + 
		"to a file or copy its contents, click Next. To change any options, click Back.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false)); 
				
		csrBrowser=new CertificateRequestBrowser(mainPanel,SWT.NONE);
		csrBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL,true, true));

		// Passes the stored request, which is still null unless a request was generated before the
		// page's controls were built.
		csrBrowser.setCertificateRequest(req);
	}

	/**
	 * Always true, so Next is available as soon as the page is shown.
	 */
	public boolean isPageComplete() {
		return true;
	}
	
	
	protected void certificateRequestGenerated() {
		
		//setup the browser showing the CSR
		req = getParentWizard().activeIdentity.getCertificateRequest();

		csrBrowser.setCertificateRequest(req);
		// certificateRequestGenerated uses csrBrowser directly, so it relies on createControl
		// having run first.
		csrBrowser.layout();  //update the GUI (the browser might have had a previous selction)
		
	}
}
