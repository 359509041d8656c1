/* Stand-in for the maker's library com.briritix.dsapi.x509 (see README). */
package com.briritix.dsapi.x509;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CsrGenerator;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.HexFormat;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

/**
 * An identity waiting for its certificate: a private key and the certificate
 * signing request for it. On disk it is two PEM files in one directory,
 * <code>&lt;name&gt;.p10</code> (the request) and <code>&lt;name&gt;.key</code>
 * (the key, encrypted with a passphrase), where the name is made from the
 * subject's first RDN value and the hash of the public key; the certificate
 * the CA returns is looked for as <code>&lt;name&gt;.crt</code>.
 */
public class PendingIdentity {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final PKCS10CertificationRequest request;
	private final PrivateKey key;
	private final String name;

	/** A new pending identity for the key and request just made. */
	public PendingIdentity(CsrGenerator generator) {
		request = generator.getRequest();
		key = generator.getKey();
		name = nameOf(request);
	}

	/**
	 * Loads a pending identity from its request file and the key file beside it.
	 *
	 * @param filename the <code>.p10</code> file
	 * @throws CryptoException if the files cannot be read, or the passphrase does not decrypt the key
	 */
	public PendingIdentity(String filename, String passphrase) throws CryptoException {
		File p10 = new File(filename);
		File keyFile = new File(p10.getParentFile(), p10.getName().replaceFirst("\\.p10$", "") + ".key");
		try (Reader r1 = new FileReader(p10); PEMParser csr = new PEMParser(r1);
				Reader r2 = new FileReader(keyFile); PEMParser pem = new PEMParser(r2)) {
			Object req = csr.readObject(), enc = pem.readObject();
			if (!(req instanceof PKCS10CertificationRequest) || !(enc instanceof PKCS8EncryptedPrivateKeyInfo) || passphrase == null)
				throw new CryptoException("No request, encrypted key or passphrase for " + filename);
			request = (PKCS10CertificationRequest) req;
			PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) enc)
					.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(passphrase.toCharArray()));
			key = new JcaPEMKeyConverter().getPrivateKey(info);
		} catch (IOException | OperatorCreationException | PKCSException e) {
			throw new CryptoException("Unable to load pending identity " + filename + ": " + e);
		}
		name = nameOf(request);
	}

	private static String nameOf(PKCS10CertificationRequest request) {
		try {
			String first = request.getSubject().getRDNs().length == 0 ? "identity"
					: request.getSubject().getRDNs()[request.getSubject().getRDNs().length - 1].getFirst().getValue().toString();
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(request.getSubjectPublicKeyInfo().getEncoded());
			return first.replaceAll("[^A-Za-z0-9]+", "_") + "_" + HexFormat.of().formatHex(hash, 0, 4);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the key, encrypted with the passphrase, and the request, into a directory.
	 *
	 * @param writeRequest true to write the request as well as the key; false to
	 *        rewrite the key only (as when the passphrase changes)
	 */
	public void saveToDisk(String directory, String passphrase, boolean writeRequest) throws IOException {
		try (Writer w = new FileWriter(new File(directory, name + ".key")); JcaPEMWriter pem = new JcaPEMWriter(w)) {
			pem.writeObject(new JcaPKCS8Generator(key, new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC)
					.setProvider(BC).setPassword(passphrase.toCharArray()).build()));
		} catch (OperatorCreationException e) {
			throw new IOException("Unable to encrypt the key: " + e, e);
		}
		if (writeRequest) {
			try (Writer w = new FileWriter(new File(directory, name + ".p10")); JcaPEMWriter pem = new JcaPEMWriter(w)) {
				pem.writeObject(request);
			}
		}
	}

	/** @return the name of the file the certificate for this identity is looked for in */
	public String getCertFilename() {
		return name + ".crt";
	}

	/** @return the name of the PKCS#12 file this identity is written to once it has its certificate */
	public String getPKCS12Filename() {
		return name + ".p12";
	}

	public PrivateKey getKey() {
		return key;
	}

	public PKCS10CertificationRequest getCertificateRequest() {
		return request;
	}
}
