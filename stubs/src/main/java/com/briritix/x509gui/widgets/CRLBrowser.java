/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.swt.SWTUtil;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;

import javax.security.auth.x500.X500Principal;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** Shows a certificate revocation list, read-only: its issuer, dates and the certificates it revokes. */
public class CRLBrowser extends Composite {

	private final boolean showEntries;

	/** @param showEntries true to list the certificates revoked */
	public CRLBrowser(Composite parent, int style, boolean showEntries) {
		super(parent, style);
		this.showEntries = showEntries;
		setLayout(new GridLayout(2, false));
	}

	/** Shows the CRL in place of what was shown. */
	public void setCertificateRevocationList(CertificateRevocationList list) {
		SWTUtil.removeAllChildren(this);
		X509CRL crl = list.getCRL();
		BriritixCertificateBrowser.row(this, "Issuer", crl.getIssuerX500Principal().getName(X500Principal.RFC2253), null);
		BriritixCertificateBrowser.row(this, "This update", String.valueOf(crl.getThisUpdate()), null);
		BriritixCertificateBrowser.row(this, "Next update", String.valueOf(crl.getNextUpdate()), null);
		if (showEntries) {
			StringBuilder revoked = new StringBuilder();
			for (X509CRLEntry e: crl.getRevokedCertificates() == null ? java.util.Set.<X509CRLEntry>of() : crl.getRevokedCertificates())
				revoked.append(revoked.length() == 0 ? "" : ", ").append(e.getSerialNumber().toString(16)).append(" (")
						.append(e.getRevocationDate()).append(')');
			BriritixCertificateBrowser.row(this, "Revoked serial numbers", revoked.length() == 0 ? "none" : revoked.toString(), null);
		}
		layout(true, true);
	}
}
