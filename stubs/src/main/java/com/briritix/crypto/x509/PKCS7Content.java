/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.IOException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * A PKCS#7 (CMS) SignedData, such as an S/MIME certificate value of an entry,
 * read through BouncyCastle: the certificates it carries.
 */
public class PKCS7Content {

	private final CMSSignedData data;

	/** Reads the SignedData in a PEM or DER file. */
	public PKCS7Content(String filename) throws CryptoException, IOException {
		this(Pem.readFile(filename));
	}

	/** Reads a SignedData from its DER encoding. */
	public PKCS7Content(byte[] encoded) throws CryptoException {
		try {
			data = new CMSSignedData(encoded);
		} catch (CMSException | RuntimeException e) {
			throw new CryptoException("Not a PKCS#7 SignedData: " + e.getMessage());
		}
	}

	/**
	 * @return the user's certificate it carries: the first that is not a CA's, or else the first
	 * @throws CryptoException if it carries none
	 */
	public SSLCertificate getUserCertificate() throws CryptoException {
		SSLCertificate first = null;
		for (X509CertificateHolder h: data.getCertificates().getMatches(null)) {
			SSLCertificate c;
			try {
				c = new SSLCertificate(h.getEncoded());
			} catch (IOException e) {
				throw new CryptoException("Bad certificate in PKCS#7: " + e.getMessage());
			}
			if (!c.isCA())
				return c;
			if (first == null)
				first = c;
		}
		if (first == null)
			throw new CryptoException("The PKCS#7 SignedData carries no certificate");
		return first;
	}

	public byte[] getDERBytes() throws IOException {
		return data.getEncoded("DER");
	}

	/** @return the SignedData in PEM form */
	public String getPem() throws IOException {
		return Pem.write("PKCS7", getDERBytes());
	}
}
