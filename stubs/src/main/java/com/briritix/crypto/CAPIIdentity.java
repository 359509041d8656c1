/* Stand-in for the maker's library com.briritix.crypto (see README). */
package com.briritix.crypto;

import com.briritix.crypto.x509.SSLCertificate;

/**
 * An identity held in the Windows certificate store (CAPI). That store is
 * absent here, so no such identity is ever made.
 */
public class CAPIIdentity implements CertWithKeyObject {

	private CAPIIdentity() {
	}

	public SSLCertificate getCertificate() {
		throw new UnsupportedOperationException("The Windows certificate store (CAPI) is not available on this system");
	}
}
