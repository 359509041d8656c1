/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.SWTUtil;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** Shows a cross-certificate pair, read-only: each of its certificates by subject and issuer. */
public class CertificatePairBrowser extends Composite {

	public CertificatePairBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
	}

	/** Shows the pair in place of what was shown. */
	public void setCertificatePair(CertificatePair pair) {
		SWTUtil.removeAllChildren(this);
		BriritixCertificateBrowser.row(this, "Issued to this CA", describe(pair.getIssuedToThisCA()), null);
		BriritixCertificateBrowser.row(this, "Issued by this CA", describe(pair.getIssuedByThisCA()), null);
		layout(true, true);
	}

	/** @return the certificate's subject and issuer, or "none" */
	static String describe(SSLCertificate c) {
		return c == null ? "none" : c.getSubjectDN() + ", issued by " + c.getIssuerDN();
	}
}
