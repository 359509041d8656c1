/*
 * Wizard page that lists the pending identities held by the parent wizard and lets the user pick
 * one. From that page the user can view the identity's certificate request, decrypt its key with
 * another passphrase, or delete its files. Every selection change goes through doSelectionChanged.
 * That method makes the chosen identity the parent wizard's active identity, refreshes the detail
 * label, and marks the page complete only for a decrypted identity. Moving forward first asks the
 * parent wizard to look for a signed certificate, and jumps to the certificate display page when
 * userCert is then set.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapi.x509.PendingIdentity.PENDING_ID_TYPE;
import com.briritix.swt.dialog.GetPassphraseDialog;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.dialogs.ShowCertRequestDialog;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PendingIDWizPage extends CIWizPage {
	
	/**
	 * Name of the passphrase normally used, quoted in messages when a pending identity's key could
	 * not be decrypted with it.
	 */
	private String passphraseName;
	
	/**
	 * Static, so the two list icons are loaded once per class and shared by every instance of the
	 * page.
	 */
	private static Image decryptIcon = Icon.get("sodium/misc/p12_decrypt.png");
	private static Image noDecryptIcon = Icon.get("sodium/misc/p12_noDecrypt.png");

	public static final String pageName = "PendingIDWizPage";
	private Vector<PendingIdentity> pendingIDs = null;
	private ListBrowser<PendingIdentity> listBrowser = null;
	private VLabel reqDetailsLabel = null;
	/**
	 * DN to preselect, compared case-insensitively with each listed identity's DN string.
	 */
	private String selectedDnStr; 

	public PendingIDWizPage(String selectedDnStr, String passphraseName) {
		super(pageName);
		this.selectedDnStr = selectedDnStr;
		this.passphraseName = passphraseName;
		setTitle("Choose Pending Identity");
		setDescription("Select a Pending Identity for which you now have a certificate");
	}
	
	public void createControl(Composite parent) {
		final Composite pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setLayout(new GridLayout());
		// The identities are read from the parent wizard only here, when the control is built.
		pendingIDs = getParentWizard().getPendingIDs();
		setControl(pageComposite);
		VLabel label = new VLabel(pageComposite, SWT.NONE);
		label.setText("The following are the pending identities");
		final Composite listComposite = new Composite(pageComposite, SWT.NONE);
		listComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		listComposite.setLayout(new GridLayout(2, false));
		listBrowser = new ListBrowser<PendingIdentity>(listComposite, SWT.NONE);
		listBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<PendingIdentity>() {
			@Override
			public Image getImage(PendingIdentity object, int index) {
				// The icon shows the decryption state: DECRYPTED and NON_DECRYPTED identities get
				// different icons, and a null entry or any other type gets none.
				if (object != null && object.getPendingIdType() == PENDING_ID_TYPE.DECRYPTED)
					return decryptIcon;
				else if (object != null && object.getPendingIdType() == PENDING_ID_TYPE.NON_DECRYPTED)
					return noDecryptIcon;
				return null;
			}
			
			@Override
			public String getText(PendingIdentity object, int index) {
				if (object != null)
					return object.toString();
				return null;	
			}
		});
		GridData listBrowserData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listBrowserData.heightHint = convertHeightInCharsToPixels(30);
		listBrowser.setLayoutData(listBrowserData);
    	// A null vector leaves the list empty, so nothing is selected and the page stays
    	// incomplete.
    	if (pendingIDs != null) {
    		PendingIdentity selected = null;
    		for (Iterator<PendingIdentity> iter = pendingIDs.iterator(); iter.hasNext();) {
    			PendingIdentity curr = iter.next();
    			listBrowser.addItem(curr);
    			// Only the first match is preselected; for example a selectedDnStr of "cn=alice"
    			// matches "CN=Alice", and a later identity with the same DN is listed but not
    			// selected. A null selectedDnStr matches nothing.
    			if (selected == null && curr.getDNString().equalsIgnoreCase(selectedDnStr)) {
    				selected = curr;
    			}
    			
    		}
    		if (selected != null) {
    			listBrowser.setSelected(selected);
    		}
    	}
		
		reqDetailsLabel = new VLabel(pageComposite, SWT.WRAP);
		reqDetailsLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Placeholder text, replaced by the doSelectionChanged call at the end of createControl.
		reqDetailsLabel.setText("Design time text");
		
		Composite buttonComposite = new Composite(listComposite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		buttonComposite.setLayout(new GridLayout());
		
		final Button viewButton = new Button(buttonComposite, SWT.PUSH);
		viewButton.setText("View");
		viewButton.setToolTipText("View this Pending Identity");
		viewButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    	viewButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			PendingIdentity selected = listBrowser.getSelected();
    			if (selected.getCertificateRequest() != null) {
        			new ShowCertRequestDialog(getShell(), "CSR for " + selected.getDN().toString(), selected.getCertificateRequest()).open();
    			}
    		}
    	});
    	// All three buttons start disabled, and the selection-changed listener below is what
    	// enables them.
    	viewButton.setEnabled(false);
    	
		final Button decryptButton = new Button(buttonComposite, SWT.PUSH);
		decryptButton.setText("Decrypt");
		decryptButton.setToolTipText("Decrypt the key associated with this Pending Identity");
		decryptButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    	decryptButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			PendingIdentity selected = listBrowser.getSelected();
    			if (selected.getCertificateRequest() != null) {
    				GetPassphraseDialog pass = new GetPassphraseDialog(getShell(), "Enter Key Passphrase",
                        "Identity Key contained in "+selected.getKeyFilename()+" cannot be decrypted with "+passphraseName+" \n\n" +
                        "Either enter the Key passphrase to decrypt the contents, or press CANCEL to return", 
                        false, false);
    				// Cancelling the passphrase dialog leaves everything unchanged. Otherwise the
    				// identity is parsed again with the entered passphrase, and only a DECRYPTED
    				// result replaces the old list entry and becomes the selection.
    				if (pass.open() != Window.CANCEL) {
    					String passphrase = pass.getPassphrase();
    					try {
    						File keyFile = new File(selected.getParentDirectory(), selected.getCsrFilename());
    						PendingIdentity temp = new PendingIdentity(keyFile.getAbsolutePath(), passphrase);
    						if (temp.getPendingIdType() == PENDING_ID_TYPE.DECRYPTED) {
    							listBrowser.removeItem(selected);
    							listBrowser.addItem(temp);
    							listBrowser.setSelected(temp);
    						} else {
    			    			MessageDialog.openError(getShell(), "Incorrect Passphrase", 
    			    		    		"The passphrase given to decrypt the Pending Identity is not correct");
    						}
    					} catch (CryptoException ce) {
    						// A CryptoException while parsing is reported as a parse error, as
    						// distinct from a passphrase that simply fails to decrypt.
    						MessageDialog.openError(getShell(), "Parse Error", "Identity could not be parsed: " + ce.getMessage());
    					}
    				}
    			}
    		}
    	});
    	decryptButton.setEnabled(false);
    	
		final Button deleteButton = new Button(buttonComposite, SWT.PUSH);
		deleteButton.setText("Delete...");
		deleteButton.setToolTipText("Delete the key and csr associated with this Pending Identity");
		deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    	deleteButton.addSelectionListener(new SelectionAdapter() {
    		public void widgetSelected(SelectionEvent e) {
    			PendingIdentity selected = listBrowser.getSelected();
    			if (selected.getCertificateRequest() != null) {
    					if (MessageDialog.openQuestion(getShell(), "Delete Pending Identity", 
    							"Are you sure you want to delete the Pending Identity for \"" + selected.getDNString() + " ?")) {
    						// Try to remove the csr and key files
    						if (selected.removeFiles()) {
    							// The entry leaves the list only when removeFiles reports success,
    							// so a failed delete keeps it visible.
    							listBrowser.removeItem(selected);
    						} else {
    			    			MessageDialog.openError(getShell(), "Delete Error", 
    			    		    		"Identity could not be deleted");
    						}
    					} 						
    			}
    		}
    	});  
    	deleteButton.setEnabled(false);
    	
		// View and Delete need only a selection, while Decrypt is offered only for a NON_DECRYPTED
		// identity.
		listBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent e) {
				doSelectionChanged();			
				viewButton.setEnabled(listBrowser.getSelected() != null);
				deleteButton.setEnabled(listBrowser.getSelected() != null);
				decryptButton.setEnabled(listBrowser.getSelected() != null && 
						listBrowser.getSelected().getPendingIdType() == PENDING_ID_TYPE.NON_DECRYPTED);
			}
		});  
		
		// A double-click opens the same certificate request dialog as the View button.
		listBrowser.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
    			PendingIdentity selected = listBrowser.getSelected();
    			if (selected.getCertificateRequest() != null) {
    				new ShowCertRequestDialog(getShell(), "CSR for "+selected.getDN(), selected.getCertificateRequest()).open();
    			}
			}
		});
		
		
		
		// Called directly because the selection listener was added after the preselection above,
		// so this syncs the label, active identity and completion state with it.
		doSelectionChanged();
		
	}

	/**
	 * Every call asks the parent wizard to search for a signed certificate before userCert is
	 * checked. If userCert is null the normal page order applies; otherwise navigation jumps to
	 * ShowUserCertWizPage.
	 */
	public IWizardPage getNextPage() {
		CIWizard parentWizard = getParentWizard();
		parentWizard.tryToFindSignedCert();
		if (userCert == null) {
			return super.getNextPage();
		} else {
			return parentWizard.getPage("ShowUserCertWizPage");
		}
	}
	
	/**
	 * A selection that is not a PendingIdentity, including null, clears the active identity and
	 * the label and leaves the page incomplete.
	 */
	protected void doSelectionChanged() {
		CIWizard parentWizard = getParentWizard();
		Object selection = listBrowser.getSelected();
		if (selection instanceof PendingIdentity) {
			PendingIdentity temp = (PendingIdentity)selection;
			parentWizard.setActiveIdentity(temp);
			// The suffix naming the passphrase is added only for NON_DECRYPTED identities.
			reqDetailsLabel.setText("Certificate request in file "+ temp.getCsrFilename() + " created on " 
					+ temp.getCreationTime() + (temp.getPendingIdType() == PENDING_ID_TYPE.NON_DECRYPTED ? " cannot be decrypted with " + passphraseName : ""));
			// Only complete if it is a decrypted Pending ID
			setPageComplete(temp.getPendingIdType() == PENDING_ID_TYPE.DECRYPTED);
		} else {
			parentWizard.setActiveIdentity(null);
			reqDetailsLabel.setText("");
			setPageComplete(false);
		}
		// Relayout is needed because the wrapping label's text length changes with each selection.
		reqDetailsLabel.getParent().layout();
	}
}
