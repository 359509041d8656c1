/* Stand-in for the maker's library com.briritix.x509gui.dialogs (see README). */
package com.briritix.x509gui.dialogs;

import com.briritix.crypto.CertWithKeyObject;

import org.eclipse.swt.widgets.Shell;

/** Shows the certificate of an identity. */
public class ShowCertWithKeyObjectDialog extends ShowCertificateDialog {

	public ShowCertWithKeyObjectDialog(Shell parent, CertWithKeyObject identity) {
		super(parent, identity.getCertificate(), "Identity");
	}
}
