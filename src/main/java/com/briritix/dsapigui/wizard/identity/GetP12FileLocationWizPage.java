package com.briritix.dsapigui.wizard.identity;

import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.util.Briritix;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This page will get the file path for the PKCS#12 location.
 * We'll set this ourselves, so the page just includes a text field
 * and a button to pop up a browser to allow the user to change.
 */
public class GetP12FileLocationWizPage extends CIWizPage {
	
	public final static String pageName = "GetP12FileLocationWizPage";
	private Text text;
	private FileDialog dlg = null;
	private CreateIdentityWizard parentWizard;

	public GetP12FileLocationWizPage(CreateIdentityWizard parent) {
		super(pageName);
		parentWizard = parent;
		super.setTitle("Identity file location");
		super.setDescription("Decide where to write the PKCS#12 file containing the information for this identity");
	}

	public void createControl(Composite parent) {	
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		container.setLayout(layout);	
		setControl(container);
		
		// First label at the top
		Label label = new Label(container, SWT.NULL);
		label.setText("Write file to : ");
		
		text = new Text(container, SWT.BORDER);
		// The field is prefilled only when an identity already exists; otherwise it stays empty
		// until activeIdentityChanged supplies a path.
		if( parentWizard.getActiveIdentity() != null){
		    text.setText( X509Manager.getPKCS12OutputDirectory() + 
		                  File.separator +
		                  parentWizard.getActiveIdentity().getPKCS12Filename() );
		}
		// This fires on every edit, including the setText calls below and in
		// activeIdentityChanged, so the last page and this page's completion always follow the
		// field.
		text.addModifyListener( new ModifyListener(){
            public void modifyText( ModifyEvent event) {
                parentWizard.updateLastPage();
                setPageComplete(isPageComplete());
            }
		});
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Button btn = new Button(container, SWT.NONE);
		btn.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent event) {
                showFileDialog();
            }
		});
		btn.setText("Change...");
	}
	
	/**
	 * If the filename has been entered, its correct...
	 */
	public boolean isPageComplete(){
		// A name made only of whitespace counts as empty.
		return (text.getText().trim().length() > 0);
	}
	
	private void showFileDialog(){
		// The dialog is created on first use and reused afterwards.
		if( dlg == null  ){
		   dlg = new FileDialog( getShell(), SWT.SAVE);
		}
		
		// If the user has typed something into the Entry field as
		// filename or something similar, convert to a sensible file/filename 
		// for the dialog box
		String fileName = text.getText();
		if( fileName.trim().length() == 0 ){
			if( parentWizard.getActiveIdentity() != null ){
				fileName = Briritix.getUserWorkingDir() + parentWizard.getActiveIdentity().getPKCS12Filename();
			}
			else {
				// Generic P12 file name
				fileName = Briritix.getUserWorkingDir() + "certificate.p12";
			}
		}
			
		// The path is split for the dialog, e.g. "/home/u/id.p12" gives the folder "/home/u" and
		// the name "id.p12".
		File file = new File(fileName);
		dlg.setFilterPath(file.getParent());
		dlg.setFileName(file.getName());
		dlg.setFilterExtensions( new String[] { "*.p12", "*.*" });
		// Returns null when the user cancels, leaving the field unchanged.
		String res = dlg.open();
		if( res == null){
			// withdrawn selection
			return;
		}
		text.setText(res);
		// Remembered so that later default paths from activeIdentityChanged start in the folder
		// the user picked.
		X509Manager.setPKCS12OutputDirectory(dlg.getFilterPath());
		parentWizard.updateLastPage();
	}
	
	protected String getFilename(){
		return text.getText();
	}
	
	/**
	 * This overwrites whatever the user typed, whenever the identity changes.
	 */
	protected void activeIdentityChanged(PendingIdentity id) {
		super.activeIdentityChanged(id);

		// Can be called before our widgets have been initialized
		if( text == null ){
			return;
		}

		if( id != null ){
			text.setText(X509Manager.getPKCS12OutputDirectory() + 
						 File.separator +
						 id.getPKCS12Filename());
		}
		else {
			// With no identity, a generic file name is used in the output directory.
			text.setText(X509Manager.getPKCS12OutputDirectory() + 
						 File.separator + 
						 "certificate.p12");
		}
		
	}

}
