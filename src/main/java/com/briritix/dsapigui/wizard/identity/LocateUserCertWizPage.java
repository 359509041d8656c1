/*
 * Lists the .crt files in one directory whose certificates match the wizard's active identity, and
 * lets the user pick one. The directory starts at the CSR output directory and can be changed with
 * the path widget; a path edit, a new active identity or a suggested path each rebuild the list
 * through widgetPathChanged. Picking an entry hands the certificate and its path to the parent
 * wizard.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.widgets.ShowPathWidget;
import com.briritix.x509gui.widgets.CertificateListBrowser;

import java.io.File;
import java.io.FileFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * This page will offer the user a list of candidate certificate 
 * files, as well as a way of browsing their filesystem
 */
public class LocateUserCertWizPage extends CIWizPage {

	public final static String pageName = "LocateUserCertWizPage";
	/**
	 * Becomes true on the first path-widget modify event and is never reset, after which
	 * setSuggestedPath ignores every suggestion so the user's choice is kept.
	 */
	private boolean pathSetByUser = false;
	private Composite container = null;
	private ShowPathWidget pathWidget = null;
	private CertificateListBrowser certBrowser = null;
	
	
	public LocateUserCertWizPage(){
		super(pageName);
		super.setTitle( "Locate the signed Certificate" );
		super.setDescription( "The wizard couldn't find a matching certificate.  Please browse "
							+ "to a directory containing the appropriate .crt file in order to "
							+ "select a certificate" );
	}
	
	public void createControl(Composite parent) {	
		container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout());
		
		setControl(container);
		
		// A selector widget which points initially to
		// the CSR output directory, but may be changed
		pathWidget = new ShowPathWidget( container, SWT.NONE,
								         "Specify the location of the certificate file", 
								         X509Manager.getCSROutputDir(), 
								         false);
		GridData layoutData = new GridData( SWT.FILL, SWT.CENTER, true, false);
		pathWidget.setLayoutData(layoutData);
		pathWidget.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent event) {
                String directoryPath = pathWidget.getCurrentPath();
                widgetPathChanged( directoryPath );
                pathSetByUser = true;
            }
		});

		// A label to form a gap between the path selector widget, and
		// the certificate-select list.  
		new Label( container, SWT.NULL );
		Group group = new Group( container, SWT.NULL);
		group.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));
		group.setLayout( new FillLayout() );
		group.setText( "The following files contain matching certificates");

		certBrowser = new CertificateListBrowser( group, SWT.NONE, "Filename" );
		certBrowser.addModifyListener( new ModifyListener(){
			public void modifyText(ModifyEvent event) {
				doCertSelected(); 
			}
		});
		// Fills the list once the widgets exist, because activeIdentityChanged returns early while
		// pathWidget is still null.
		widgetPathChanged(pathWidget.getCurrentPath());
	}
	
	public boolean isPageComplete(){
		// Completion is read from the inherited userCert field, not from this page's list
		// selection.
		return ( userCert != null );
	}
	
	private void widgetPathChanged( String newDirectoryPath ){
		PendingIdentity activeIdentity = getParentWizard().getActiveIdentity();	
		// The list is cleared before any early return, so a missing identity or an unreadable
		// directory leaves it empty rather than showing stale entries.
		certBrowser.clearCertificateList();
		if( activeIdentity == null ){
			return;
		}
		
		// Time to start searching for a matching certificate
		File signedCertDir = new File( newDirectoryPath );
		// Only names ending exactly in ".crt" are kept, so "server.CRT" is skipped; listFiles
		// returns null when the path is not a readable directory.
		File files[] = signedCertDir.listFiles(
			new FileFilter() { public boolean accept(File file) { return (file.getName().endsWith(".crt")); }}
		);
		
		if( files == null ){
			return;
		}

		for( int i = 0; i < files.length; i++){
			String fullCertPath = files[i].getPath();
			// Each matching file is loaded and added with its full path as extra info, which
			// doCertSelected reads back through getSelectedExtraInfo.
			if( X509Manager.isMatchingCertificate(fullCertPath, activeIdentity) ){					
				SSLCertificate cert = X509Manager.loadCertificate(fullCertPath);
				certBrowser.addCertificate(cert, fullCertPath);
			}
		}
		
		// The certificate list has just been rebuilt, so nothing is selected
		setPageComplete(false);
		// Re-lays out the container because the list contents, and so its preferred size, may have
		// changed.
		container.layout();
	}

	protected void setSuggestedPath( String path ){
		if( pathSetByUser ){ 
			return;
		}
		pathWidget.setCurrentPath(path);
		widgetPathChanged(path);
	}
	
	protected void activeIdentityChanged(PendingIdentity id){
		super.activeIdentityChanged(id);
		
		// activeIdentityChanged can arrive before createControl has built the widgets.
		if( pathWidget == null ) {
			return;
		}
		
		String currentPath = pathWidget.getCurrentPath();
		widgetPathChanged( currentPath );
	}
	
	private void doCertSelected(){
		SSLCertificate cert = certBrowser.getSelectedCert();
		String fullCertPath = certBrowser.getSelectedExtraInfo();
		// Hands the chosen certificate, and the path stored with it in widgetPathChanged, to the
		// parent wizard.
		getParentWizard().setUserCert( cert, fullCertPath );
		setPageComplete(true);
	}
}
