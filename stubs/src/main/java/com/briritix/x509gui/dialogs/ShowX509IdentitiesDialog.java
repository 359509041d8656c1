/* Stand-in for the maker's library com.briritix.x509gui.dialogs (see README). */
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.swt.IPasswordProvider;
import com.briritix.swt.widgets.ListBrowser;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Lists the PKCS#12 files of a directory with the subject of each that opens with the provider's password. */
public class ShowX509IdentitiesDialog extends Dialog {

	private final File directory;
	private final IPasswordProvider provider;

	/** @param options how the maker's dialog arranges its lists; the stand-in shows one list of the PKCS#12 files */
	public ShowX509IdentitiesDialog(Shell parent, String directory, IPasswordProvider provider, boolean... options) {
		super(parent);
		this.directory = new File(directory);
		this.provider = provider;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("PKCS#12 Identities");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		ListBrowser<File> list = new ListBrowser<File>(area, SWT.NONE, new int[] { 40, 60 }, new String[] { "File", "Subject" });
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = convertWidthInCharsToPixels(90);
		gd.heightHint = convertHeightInCharsToPixels(12);
		list.setLayoutData(gd);
		list.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<File>() {
			public Image getImage(File f, int col) {
				return null;
			}

			public String getText(File f, int col) {
				if (col == 0)
					return f.getName();
				try {
					return new PKCS12Reader(f.getPath(), provider.getPassword(null)).getCertificate().getSubjectDN();
				} catch (Exception e) {
					return "<Cannot Decrypt>";
				}
			}
		});
		File[] files = directory.listFiles((d, name) -> name.endsWith(".p12"));
		for (File f: files == null ? new File[0] : files)
			list.addItem(f);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
