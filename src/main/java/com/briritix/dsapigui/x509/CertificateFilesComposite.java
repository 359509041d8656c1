/*
 * Shows a list of certificates in which each row is either a certificate passed in directly, which
 * cannot be removed, or a certificate loaded from a file path. The private DisplayableItem class
 * holds each row, and the ListBrowser stores and renders the rows. The Add, View, Remove and Pick
 * buttons edit or inspect the list, and a double-click also views. Edits go through
 * somethingChanged, which recomputes which buttons are enabled and then notifies the optional
 * IChangeListener. getFileList returns only the file-backed rows, and the file dialog's last
 * folder, file name and filter are static, so all instances share them.
 */
package com.briritix.dsapigui.x509;

import com.briritix.crypto.X509Utils;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.GenericEntry;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.dialog.AttributeSelectorDialog;
import com.briritix.dsapigui.widgets.AttributeSelectorBrowser;
import com.briritix.dsapigui.widgets.DITContentProvider;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.IChangeListener;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

public class CertificateFilesComposite extends Composite
{
	/**
	 * Shared by every instance. getColumnImage picks certificateIcon for rows with a parsed
	 * certificate and errorIcon otherwise.
	 */
	public static Image certificateIcon = Icon.get("sodiumca/cert.png");
	public static Image errorIcon = Icon.get("common/error_triangle_16.png");
	/**
	 * Stays null until setListener is called, and somethingChanged skips notification while it is
	 * null.
	 */
	private IChangeListener listener = null;
	// Represents something which will be shown in the list.
	// It may be a definitive filename, or it may come from a currently-
	// loaded SSLCertificate
	private static class DisplayableItem implements ListBrowser.MultiColumnObject
	{
		// Items without a filename may not be removed from the list.
		public SSLCertificate cert;
		/**
		 * A null filename marks a fixed row. enableDisableButtons keeps Remove disabled for it,
		 * getFileList leaves it out, and setFixedCertificates replaces it.
		 */
		public String filename;
		public String shortErrorMessage; // Used if filename is non-null and the cert is null
		public Exception exception; // Used if filename is non-null and the cert is null
		
		// Constructor if the certificate was passed explicitly rather than loaded from a file.
		public DisplayableItem(SSLCertificate cert)
		{
			this.cert = cert;
			this.filename = null;
			this.shortErrorMessage = null;
			this.exception = null;			
		}
		// Constructor if the DisplayableItem should be loaded from a file
		public DisplayableItem(String filename)
		{
			// The file is checked for existence first, so a missing path and unparsable contents
			// give different row text and tooltips. In both failure cases cert stays null, and the
			// stored exception is what the tooltip reads its message from.
			this.filename = filename;
			if (new File(filename).exists())
			{
				try
				{
					this.cert = new SSLCertificate(filename);
					this.shortErrorMessage = null;
					this.exception = null;
				}
				catch (CryptoException e)
				{
					shortErrorMessage = "File contents invalid";
					exception = e;
				}
			}
			else
			{
				this.shortErrorMessage = "No such file";
				this.exception = new FileNotFoundException("File does not exist");
			}
		}
		
		@Override
		public String toString() {
			// Same text as column 0: the subject DN when the certificate loaded, otherwise the
			// short error message.
			if (cert == null) return shortErrorMessage;
			return cert.getSubjectDN();
		}
		@Override
		public boolean getChecked() {
			// Rows are never shown as checked.
			return false;
		}

		@Override
		public String getColumnText(int column) {
			return cert!=null?cert.getSubjectDN():shortErrorMessage;
		}

		@Override
		public Image getColumnImage(int column) {
			if (cert!=null) return certificateIcon;
			return errorIcon;
		}
		// We need to provide hashCode() and equals() methods so that the ListBrowser "contains()" method works
		public int hashCode()
		{
			// Every row without a certificate hashes to 0, which is consistent with equals
			// comparing such rows by filename only.
			return cert==null?0:cert.hashCode();
		}
		public boolean equals(Object o)
		{
			if (o == null) return false;
			if (this == o) return true;
			if (!(o instanceof DisplayableItem))
			{
				return false;
			}
			DisplayableItem di = (DisplayableItem)o;
			// Rows are equal only if both are fixed or both are file-backed. File-backed rows
			// compare by certificate, so the same certificate in a.crt and b.crt counts as a
			// duplicate and contains() rejects the second. A fixed row and a file row holding the
			// same certificate are never equal. Two unreadable files match only on the same
			// filename.
			if ( (filename != null && di.filename != null) || (filename == null && di.filename == null) )
			{
				return cert == null && di.cert == null ? BriritixUtil.checkEqualsWhenNull(filename, di.filename) : BriritixUtil.checkEqualsWhenNull(cert,di.cert);
			}
			else
			{
				return false;
			}
		}
	};
	private ListBrowser<DisplayableItem> browser = null;
	/**
	 * These three are static, so every instance's file dialog reopens where the last chosen file
	 * was.
	 */
	private static String lastPath = null;
	private static String lastLoadFileName = null;
	private static int lastFilterIndex = -1;
	private Button viewButton = null;
	private Button addButton = null;
	private Button removeButton = null;
	private Button pickButton;
	
	/**
	 * Builds a two-column grid with the list on the left and the buttons on the right. The
	 * directory session ds is used only by the Pick dialog, to browse entries and read their
	 * object classes.
	 */
	public CertificateFilesComposite(Composite parent, String label, final List<SSLCertificate> fixedCerts, final List<String> variableCerts, final BriritixDirectorySession ds)
	{
		super(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		this.setLayout(gl);
		browser = new ListBrowser<DisplayableItem>(this, SWT.NONE);
		browser.setToolTipProvider(new ListBrowser.ToolTipProvider<CertificateFilesComposite.DisplayableItem>() {
			@Override
			public String getToolTip(DisplayableItem element) {
				String out;
				if (element.cert != null)
				{
					out = "Certificate for " + element.cert.getSubjectDN();
					if (element.filename == null)
					{
						out += " is derived from the server's identity and may not be removed from the list";
					}
				}
				else
				{
					// Only file-backed rows can lack a certificate, and the filename constructor
					// sets exception in every such case, so getMessage has something to call.
					out = element.filename + " : " + element.exception.getMessage();
				}
				return out;
			}
		});
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		browser.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				enableDisableButtons();
			}
		});
		// The list is filled before the buttons exist. refreshCerts never touches the buttons, and
		// nothing is selected yet to fire the selection listener.
		refreshCerts(fixedCerts, variableCerts);
		
		Composite buttonsComp = new Composite(this, SWT.NONE);
		buttonsComp.setLayout(new GridLayout(1, false));
		buttonsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		
			addButton = new Button(buttonsComp, SWT.PUSH);
			addButton.setText("Add...");
			addButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			addButton.setToolTipText("Add a certificate to the list");
			// Add starts enabled, while View and Remove start disabled until enableDisableButtons
			// sees a suitable selection.
			addButton.setEnabled(true);
			addButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					addButtonSelected();
				}				
			});
			
			viewButton = new Button(buttonsComp, SWT.PUSH);
			viewButton.setText("View");
			viewButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			viewButton.setToolTipText("Display Selected Certificate");
			viewButton.setEnabled(false);
			viewButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					displaySelectedCert();
				}
			});
			browser.addDoubleClickListener(new IDoubleClickListener() {
				
				@Override
				public void doubleClick(DoubleClickEvent event) {
					displaySelectedCert();
				}
			});
			
			removeButton = new Button(buttonsComp, SWT.PUSH);
			removeButton.setText("Remove");
			removeButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			removeButton.setToolTipText("Remove the selected certificate from the list");
			removeButton.setEnabled(false);
			removeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					removeSelectedCert();
				}
			});
			
			pickButton = new Button(buttonsComp, SWT.PUSH);
			pickButton.setText("Pick...");
			pickButton.setToolTipText("Pick a CA certificate from an entry in the directory tree");
			pickButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			pickButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DSADITContentProvider contentprovider = new DSADITContentProvider(ds, null, null, new DITContentProvider.ImageProvider()
					{
						@Override
						public Image getImage(DITContentProvider.NodeInfo info)
						{
							GenericEntry entry = info.getGenericEntry();
							if (entry == null) {
								return null;
							}
							if (entry.getDN().isRootDN())
							{
								return Icon.get("dit-icons/browse_world.png");
							}
							Selection sel = new Selection();
							sel.selectAttributeType(DSAttrType.objectclass);
							// The labelled block lets a missing entry break straight to the
							// default icon without running the value loop.
							e: {
								try
								{
									Entry classesEntry = ds.readEntry(entry.getDN(), sel, null);
									if (classesEntry == null)
									{	
										break e;
									}
									Attribute a = classesEntry.getAttribute(DSAttrType.objectclass);
									String caString = ObjectClasses.getAlias("2.5.6.22");
									for (AttributeValue v : a)
									{
										if (v.toString().equalsIgnoreCase(caString))
										{
											return Icon.get("dit-icons/cert_auth.png");
										}
									}								
								}
								catch (DSAPIException ex)
								{
								}
							}
							return Icon.get("common/greencircle.png");
						}
					});
					// Only caCertificate and userCertificate values are offered for selection.
					List<com.briritix.dsapi.AttributeType> panels = new ArrayList<com.briritix.dsapi.AttributeType>();
					panels.add(DSAttrType.caCertificate);
					panels.add(DSAttrType.userCertificate);
					AttributeSelectorDialog d = new AttributeSelectorDialog(getShell(), "Select a trusted CA certificate", contentprovider, panels, new AttributeSelectorBrowser.AttributeDisplayInterface()
					{
						@Override
						public void viewAttribute(AttributeValue attrValue)
						{
							SSLCertificate cert = getCertificateFromAttrVal(attrValue);
							if (cert == null)
							{
								return;
							}
							new ShowCertificateDialog(getShell(), cert).open();
						}
						@Override
						public String getString(AttributeValue value) {
							SSLCertificate cert = getCertificateFromAttrVal(value);
							if (cert != null)
							{
								return cert.getSubjectDN();
							}
							else
							{
								return "< Invalid Certificate >";
							}
						}
						@Override
						public Image getImage(AttributeValue value) { return certificateIcon; }

						// The dialog accepts a value only if it parses and the certificate reports
						// itself as a CA.
						@Override
						public boolean isCorrectAttrSelected(AttributeValue value)
						{
							SSLCertificate cert = getCertificateFromAttrVal(value);
							if (cert == null)
							{
								return false;
							}
							return cert.isCA();
						} 
					});
					if (d.open() == Window.CANCEL)
					{
						return;
					}
					// The selection is parsed again after OK, and a value that fails to parse ends
					// the action silently.
					SSLCertificate selectedCert = getCertificateFromAttrVal(d.getCurrentSelection());
					if (selectedCert == null)
					{
						return;
					}
					// The picked certificate is written as DER under a unique name in the
					// temporary directory, so it becomes an ordinary removable file row that
					// getFileList reports. mkdir creates only the last directory level.
					File tmpDir = new File(Briritix.getTmpDir());
					if (!tmpDir.exists())
					{
						if (!tmpDir.mkdir())
						{
							String error = "Error while creating the directory " + tmpDir + " for installing certificates";
							MessageDialog.openError(getShell(),"Certificate Install Error", error);
							return;
						}
					}
					String newFilename = X509Utils.generateUniqueFileNameForCert(selectedCert, tmpDir.getAbsolutePath());
					String error = null;
					try
					{
						BriritixUtil.writeToFile(newFilename, selectedCert.getDERBytes());
					}
					catch (IOException ex)
	                { 
						error = "Error while writing certificate to the Briritix temporary directory " + ex.getMessage();
	                }
					catch (CryptoException ex)
	                {
						error = "Error while decoding certificate " + ex.getMessage();
	                }
	                if(error != null)
	                {
	                    MessageDialog.openError(getShell(),"Certificate Install Error", error);
	                    return;
	                } 
	                // The row reloads the certificate from the file just written. If an equal
	                // certificate is already listed, the new file is deleted rather than left
	                // behind.
	                DisplayableItem di = new DisplayableItem(newFilename);
	                if (!browser.contains(di))
	                {
	                	browser.addItem(di);
	                	somethingChanged();
	                }
	                else
	                {
	                    new File(newFilename).delete();
	                }
	            }
	        });
		
	}
	
	/**
	 * Returns null when the value's BER bytes do not parse as a certificate, and callers treat
	 * null as an invalid value.
	 */
	private SSLCertificate getCertificateFromAttrVal(AttributeValue attrValue)
	{
		byte[] berValue = attrValue.getBer();
		try {
			return new SSLCertificate(berValue);
		} catch (CryptoException e) {
			return null;
		}
	}
	
	/**
	 * Clears every row, including files added by the user, then adds fixed certificates followed
	 * by files, skipping duplicates. For example, with fixed [X] and files [a.crt, b.crt] where
	 * both files hold Y, the list becomes X and a.crt. The listener is not notified.
	 */
	public void refreshCerts(List<SSLCertificate> fixedCerts, List<String> variableCerts)
	{
		browser.clearAll();
		if (fixedCerts != null)
		{
			for (SSLCertificate certificate : fixedCerts)
			{
				DisplayableItem di = new DisplayableItem(certificate);
				if (!browser.contains(di))
				{
					browser.addItem(di);
				}
			}
		}
		if (variableCerts != null)
		{
			for (String file : variableCerts)
			{
				DisplayableItem di = new DisplayableItem(file);
				if (!browser.contains(di))
				{
					browser.addItem(di);
				}
			}
		}
	}
	
	/**
	 * Buttons are updated before the listener runs, so a listener that reads the widget state sees
	 * it current.
	 */
	private void somethingChanged()
	{
		enableDisableButtons();
		if (listener != null)
		{
			listener.updateOccurred();
		}
	}
	/**
	 * Does nothing once the list widget is gone. View needs a parsed certificate, while Remove
	 * needs a file-backed row.
	 */
	private void enableDisableButtons()
	{
		if (!SWTUtil.isWidgetThere(browser))
		{
			return;
		}
		DisplayableItem selectedItem = browser.getSelected();
		viewButton.setEnabled(selectedItem != null && selectedItem.cert != null);
		removeButton.setEnabled(selectedItem != null && selectedItem.filename != null);
	}
	/**
	 * On the first call lastPath is set to the working directory, but it is applied to the dialog
	 * only after some earlier call stored a file name. Cancelling returns null and leaves the
	 * remembered values as they were.
	 */
	private String loadFileDialog()
	{
		if (lastPath == null)
		{
			lastPath = Briritix.getUserWorkingDir();	
		}
		if (lastFilterIndex == -1)
		{
			lastFilterIndex = 0;
		}
		FileDialog dialog = new FileDialog(getShell(),SWT.OPEN);
		dialog.setText("Select a certificate in DER format to add to the list");
		if (lastLoadFileName != null)
		{
			dialog.setFilterPath(lastPath);
			dialog.setFileName(lastLoadFileName);
		}
		String[] filterExts = {"*.crt", "*.der", "*.pem", "*.*" };
		dialog.setFilterExtensions(filterExts);
		if (lastFilterIndex != -1)
		{
			dialog.setFilterIndex(lastFilterIndex);
		}
		String newFileName = dialog.open();
		if (newFileName != null)
		{
			lastPath = dialog.getFilterPath();
			lastLoadFileName = dialog.getFileName();
			lastFilterIndex = dialog.getFilterIndex();	
		}
		return newFileName;
	}
	
	/**
	 * Parsing the chosen file up front turns a bad file into an error dialog instead of an error
	 * row. A certificate already in the list is ignored without notice.
	 */
	private void addButtonSelected()
	{
		String filename = loadFileDialog();
		if (filename == null)
		{
			return;
		}
		try
		{
			new SSLCertificate(filename); // Discarded.  Just checking
			DisplayableItem di = new DisplayableItem(filename);
			if (!browser.contains(di))
			{
				browser.addItem(di);
				somethingChanged();	
			}
		}
		catch (CryptoException ex)
		{
			MessageDialog.openError(getShell(), "Add Certificate Error", "File " + filename + " does not contain a valid certificate" + ex.getMessage());
		}
	}
	/**
	 * Remove is enabled only for file-backed rows, so fixed rows are not removed from the
	 * interface. The listener is notified even when nothing was selected.
	 */
	private void removeSelectedCert()
	{
		if (!SWTUtil.isWidgetThere(browser))
		{
			return;
		}
		DisplayableItem selectedItem = browser.getSelected();
		if (selectedItem != null)
		{
			browser.removeItem(selectedItem);
		}
		somethingChanged();
	}
	
	/**
	 * Error rows have no certificate, so nothing is shown for them.
	 */
	private void displaySelectedCert()
	{
		if (!SWTUtil.isWidgetThere(browser))
		{
			return;
		}
		DisplayableItem item = browser.getSelected();
		SSLCertificate selectedCert = item.cert;
		if (selectedCert == null)
		{
			return;
		}
		String titleString = selectedCert.getSubjectDN();
		new ShowCertificateDialog(getShell(), selectedCert, titleString).open();
	}
	
	/**
	 * Returns file paths in list order, including files that failed to load, and returns an empty
	 * list when the list is empty.
	 */
	public List<String> getFileList()
	{
		List<String> out = new ArrayList<String>();
		int total = browser.getItemCount();
		if (total == 0)
		{
			return out;
		}
		for (int x = 0 ; x < total ; x++)
		{
			DisplayableItem cur = browser.getItem(x);
			if (cur.filename != null)
			{
				out.add(cur.filename);
			}
		}
		return out;
	}
	
	public void setListener(IChangeListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Replaces the fixed rows and keeps the file rows. Fixed rows are collected first and removed
	 * afterwards, so removal cannot shift the indices being scanned. For example, [fixed A, file
	 * b.crt] with new [B] ends as b.crt and B, with one notification. The finally block notifies
	 * even if an exception follows a change.
	 */
	public void setFixedCertificates(List<SSLCertificate> fixedCerts)
	{
		boolean somethingChanged = false;
		try
		{
			int total = browser.getItemCount();
			if (total != 0)
			{
				List<DisplayableItem> todelete = new ArrayList<DisplayableItem>();
				for (int x = 0 ; x < total ; x++)
				{
					DisplayableItem item = browser.getItem(x);
					if (item.filename == null)
					{
						todelete.add(item);
					}
				}
				if (todelete.size() != 0)
				{
					somethingChanged = true;
					for (DisplayableItem item : todelete)
					{
						browser.removeItem(item);
					}
				}
			}
			if (fixedCerts != null && fixedCerts.size() != 0)
			{
				somethingChanged = true;
				for (SSLCertificate cert : fixedCerts)
				{
					DisplayableItem d = new DisplayableItem(cert);
					if (!browser.contains(d))
					{
						browser.addItem(d);
					}
				}
			}
		}
		finally
		{
			if (somethingChanged == true)
			{
				somethingChanged();
			}
		}
	}
	/**
	 * Read-only disables everything. Otherwise Add, Pick and the list are re-enabled, and
	 * enableDisableButtons sets View and Remove from the current selection.
	 */
	public void enableDisableEditOptions(boolean readOnly)
	{
		if (readOnly)
		{
			addButton.setEnabled(false);
			pickButton.setEnabled(false);
			removeButton.setEnabled(false);
			viewButton.setEnabled(false);
			browser.setEnabled(false);
		}
		else
		{
			addButton.setEnabled(true);
			pickButton.setEnabled(true);
			browser.setEnabled(true);
			enableDisableButtons();	
		}
	}
}
