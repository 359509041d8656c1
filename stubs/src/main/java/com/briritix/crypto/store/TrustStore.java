/* Stand-in for the maker's library com.briritix.crypto.store (see README). */
package com.briritix.crypto.store;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * A directory of trusted certificates, one PEM file each, named by the SHA-1
 * hash of the certificate's encoding: <code>&lt;sha1-hex&gt;.pem</code>.
 */
public class TrustStore {

	private final File dir;

	/** @throws IOException if the directory is not there and cannot be made */
	public TrustStore(String directory) throws IOException {
		dir = new File(directory);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Unable to make trust store directory " + directory);
	}

	/**
	 * Adds a certificate, unless it is there already.
	 *
	 * @return its SHA-1 hash, in hex, by which {@link #getCertificate(String)} finds it
	 */
	public String addCertificate(SSLCertificate cert) throws IOException {
		try {
			byte[] der = cert.getDERBytes();
			String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(der));
			String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
					+ "\n-----END CERTIFICATE-----\n";
			Files.writeString(new File(dir, sha1 + ".pem").toPath(), pem);
			return sha1;
		} catch (CryptoException | NoSuchAlgorithmException e) {
			throw new IOException("Unable to add certificate " + cert + ": " + e, e);
		}
	}

	/**
	 * @param sha1 the hash {@link #addCertificate(SSLCertificate)} gave
	 * @return the certificate, or null if the store does not hold it
	 * @throws IOException if its file is there but is not a certificate
	 */
	public SSLCertificate getCertificate(String sha1) throws IOException {
		File f = new File(dir, sha1 + ".pem");
		if (!f.isFile())
			return null;
		try {
			return new SSLCertificate(f.getPath());
		} catch (CryptoException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
