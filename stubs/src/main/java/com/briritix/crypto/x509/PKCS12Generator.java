/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Writes an identity (a private key and its certificate chain) to a PKCS#12 file, through java.security. */
public class PKCS12Generator {

	private final String filename;

	public PKCS12Generator(String filename) {
		this.filename = filename;
	}

	/** Writes the key with its certificate and, if not null, the certificate's issuer. */
	public void generatePKCS12(PrivateKey key, SSLCertificate cert, SSLCertificate issuer, String passwd) throws CryptoException {
		generatePKCS12(key, cert, issuer == null ? new ArrayList<SSLCertificate>() : Arrays.asList(issuer), passwd);
	}

	/**
	 * Writes the key with its certificate and the issuers above it, nearest first.
	 *
	 * @throws CryptoException if the file cannot be written
	 */
	public void generatePKCS12(PrivateKey key, SSLCertificate cert, List<SSLCertificate> issuerChain, String passwd) throws CryptoException {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(cert.getCertificate());
		for (SSLCertificate c: issuerChain)
			chain.add(c.getCertificate());
		char[] pass = passwd.toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("identity", key, pass, chain.toArray(new X509Certificate[0]));
			try (OutputStream out = new FileOutputStream(filename)) {
				ks.store(out, pass);
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new CryptoException("Unable to write PKCS#12 file " + filename + ": " + e);
		}
	}
}
