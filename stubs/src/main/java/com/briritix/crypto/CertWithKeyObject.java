/* Stand-in for the maker's library com.briritix.crypto (see README). */
package com.briritix.crypto;

import com.briritix.crypto.x509.SSLCertificate;

/** An identity: a certificate together with access to its private key. */
public interface CertWithKeyObject {

	/** @return the identity's own certificate */
	SSLCertificate getCertificate();
}
