/*
 * Wizard page that offers ways to pass the generated certificate request to a CA. It can write the
 * request's DER bytes to the desktop (Windows only) or to a chosen directory, or copy its PEM text
 * to the clipboard. Each action also asks the parent wizard to save the active identity, and the
 * page becomes complete only when that save returns a directory. pendingID is read from the parent
 * wizard when the controls are built and again in certificateRequestGenerated. The setPageComplete
 * override also refreshes the header label and the label showing the request's subject key
 * identifier, and getPreviousPage blocks going back once the page is complete.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.X509CryptoExtensions;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.logging.JavaCryptoLog;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;

import java.beans.Beans;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ShowCSRWizPage extends CIWizPage {
	public final static String pageName="ShowCSRWizPage";
	
	/**
	 * Identity whose request this page exports; it is null until createControl or
	 * certificateRequestGenerated reads it, and setPageComplete skips the subject key identifier
	 * label while it is null.
	 */
	private PendingIdentity pendingID=null;
	private Button saveButton=null;
	private Button copyButton=null;
	private Button desktopButton=null;

	private VLabel saveTheRequestLabel=null;
	private VLabel desktopLabel=null;
	private VLabel certReqLabel;
	private VLabel label;

	public ShowCSRWizPage() {
		super(pageName);
		setTitle("Send request to a CA");
		setDescription("Decide how you will send this Certificate Request to a Certificate Authority");
		// This calls the override below while pendingID is still null, so only the header label
		// step runs before the superclass call.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite mainPanel=new Composite(parent, SWT.NONE);
        mainPanel.setLayout(new GridLayout());
        mainPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(mainPanel);

		// The three save actions read the request through this reference, so it must match the
		// wizard's active identity.
		pendingID=getParentWizard().getActiveIdentity();
		
			
		label=new VLabel(mainPanel,SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Gives a visual designer sample text; at run time setPageLabel writes the real text with
		// the subject DN.
		if (Beans.isDesignTime()) {
			label.setText("The certificate request for \"<someone>\" must now be signed by " +
					"a Certificate Authority (CA).  You can now: ");
			
		}

	
		//the panel holding the three options for sending the CSR to CA
		Composite csrOptionsPanel=new Composite(mainPanel,SWT.NONE);
		csrOptionsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true)); 
		// Each row holds a wrapping description in the first column and its button in the second.
		csrOptionsPanel.setLayout(new GridLayout(2,false));  //2 columns wide


		// The desktop option exists only on Windows, so desktopLabel and desktopButton stay null
		// on other platforms and only the desktop button's handler uses them.
		if (Briritix.isWindows){
			desktopLabel=new VLabel(csrOptionsPanel, SWT.WRAP);
			desktopLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			desktopLabel.setText("Save the PKCS#10 format request to the user desktop");

			desktopButton=new Button(csrOptionsPanel,SWT.NONE);
			desktopButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					saveToDesktop();
				}
			});
			desktopButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			desktopButton.setText("Desktop");

			// Two empty labels fill one whole row of the two-column grid, giving a gap before the
			// next option.
			new VLabel(csrOptionsPanel,SWT.NONE);
			new VLabel(csrOptionsPanel,SWT.NONE);	
		}

		saveTheRequestLabel=new VLabel(csrOptionsPanel,SWT.WRAP);
		saveTheRequestLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		saveTheRequestLabel.setText("Save the PKCS#10 format request to a file for the CA administrator " +
				"to process (suitable for Briritix Sodium CA)");

		saveButton=new Button(csrOptionsPanel,SWT.NONE);
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				saveToFile();
			}
		});
		saveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		saveButton.setText("Save...");

		new VLabel(csrOptionsPanel,SWT.NONE);
		new VLabel(csrOptionsPanel,SWT.NONE);
		VLabel copyLabel=new VLabel(csrOptionsPanel, SWT.WRAP);
		copyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		copyLabel.setText("Copy a PEM (base64 encoded) version of the request to the clipboard " +
				"to be sent to a CA (e.g. via email)");

		copyButton=new Button(csrOptionsPanel,SWT.NONE);
		copyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				copyToClipboard();
			}
		});
		copyButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		copyButton.setText("Copy");

		certReqLabel=new VLabel(mainPanel,SWT.WRAP);
		certReqLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		// A single-space placeholder that setPageComplete replaces with the DN and subject key
		// identifier once a request with extensions is present.
		certReqLabel.setText(" ");
		
		
	}


		/**
		 * The directory comes from a dialog, and null means the user cancelled. The request bytes
		 * are checked before anything is saved, then the identity is saved, then the CSR file is
		 * written, and only then is the UI updated.
		 */
		private void saveToFile() {
			String dir=X509Manager.setCSROutputDir(getShell());

			if (dir==null)
				//user hit cancel in dialog box
				return;
			
			//saving the CSR to file

			try {
				// A request without DER bytes is turned into an IOException, so it reaches the
				// same error dialog as a failed write.
				if (pendingID.getCertificateRequest().getDERBytes() == null) {
					//CSR cannot be parsed
					//should NEVER happen.
					JavaCryptoLog.X509_Exception("Certificate Request cannot be parsed");
					throw (new IOException("Certificate Request cannot be parsed"));
				} 

				//SAVE the identity to a file (all but the CSR)
				String identityDir=ShowCSRWizPage.this.getParentWizard().saveActiveIdentity();

				//SAVE the CSR into a PKCS file
				String filename=pendingID.getCsrFilename();
				// For example, directory "/tmp/out" and file name "req.p10" give
				// "/tmp/out/req.p10" where the separator is "/".
				String csrPathAndFile=dir+File.separator+filename;
				File f=new File(csrPathAndFile);
				// try-with-resources closes the stream even when write throws, and the IOException
				// then goes to the catch below.
				try (FileOutputStream fout=new FileOutputStream(f)) {
					fout.write(pendingID.getCertificateRequest().getDERBytes());	
				}

				//update the UI
				boolean wasSaved=identityDir!=null;
				ShowCSRWizPage.this.saveButton.setEnabled(!wasSaved);
				ShowCSRWizPage.this.setPageComplete(wasSaved);
			

				if (wasSaved){
					ShowCSRWizPage.this.saveTheRequestLabel.setText("Certificate Signing Request has been written to\n   " +  csrPathAndFile+ 
							getTextForSavingIdentity(identityDir));
					// The label text grows by several wrapped lines, so the parent must lay out
					// again to give it room.
					ShowCSRWizPage.this.saveTheRequestLabel.getParent().layout();
				}
			}

			catch (IOException e){

				// The message names both the file and the chosen directory, followed by the
				// exception text.
				MessageDialog.openError(ShowCSRWizPage.this.getShell(), "Failed to Write File","Unable to write file "+
						pendingID.getCsrFilename() +" in "+dir+"\n"+e);
			}
		}

		/**
		 * Uses the user's desktop with no dialog and records it through
		 * X509Manager.setCSROutputDir. Unlike saveToFile, it writes the CSR first and saves the
		 * identity afterwards.
		 */
		private void saveToDesktop() {
			String dir=Briritix.getUserDesktopDir();
			X509Manager.setCSROutputDir(dir);

			String filename=pendingID.getCsrFilename();

			String csrPathAndFile=dir+File.separator+filename;
			File f=new File(csrPathAndFile);

			try {
				try (FileOutputStream fout=new FileOutputStream(f)) {
					//write the CSR (in PKCS#10 , der bytes  format)
					fout.write(pendingID.getCertificateRequest().getDERBytes());
				}
				
				//save to a file all but the CSR
				String identityDir=ShowCSRWizPage.this.getParentWizard().saveActiveIdentity();
				boolean wasSaved=identityDir!=null;
				
				//update the set GUI
				ShowCSRWizPage.this.desktopButton.setEnabled(!wasSaved);
				
				ShowCSRWizPage.this.setPageComplete(wasSaved);

				if (wasSaved) {
					ShowCSRWizPage.this.desktopLabel.setText("Certificate Signing Request has been saved on the desktop"+getTextForSavingIdentity(identityDir));
					ShowCSRWizPage.this.desktopLabel.getParent().layout();
				}
			}
			catch (IOException e){

				MessageDialog.openError(ShowCSRWizPage.this.getShell(), "Failed to Write File","Unable to write file "+
						filename +"\n"+e);
			}
		}

		/**
		 * If PEM conversion fails, an error dialog is shown and the method returns before the
		 * identity is saved, so page completeness is not changed.
		 */
		private void copyToClipboard()  {

			String pem=null;
			try {
				pem = pendingID.getCertificateRequest().getPem();
			} catch (CryptoException e) {
				MessageDialog.openError(getShell(), "PEM Error", "Error while getting PEM of the Certificate Signing Request");
				return;
			}

			// The regex matches both LF and CRLF, so on Windows "a\nb" becomes "a\r\nb", while on
			// systems whose separator is "\n" any CRLF becomes LF.
			SWTUtil.setClipboardText(pem.replaceAll("\r?\n",System.getProperty("line.separator"))); //convert to platform specific line endings
			//save the identity to a file (all but the CSR)
			String identityDir=ShowCSRWizPage.this.getParentWizard().saveActiveIdentity();
			boolean wasSaved=identityDir!=null;
			// No button is disabled here, so the copy can be repeated.
			setPageComplete(wasSaved);

			if (wasSaved)
				MessageDialog.openInformation(getShell(), "Copied to Clipboard",
						"Certificate Signing Request has been copied to clipboard"+getTextForSavingIdentity(identityDir));

		}
		/**
		 * The text starts with ".\n\n" to end the caller's sentence, then gives the key file path
		 * as dir, separator and the identity's key file name.
		 */
		private String getTextForSavingIdentity(String dir) {
			return ".\n\n" +
					"Encrypted private key has been written to "+dir+File.separator+ pendingID.getKeyFilename()	+".\n\n" +
					"The private key file will be removed and replaced with a PKCS#12 file" +
					" once identity creation has been completed.";
		}

		/**
		 * JFace disables the Back button when this returns null, so once the request has been
		 * exported the user cannot go back and change it.
		 */
		public IWizardPage getPreviousPage() {
			if (isPageComplete())
				//don't return to this page if page is complete
				return null;
			else
				return super.getPreviousPage();
		}

		public void setPageComplete(boolean complete) {

			// The header always gets the completed wording here, whatever the argument;
			// nextButtonPressed writes it again from the real state.
			setPageLabel(true); //always "complete"
			if (pendingID==null) {
				super.setPageComplete(complete);
				return;		  
			}
				
				CertificateRequest req=pendingID.getCertificateRequest();

				if (req!=null && req.getExtensions()!=null) {
					// This returns null when the request has no subject key identifier, which
					// selects the first wording below.
					String subjKeyIDExt=req.getExtensions().getExtension(X509CryptoExtensions.EXTENSION_OID.SUBJECT_KEY_IDENTIFIER);
					String subjKIDLbl;
					if (subjKeyIDExt==null)
						subjKIDLbl="no subjectKeyIdentifier ";
					else
						subjKIDLbl=" has the following subject key identifier:\n"+subjKeyIDExt;

					//update a label saying  "certificate request has this subject key identifier" 
					certReqLabel.setText("The certificate request for \""+pendingID.getDNString()+"\"" + subjKIDLbl );
					// The label sits in mainPanel below the options, and the relayout lets the
					// longer text wrap.
					certReqLabel.getParent().layout();
				}

			super.setPageComplete(complete);
		}
		
		protected void nextButtonPressed() {

			// Adds "You can now: " back to the header when the page is still incomplete, undoing
			// the fixed wording set in setPageComplete.
			setPageLabel(isPageComplete());
			super.nextButtonPressed();
		}
		
		private void setPageLabel(boolean complete){

			// The label is absent before createControl, for instance during the constructor's
			// setPageComplete call, so there is nothing to update.
			if (!SWTUtil.isWidgetThere(label))
				return;
			
			label.setText("The certificate request for \""+getParentWizard().getSubjectDN()+"\" "+
					"must now be signed by a Certificate Authority (CA)."+
					"  "+(complete?"":"You can now: "));
			label.getParent().layout();	  
		}

		/**
		 * The wizard hook after a new request is made; refreshing pendingID makes the save and
		 * copy actions use the new request instead of an earlier one.
		 */
		protected void certificateRequestGenerated(){
			pendingID=getParentWizard().getActiveIdentity();
			super.certificateRequestGenerated();

		}

}
