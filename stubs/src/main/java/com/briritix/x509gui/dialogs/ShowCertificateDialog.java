/* Stand-in for the maker's library com.briritix.x509gui.dialogs (see README). */
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.x509.SSLCertificate;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Shows the main fields of a certificate, read-only, under the title given. */
public class ShowCertificateDialog extends Dialog {

	private final SSLCertificate cert;
	private final String title;

	public ShowCertificateDialog(Shell parent, SSLCertificate cert, String title) {
		super(parent);
		this.cert = cert;
		this.title = title;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/** Shows the certificate under a title naming its subject. */
	public ShowCertificateDialog(Shell parent, SSLCertificate cert) {
		this(parent, cert, "Certificate " + cert.getSubjectDN());
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		X509Certificate c = cert.getCertificate();
		String sha1;
		try {
			sha1 = HexFormat.ofDelimiter(":").formatHex(MessageDigest.getInstance("SHA-1").digest(c.getEncoded()));
		} catch (Exception e) {
			sha1 = e.toString();
		}
		Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setText("Subject: " + cert.getSubjectDN() + "\nIssuer: " + cert.getIssuerDN()
				+ "\nSerial number: " + c.getSerialNumber().toString(16) + "\nValid from: " + c.getNotBefore()
				+ "\nValid to: " + c.getNotAfter() + "\nPublic key: " + c.getPublicKey().getAlgorithm()
				+ "\nSignature algorithm: " + c.getSigAlgName() + "\nCA: " + (cert.isCA() ? "yes" : "no")
				+ "\nSHA-1 fingerprint: " + sha1);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = convertWidthInCharsToPixels(80);
		text.setLayoutData(gd);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
