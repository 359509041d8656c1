/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Makes a new key pair (RSA, 2048 bits) and a PKCS#10 certificate signing
 * request for it, signed with the new key, through BouncyCastle.
 */
public class CsrGenerator {

	private final PrivateKey key;
	private final PKCS10CertificationRequest request;

	/** @param subjectDN the subject of the request, an LDAP string DN */
	public CsrGenerator(String subjectDN) {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair pair = kpg.generateKeyPair();
			key = pair.getPrivate();
			request = new JcaPKCS10CertificationRequestBuilder(new X500Principal(subjectDN), pair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(key));
		} catch (GeneralSecurityException | OperatorCreationException e) {
			throw new IllegalStateException("Unable to make a key and request: " + e, e);
		}
	}

	/** @return the new private key (for the pending identity that holds it) */
	public PrivateKey getKey() {
		return key;
	}

	/** @return the signed request (for the pending identity that holds it) */
	public PKCS10CertificationRequest getRequest() {
		return request;
	}

	/**
	 * @return true if the file holds a certificate (PEM or DER) for the public
	 *         key of the request; false if it does not, or cannot be read
	 */
	public static boolean FileContainsMatchingCert(String filename, PKCS10CertificationRequest request) {
		try (InputStream in = new FileInputStream(filename)) {
			byte[] publicKey = request.getSubjectPublicKeyInfo().getEncoded();
			for (Certificate c: CertificateFactory.getInstance("X.509").generateCertificates(in)) {
				if (Arrays.equals(c.getPublicKey().getEncoded(), publicKey))
					return true;
			}
		} catch (IOException | GeneralSecurityException e) {
			// not there, or not certificates
		}
		return false;
	}
}
