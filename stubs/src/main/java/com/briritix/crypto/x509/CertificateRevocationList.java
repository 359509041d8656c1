/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/** An X.509 certificate revocation list, read from PEM or DER through java.security. */
public class CertificateRevocationList {

	private final X509CRL crl;

	/** Reads the CRL in a PEM or DER file. */
	public CertificateRevocationList(String filename) throws CryptoException {
		this(Pem.readFile(filename));
	}

	/** Reads a CRL from its DER encoding. */
	public CertificateRevocationList(byte[] encoded) throws CryptoException {
		try {
			crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
		} catch (CRLException | CertificateException | RuntimeException e) {
			throw new CryptoException("Not an X.509 CRL: " + e.getMessage());
		}
		if (crl == null)
			throw new CryptoException("Not an X.509 CRL");
	}

	public X509CRL getCRL() {
		return crl;
	}

	public byte[] getDERBytes() throws CryptoException {
		try {
			return crl.getEncoded();
		} catch (CRLException e) {
			throw new CryptoException("Unable to encode the CRL: " + e.getMessage());
		}
	}

	/** @return the CRL in PEM form */
	public String getPem() throws CryptoException {
		return Pem.write("X509 CRL", getDERBytes());
	}
}
