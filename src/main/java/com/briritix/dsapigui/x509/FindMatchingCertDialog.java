/*
 * Lets the user choose a certificate whose subject DN equals a given DN by scanning one directory.
 * The scan opens .p12 files with the given passphrase, loads .crt files, and lists each match with
 * its file path. createDialogArea builds a path widget, an info label and a
 * CertificateListBrowser, then runs updateCertList on the initial path. Each later path edit
 * clears the list and rescans. The browser's modify listener copies the selection into
 * currentSelection, which getSelectedCert returns after the dialog closes.
 */
package com.briritix.dsapigui.x509;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.widgets.ShowPathWidget;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;
import com.briritix.x509gui.widgets.CertificateListBrowser;

import java.beans.Beans;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FindMatchingCertDialog extends Dialog
{
	final private static Logger logger = Logger.getLogger();
	protected CertificateListBrowser browser = null;
	protected SSLCertificate currentSelection = null;
	protected ShowPathWidget pathWidget = null;
	protected String title = null;
	protected Composite container = null;
	protected VLabel infoLabel = null;
	/**
	 * Set once in the constructor and read by createDialogArea and updateCertList.
	 */
	String initialPath = null;
	String passphrase = null;
	DN dnToMatch = null;
	
	public FindMatchingCertDialog(Shell shell, String title, String initialPath, String passphrase, DN dnToMatch)
	{
		super(shell);
		this.title = title;
		this.initialPath = initialPath;
		this.passphrase = passphrase;
		this.dnToMatch = dnToMatch;
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
	}
	
	protected Control createDialogArea(Composite parent) {
		container = (Composite) super.createDialogArea(parent);
		GridLayout gl = new GridLayout();
		container.setLayout(gl);
		// At design time the path widget is built without a label or initial path.
		if (Beans.isDesignTime())
		{
			pathWidget = new ShowPathWidget(container, SWT.NONE);
			pathWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		else
		{
			pathWidget = new ShowPathWidget(container, SWT.NONE, "Directory to search for certificates", initialPath, false);
		}
		pathWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		pathWidget.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent modifyevent)
			{
				String currentPath = pathWidget.getCurrentPath();
				updateCertList(currentPath);
			}
		});
		
		infoLabel = new VLabel(container, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		Composite browserComp = new Composite(container, SWT.NONE);
		browserComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browserComp.setLayout(new FillLayout());
		// Define the list to hold the certificates
		browser = new CertificateListBrowser(browserComp, SWT.NONE, "Filename");
		// The selection is copied on every change because the widgets are disposed when the dialog
		// closes, while getSelectedCert is called after that.
		browser.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) {
				currentSelection = browser.getSelectedCert();
			}
		});
		// The browser exists by now, so this first scan is not skipped.
		updateCertList(initialPath);
		return container;
	}
	
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	protected Point getInitialSize() {
		// Sizes the dialog to 100 characters by 20 lines in the dialog font.
		int sizeX = convertWidthInCharsToPixels(100);
		int sizeY = convertHeightInCharsToPixels(20);
		return new Point(sizeX, sizeY);
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}
	
	public SSLCertificate getSelectedCert()
	{
		return currentSelection;
	}
	
	/**
	 * Relaying out the container lets the wrapped label grow or shrink to the new text. This needs
	 * createDialogArea to have run.
	 */
	public void setInfoText(String str)
	{
		infoLabel.setText(str);
		container.layout();
	}
	
	/**
	 * A path that is not a readable directory makes listFiles return null. Both scans are then
	 * skipped and the info text reports nothing found.
	 */
	protected void updateCertList(String directoryname)
	{
		// If SWT Designer is constructing the panel to display graphically, it may
		// call this function before the browser is actually created.
		if (browser == null)
		{
			return;
		}
		browser.clearCertificateList();
		final String finalPasswd = this.passphrase;
		final DN finalDnToMatch = this.dnToMatch;
		// Find the .p12 files that can be decrypted with the Profile passphrase and whose subject matches.
		int p12Count=0, crtCount=0;
		File dir = new File(directoryname);
		File[] p12Files = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// String.endsWith is case-sensitive, so a name ending in ".P12" is not scanned.
				return pathname.getName().endsWith(".p12");
			}
		});
		if (p12Files != null)
		{
			for (int x = 0 ; x < p12Files.length ; x++)
			{
				try
				{
					String fileName = p12Files[x].getCanonicalPath();
					// Only the first certificate in each keystore is checked. A file whose reading
					// fails with one of the caught exceptions is skipped and not counted, and only
					// BadDNException and NullPointerException are logged.
					PKCS12Reader reader = new PKCS12Reader(fileName, finalPasswd);
					SSLCertificate cert = reader.getFirstCertificate();
					DN dn = new DN(cert.getSubjectDN());
					if (dn.equals(finalDnToMatch))
					{
						browser.addCertificate(cert, fileName);
						p12Count++;
					}
				}
				catch (KeyStoreException ex)
				{
					// Ignore errors
				}
				catch (IOException ex)
				{
					// Ignore errors
				}
				catch (BadDNException ex)
				{
					logger.warning("Exception parsing " + p12Files[x] + " : " + ex);
				}
				catch (CertificateException ex)
				{
					// Ignore errors
				}
				catch (NullPointerException ex)
				{
					logger.warning("Exception parsing " + p12Files[x] + " : " + ex);
				}	
			}
			// Also look for matching .crt files.
			File[] crtFiles = dir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".crt");
				}
			});
			if (crtFiles != null)
			{
				for (int x = 0 ; x < crtFiles.length ; x++)
				{
					try
					{
						String fileName = crtFiles[x].getCanonicalPath();
						// Files that load as null are skipped.
						SSLCertificate cert = X509Manager.loadCertificate(fileName);
						if (cert != null)
						{
							DN dn = new DN(cert.getSubjectDN());
							if (dn.equals(dnToMatch))
							{
								browser.addCertificate(cert, fileName);
								crtCount++;
							}
						}
					}
					catch (IOException ex)
					{
						// Ignore errors
					}
					catch (BadDNException ex)
					{
						logger.info("Couldn't parse certificate in " + crtFiles[x]);
					}
				}
			}
		} 
		// Builds the summary from the two counts. For example, 0 .p12 matches and 2 .crt matches
		// produce "found no decryptable .p12 files but some matching .crt files" followed by the
		// passphrase hint.
		String prefix = "A scan of \"" + directoryname + "\"";
        String outstr;
        if (p12Count == 0) {
            outstr = prefix + " found no decryptable .p12 files";
            if (crtCount == 0) {
                outstr += " or .crt files";
            } else {
                outstr += " but some matching .crt files";
            }
            outstr += " (check your Profile passphrase.";
        } else {
            outstr = prefix + " found the following certificates.";
        }
        // The duplicates and double-click note is added whenever at least one certificate matched.
        if ( (p12Count != 0) || (crtCount != 0)) {
                outstr += "\n\nDuplicate certificates are not shown.  Double-click on an entry to see more information.\n";
                
        }
		setInfoText(outstr);
	}
	
}
