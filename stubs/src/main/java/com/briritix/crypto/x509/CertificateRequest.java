/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/** A PKCS#10 certificate signing request: BouncyCastle's, with its key, encodings and extensions as the library reads them. */
public class CertificateRequest extends PKCS10CertificationRequest {

	public CertificateRequest(PKCS10CertificationRequest request) {
		super(request.toASN1Structure());
	}

	/** @return the public key the request is for, or null if it cannot be read */
	public PublicKey getPublicKey() {
		try {
			return new JcaPKCS10CertificationRequest(this).getPublicKey();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** @return the DER encoding, or null if it cannot be encoded */
	public byte[] getDERBytes() {
		try {
			return getEncoded();
		} catch (IOException e) {
			return null;
		}
	}

	/** @return the request in PEM (base64) form */
	public String getPem() throws CryptoException {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(this);
		} catch (IOException e) {
			throw new CryptoException("Unable to write the request as PEM: " + e);
		}
		return sw.toString();
	}

	/** @return the extensions the request asks for, or null if it asks for none */
	public Extensions getExtensions() {
		return getRequestedExtensions() == null ? null : new Extensions(getRequestedExtensions());
	}
}
