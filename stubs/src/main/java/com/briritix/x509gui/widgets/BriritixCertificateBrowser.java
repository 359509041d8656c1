/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.CheckerType;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.TextFieldChecker;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the fields of a certificate, read-only, one to a row. A field that one of the checkers given finds
 * wrong is coloured as a warning and followed by a row saying what is wrong.
 */
public class BriritixCertificateBrowser extends Composite {

	private final Map<CheckerType, TextFieldChecker> checkers;
	private final boolean showDetails;
	private final boolean showAltNames;

	/**
	 * @param checkers the checkers of the fields, or null for none
	 * @param showDetails true to show the serial number and validity as well as the names
	 * @param showAltNames true to show the subject alternative names
	 */
	public BriritixCertificateBrowser(Composite parent, int style, Map<CheckerType, TextFieldChecker> checkers,
			boolean showDetails, boolean showAltNames) {
		super(parent, style);
		this.checkers = checkers;
		this.showDetails = showDetails;
		this.showAltNames = showAltNames;
		setLayout(new GridLayout(2, false));
	}

	/** A browser of the names, serial number and validity, without checkers. */
	public BriritixCertificateBrowser(Composite parent, int style) {
		this(parent, style, null, true, false);
	}

	/** Shows the certificate's fields in place of what was shown; nothing for null. */
	public void setCertificate(SSLCertificate cert) {
		SWTUtil.removeAllChildren(this);
		if (cert == null)
			return;
		X509Certificate c = cert.getCertificate();
		row(this, "Subject", cert.getSubjectDN(), check(CheckerType.SUBJECTDN, cert.getSubjectDN()));
		row(this, "Issuer", cert.getIssuerDN(), check(CheckerType.ISSUERDN, cert.getIssuerDN()));
		if (showDetails) {
			row(this, "Serial number", c.getSerialNumber().toString(16), null);
			row(this, "Valid from", String.valueOf(c.getNotBefore()), null);
			row(this, "Valid to", String.valueOf(c.getNotAfter()), null);
		}
		if (showAltNames)
			altNames(c);
		layout(true, true);
	}

	private void altNames(X509Certificate c) {
		Collection<List<?>> names;
		try {
			names = c.getSubjectAlternativeNames();
		} catch (CertificateParsingException e) {
			row(this, "Alternative names", "unreadable: " + e.getMessage(), null);
			return;
		}
		for (List<?> n: names == null ? List.<List<?>>of() : names) {
			CheckerType type = switch ((Integer) n.get(0)) {
			case 1 -> CheckerType.EMAIL;
			case 4 -> CheckerType.DN;
			case 6 -> CheckerType.URI;
			default -> null;
			};
			if (type != null)
				row(this, type.getType(), (String) n.get(1), check(type, (String) n.get(1)));
		}
	}

	private String check(CheckerType type, String value) {
		TextFieldChecker checker = checkers == null ? null : checkers.get(type);
		return checker == null ? null : checker.check(value, value);
	}

	/** Adds a row of a field's name and value, and one of the warning about it if there is one. */
	static void row(Composite parent, String name, String value, String warning) {
		new Label(parent, SWT.NONE).setText(name + ":");
		Text text = new Text(parent, SWT.READ_ONLY | SWT.BORDER);
		text.setText(value);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (warning != null) {
			SWTUtil.showErrorColors(text, false, true, null, null, warning);
			Label l = new Label(parent, SWT.WRAP);
			l.setText("Warning: " + warning);
			l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		}
	}
}
