/* Stand-in for the maker's library com.briritix.crypto (see README). */
package com.briritix.crypto;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;

/**
 * An identity read from a PKCS#12 file through java.security: the first
 * private key in it, which must open with the passphrase, and its chain.
 */
public class PKCS12Reader implements CertWithKeyObject {

	private final String filename;
	private final SSLCertificate[] chain;

	/**
	 * @throws IOException if the file cannot be read or the passphrase does not open it
	 * @throws KeyStoreException if it holds no private key that the passphrase opens
	 */
	public PKCS12Reader(String filename, String passphrase) throws IOException, KeyStoreException, CertificateException {
		this.filename = filename;
		char[] pass = passphrase == null ? new char[0] : passphrase.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(filename)) {
			ks.load(in, pass);
		} catch (NoSuchAlgorithmException e) {
			throw new KeyStoreException(e);
		}
		Certificate[] certs = null;
		for (String alias: Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias) && certs == null) {
				try {
					ks.getKey(alias, pass);
				} catch (GeneralSecurityException e) {
					throw new KeyStoreException("The key in " + filename + " does not open with this passphrase", e);
				}
				certs = ks.getCertificateChain(alias);
			}
		}
		if (certs == null || certs.length == 0)
			throw new KeyStoreException("No private key with a certificate in " + filename);
		chain = new SSLCertificate[certs.length];
		try {
			for (int i = 0; i < certs.length; i++)
				chain[i] = new SSLCertificate(certs[i].getEncoded());
		} catch (CryptoException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	public String getFilename() {
		return filename;
	}

	/** @return the identity's own certificate, first in its chain */
	public SSLCertificate getFirstCertificate() {
		return chain[0];
	}

	public SSLCertificate getCertificate() {
		return chain[0];
	}

	/** @return the top of the chain if it is a self-signed CA certificate, else null */
	public SSLCertificate getTrustAnchor() {
		SSLCertificate top = chain[chain.length - 1];
		if (chain.length > 1 && top.isCA() && top.verifyCert(top.getCertificate().getPublicKey()))
			return top;
		return null;
	}
}
