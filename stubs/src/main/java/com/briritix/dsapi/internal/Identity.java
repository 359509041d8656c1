/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.internal;

import com.briritix.dsapi.OperationFailedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An X.509 identity to bind with: a PKCS#12 file, its passphrase, and the authorization identity to assume. */
public class Identity {

	private final String filename;
	private final String passphrase;
	private final String authzId;

	/**
	 * @throws IOException if the file cannot be read
	 * @throws OperationFailedException if it does not open as a PKCS#12 file with the passphrase
	 */
	public Identity(String filename, String passphrase, String authzId) throws IOException, OperationFailedException {
		try (InputStream in = new FileInputStream(filename)) {
			KeyStore.getInstance("PKCS12").load(in, passphrase == null ? null : passphrase.toCharArray());
		} catch (GeneralSecurityException | IOException e) {
			if (e instanceof java.io.FileNotFoundException)
				throw (IOException) e;
			throw new OperationFailedException(filename + " does not open as a PKCS#12 identity: " + e.getMessage(), e);
		}
		this.filename = filename;
		this.passphrase = passphrase;
		this.authzId = authzId;
	}

	public String getFilename() {
		return filename;
	}

	public String getPassphrase() {
		return passphrase;
	}

	public String getAuthzId() {
		return authzId;
	}

	/** @return the DER encoding of the identity's own certificate */
	public byte[] getUserCertificate() throws OperationFailedException {
		try (InputStream in = new FileInputStream(filename)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, passphrase == null ? null : passphrase.toCharArray());
			for (String alias: Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias))
					return ks.getCertificate(alias).getEncoded();
			}
			throw new OperationFailedException(filename + " holds no identity", null);
		} catch (GeneralSecurityException | IOException e) {
			throw new OperationFailedException("Cannot read " + filename + ": " + e.getMessage(), e);
		}
	}

	/** @return the DER encodings of the certificates the file holds besides the identity's own: its CA chain */
	public List<byte[]> getTrustedCertificates() {
		List<byte[]> certs = new ArrayList<byte[]>();
		try (InputStream in = new FileInputStream(filename)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, passphrase == null ? null : passphrase.toCharArray());
			for (String alias: Collections.list(ks.aliases())) {
				Certificate[] chain = ks.getCertificateChain(alias);
				for (int i = 1; chain != null && i < chain.length; i++)
					certs.add(chain[i].getEncoded());
				if (ks.isCertificateEntry(alias))
					certs.add(ks.getCertificate(alias).getEncoded());
			}
		} catch (GeneralSecurityException | IOException e) {
			return null;
		}
		return certs;
	}
}
