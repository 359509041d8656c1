/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * A cross-certificate pair of X.509: the certificate issued to this CA by
 * another (issuedToThisCA, the forward one) and the one this CA issued to the
 * other (issuedByThisCA, the reverse one), either of which may be absent;
 * read and written through BouncyCastle.
 */
public class CertificatePair {

	private final SSLCertificate issuedToThisCA;
	private final SSLCertificate issuedByThisCA;
	private final byte[] der;

	/** Reads the pair in a PEM or DER file. */
	public CertificatePair(String filename) throws CryptoException {
		this(Pem.readFile(filename));
	}

	/** Reads a pair from its DER encoding. */
	public CertificatePair(byte[] encoded) throws CryptoException {
		org.bouncycastle.asn1.x509.CertificatePair pair;
		try {
			pair = org.bouncycastle.asn1.x509.CertificatePair.getInstance(ASN1Primitive.fromByteArray(encoded));
		} catch (IOException | RuntimeException e) {
			throw new CryptoException("Not a certificate pair: " + e.getMessage());
		}
		issuedToThisCA = certificate(pair.getForward());
		issuedByThisCA = certificate(pair.getReverse());
		der = encoded.clone();
	}

	/** Makes a pair of the certificates given, either of which may be null. */
	public CertificatePair(SSLCertificate issuedToThisCA, SSLCertificate issuedByThisCA) {
		this.issuedToThisCA = issuedToThisCA;
		this.issuedByThisCA = issuedByThisCA;
		try {
			der = new org.bouncycastle.asn1.x509.CertificatePair(structure(issuedToThisCA), structure(issuedByThisCA))
					.getEncoded(ASN1Encoding.DER);
		} catch (IOException | CryptoException e) {
			throw new IllegalStateException("Cannot encode a certificate pair: " + e.getMessage(), e);
		}
	}

	private static SSLCertificate certificate(Certificate c) throws CryptoException {
		try {
			return c == null ? null : new SSLCertificate(c.getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new CryptoException("Bad certificate in a pair: " + e.getMessage());
		}
	}

	private static Certificate structure(SSLCertificate c) throws CryptoException {
		return c == null ? null : Certificate.getInstance(c.getDERBytes());
	}

	/** @return the certificate another CA issued to this one, or null */
	public SSLCertificate getIssuedToThisCA() {
		return issuedToThisCA;
	}

	/** @return the certificate this CA issued to another, or null */
	public SSLCertificate getIssuedByThisCA() {
		return issuedByThisCA;
	}

	public byte[] getDERBytes() {
		return der.clone();
	}

	/** @return the pair in PEM form */
	public String getPem() {
		return Pem.write("CERTIFICATE PAIR", der);
	}

	/** Pairs are equal when their encodings are. */
	@Override
	public boolean equals(Object o) {
		return o instanceof CertificatePair && Arrays.equals(der, ((CertificatePair) o).der);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(der);
	}
}
