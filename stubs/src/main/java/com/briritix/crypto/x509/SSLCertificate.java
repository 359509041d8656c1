/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate, read from PEM or DER through java.security. Its
 * subject and issuer are given as RFC 2253 strings, which
 * <code>com.briritix.dsapi.DN</code> parses.
 */
public class SSLCertificate {

	private final X509Certificate cert;
	private boolean signedPKCS7 = false;

	/** Reads the (first) certificate in a PEM or DER file, or the user certificate of a PKCS#7 SignedData in one. */
	public SSLCertificate(String filename) throws CryptoException {
		X509Certificate c;
		try {
			c = new SSLCertificate(read(filename)).cert;
		} catch (CryptoException notX509) {
			try {
				c = new PKCS7Content(filename).getUserCertificate().cert;
			} catch (CryptoException | IOException e) {
				throw notX509;
			}
			signedPKCS7 = true;
		}
		cert = c;
	}

	/** Reads a certificate from its DER (or PEM) encoding. */
	public SSLCertificate(byte[] encoded) throws CryptoException {
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		} catch (CertificateException | RuntimeException e) {
			throw new CryptoException("Not an X.509 certificate: " + e.getMessage());
		}
	}

	private static byte[] read(String filename) throws CryptoException {
		try {
			return Files.readAllBytes(Paths.get(filename));
		} catch (IOException e) {
			throw new CryptoException("Unable to read " + filename + ": " + e);
		}
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	/** @return the subject DN, RFC 2253 */
	public String getSubjectDN() {
		return cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
	}

	/** @return the issuer DN, RFC 2253 */
	public String getIssuerDN() {
		return cert.getIssuerX500Principal().getName(X500Principal.RFC2253);
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	/** @return true if the certificate's basic constraints make it a CA */
	public boolean isCA() {
		return cert.getBasicConstraints() >= 0;
	}

	public byte[] getDERBytes() throws CryptoException {
		try {
			return cert.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new CryptoException("Unable to encode certificate: " + e.getMessage());
		}
	}

	/** @return the certificate in PEM form */
	public String getPem() throws CryptoException {
		return Pem.write("CERTIFICATE", getDERBytes());
	}

	/** @return true if the certificate was taken out of a PKCS#7 SignedData file */
	public boolean isSignedPKCS7Certificate() {
		return signedPKCS7;
	}

	/** @return true if the certificate's signature verifies with the given (issuer's) key */
	public boolean verifyCert(PublicKey key) {
		try {
			cert.verify(key);
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** @return true if the certificate names itself as its issuer and its signature verifies with its own key */
	public boolean isSelfSigned() {
		return getSubjectDN().equals(getIssuerDN()) && verifyCert(cert.getPublicKey());
	}

	/** Fails if the certificate is not valid now. */
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		cert.checkValidity();
	}

	/** Certificates are equal when their encodings are. */
	@Override
	public boolean equals(Object o) {
		return o instanceof SSLCertificate && cert.equals(((SSLCertificate) o).cert);
	}

	@Override
	public int hashCode() {
		return cert.hashCode();
	}

	/** @return the subject DN */
	@Override
	public String toString() {
		return getSubjectDN();
	}
}
