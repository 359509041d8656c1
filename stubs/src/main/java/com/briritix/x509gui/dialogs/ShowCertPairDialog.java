/* Stand-in for the maker's library com.briritix.x509gui.dialogs (see README). */
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.TextFieldChecker;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a cross-certificate pair, each certificate checked by its own field checkers, and if editable lets
 * the user load either certificate from a file or clear it. OK needs at least one certificate.
 */
public class ShowCertPairDialog extends Dialog {

	private final SSLCertificate[] certs = new SSLCertificate[2];
	private final Map<CheckerType, TextFieldChecker> issuedByCheckers;
	private final Map<CheckerType, TextFieldChecker> issuedToCheckers;
	private final String title;
	private final boolean editable;
	private final Composite[] areas = new Composite[2];

	/**
	 * @param issuedByCheckers the checkers of the certificate this CA issued
	 * @param issuedToCheckers the checkers of the certificate issued to this CA
	 * @param title the dialog's title, or null for "Certificate Pair"
	 * @param editable true to let the user change the certificates
	 */
	public ShowCertPairDialog(Shell parent, CertificatePair pair, Map<CheckerType, TextFieldChecker> issuedByCheckers,
			Map<CheckerType, TextFieldChecker> issuedToCheckers, String title, boolean editable) {
		super(parent);
		certs[0] = pair.getIssuedToThisCA();
		certs[1] = pair.getIssuedByThisCA();
		this.issuedByCheckers = issuedByCheckers;
		this.issuedToCheckers = issuedToCheckers;
		this.title = title == null ? "Certificate Pair" : title;
		this.editable = editable;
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
		String[] names = { "Issued to this CA", "Issued by this CA" };
		for (int i = 0; i < 2; i++) {
			final int which = i;
			Group g = new Group(area, SWT.NONE);
			g.setText(names[i]);
			g.setLayout(new GridLayout(2, false));
			g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			areas[i] = new Composite(g, SWT.NONE);
			areas[i].setLayout(new GridLayout());
			areas[i].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			Button load = new Button(g, SWT.PUSH);
			load.setText("Load...");
			load.setEnabled(editable);
			load.addListener(SWT.Selection, e -> load(which));
			Button clear = new Button(g, SWT.PUSH);
			clear.setText("Clear");
			clear.setEnabled(editable);
			clear.addListener(SWT.Selection, e -> show(which, null));
			show(i, certs[i]);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		enableOK();
	}

	private void load(int which) {
		String file = SWTUtil.showFileDialog("Load Certificate", "certificate.crt", null, new String[] { "crt", "pem" },
				getShell(), false);
		if (file == null)
			return;
		try {
			show(which, new SSLCertificate(file));
		} catch (CryptoException e) {
			MessageDialog.openError(getShell(), "Invalid Certificate", file + " holds no certificate: " + e.getMessage());
		}
	}

	private void show(int which, SSLCertificate cert) {
		certs[which] = cert;
		for (Control c: areas[which].getChildren())
			c.dispose();
		if (cert == null) {
			new Label(areas[which], SWT.NONE).setText("< None >");
		} else {
			BriritixCertificateBrowser b = new BriritixCertificateBrowser(areas[which], SWT.NONE,
					which == 0 ? issuedToCheckers : issuedByCheckers, true, true);
			b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			b.setCertificate(cert);
		}
		areas[which].getParent().layout(true, true);
		enableOK();
	}

	private void enableOK() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null)
			ok.setEnabled(certs[0] != null || certs[1] != null);
	}

	/** @return the pair as the user left it */
	public CertificatePair getModifiedPair() {
		return new CertificatePair(certs[0], certs[1]);
	}
}
