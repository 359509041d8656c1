/* Stand-in for the maker's library com.briritix.x509gui.dialogs (see README). */
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.x509gui.widgets.CertificateRequestBrowser;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/** Shows a certificate signing request, read-only, under the title given. */
public class ShowCertRequestDialog extends Dialog {

	private final String title;
	private final CertificateRequest request;

	public ShowCertRequestDialog(Shell parent, String title, CertificateRequest request) {
		super(parent);
		this.title = title;
		this.request = request;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		CertificateRequestBrowser browser = new CertificateRequestBrowser(area, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = convertWidthInCharsToPixels(80);
		gd.heightHint = convertHeightInCharsToPixels(12);
		browser.setLayoutData(gd);
		browser.setCertificateRequest(request);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
