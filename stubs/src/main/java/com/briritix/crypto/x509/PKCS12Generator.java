/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Writes an identity (a private key and its certificate chain) to a PKCS#12 file, through java.security. */
public class PKCS12Generator {

	private final String filename;

	public PKCS12Generator(String filename) {
		this.filename = filename;
	}

	/**
	 * Writes the file again under a new passphrase.
	 * @throws KeyException if the old passphrase does not open it
	 */
	public void changePassphrase(String oldPassphrase, String newPassphrase) throws KeyException, CryptoException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(filename)) {
				ks.load(in, oldPassphrase.toCharArray());
			}
			KeyStore out = KeyStore.getInstance("PKCS12");
			out.load(null, null);
			for (String alias: Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias))
					out.setKeyEntry(alias, ks.getKey(alias, oldPassphrase.toCharArray()), newPassphrase.toCharArray(),
							ks.getCertificateChain(alias));
				else
					out.setCertificateEntry(alias, ks.getCertificate(alias));
			}
			try (OutputStream os = new FileOutputStream(filename)) {
				out.store(os, newPassphrase.toCharArray());
			}
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException)
				throw new KeyException("The passphrase does not open " + filename, e);
			throw new CryptoException("Unable to rewrite PKCS#12 file " + filename + ": " + e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyException("The passphrase does not open " + filename, e);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Unable to rewrite PKCS#12 file " + filename + ": " + e);
		}
	}

	/** Writes the key with its certificate and, if not null, the certificate's issuer. */
	public void generatePKCS12(SSLKey key, SSLCertificate cert, SSLCertificate issuer, String passwd) throws CryptoException {
		generatePKCS12(key, cert, issuer == null ? new ArrayList<SSLCertificate>() : Arrays.asList(issuer), passwd);
	}

	/**
	 * Writes the key with its certificate and the issuers above it, nearest first.
	 *
	 * @throws CryptoException if the file cannot be written
	 */
	public void generatePKCS12(SSLKey key, SSLCertificate cert, List<SSLCertificate> issuerChain, String passwd) throws CryptoException {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(cert.getCertificate());
		for (SSLCertificate c: issuerChain)
			chain.add(c.getCertificate());
		char[] pass = passwd.toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("identity", key.getPrivateKey(), pass, chain.toArray(new X509Certificate[0]));
			try (OutputStream out = new FileOutputStream(filename)) {
				ks.store(out, pass);
			}
		} catch (GeneralSecurityException | IOException e) {
			throw new CryptoException("Unable to write PKCS#12 file " + filename + ": " + e);
		}
	}
}
