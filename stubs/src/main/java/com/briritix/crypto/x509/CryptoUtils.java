/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Key types, key sizes and curves offered for new keys, and small certificate helpers. */
public class CryptoUtils {

	/** The key algorithms a new identity may have. */
	public enum BRIRITIX_SUPPORTED_KEY_TYPES {
		RSA, DSA, ECDSA;

		/** @return the type of a key algorithm name (java.security's "EC" is ECDSA), or null if not supported */
		public static BRIRITIX_SUPPORTED_KEY_TYPES convertToSupportedKeyType(String algorithm) {
			if ("EC".equalsIgnoreCase(algorithm))
				return ECDSA;
			for (BRIRITIX_SUPPORTED_KEY_TYPES t: values()) {
				if (t.name().equalsIgnoreCase(algorithm))
					return t;
			}
			return null;
		}
	}

	/** The sizes, in bits, offered for RSA and DSA keys. */
	public enum KEYSIZE {
		KEYSIZE_1024(1024), KEYSIZE_2048(2048);

		private final int bits;

		KEYSIZE(int bits) {
			this.bits = bits;
		}

		public int getValue() {
			return bits;
		}
	}

	/** @return the named curves offered for ECDSA keys, the default first, each with its OID */
	public static Map<String, String> getEcCurves() {
		Map<String, String> curves = new LinkedHashMap<String, String>();
		curves.put("secp256r1", "1.2.840.10045.3.1.7");
		curves.put("secp384r1", "1.3.132.0.34");
		curves.put("secp521r1", "1.3.132.0.35");
		return curves;
	}

	/** @return true if the two keys are the same (their encodings are equal) */
	public static boolean comparePublicKey(PublicKey a, PublicKey b) {
		return a != null && b != null && Arrays.equals(a.getEncoded(), b.getEncoded());
	}

	/**
	 * @return the issuers of the certificate found among the CA certificates given, nearest first, up to a
	 *         self-signed one or as far as they go; empty if its issuer is not among them
	 */
	public static List<SSLCertificate> createChain(SSLCertificate cert, Collection<SSLCertificate> caCerts) {
		List<SSLCertificate> chain = new ArrayList<SSLCertificate>();
		SSLCertificate current = cert;
		while (current != null && !current.isSelfSigned()) {
			SSLCertificate issuer = null;
			for (SSLCertificate ca: caCerts) {
				if (ca.isCA() && !chain.contains(ca) && ca.getSubjectDN().equals(current.getIssuerDN())
						&& current.verifyCert(ca.getCertificate().getPublicKey()))
					issuer = ca;
			}
			if (issuer != null)
				chain.add(issuer);
			current = issuer;
		}
		return chain;
	}
}
