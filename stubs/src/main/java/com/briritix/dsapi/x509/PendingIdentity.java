/* Stand-in for the maker's library com.briritix.dsapi.x509 (see README). */
package com.briritix.dsapi.x509;

import com.briritix.crypto.x509.CertificateRequest;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CsrGenerator;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HexFormat;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * An identity waiting for its certificate: a private key and the certificate
 * signing request for it. On disk it is files of one name in one directory,
 * <code>&lt;name&gt;.p10</code> (the request, DER) and <code>&lt;name&gt;.key</code>
 * (the key, PEM, encrypted with a passphrase), and where asked the passphrase
 * in <code>&lt;name&gt;.pphr</code>. The name is made from the subject's own
 * RDN value and the hash of the first key's public key; the certificate the CA
 * returns is looked for as <code>&lt;name&gt;.crt</code>.
 */
public class PendingIdentity {

	/** Whether the key of a pending identity read from disk was decrypted. */
	public enum PENDING_ID_TYPE {
		DECRYPTED, NON_DECRYPTED
	}

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private CertificateRequest request;
	private SSLKey key;
	private String name;
	private File dir;
	private final Date created;

	/** A new pending identity for the key and request just made. */
	public PendingIdentity(CsrGenerator generator) {
		request = new CertificateRequest(generator.getRequest());
		key = new SSLKey(generator.getKey());
		created = new Date();
		try {
			String first = request.getSubject().getRDNs().length == 0 ? "identity"
					: request.getSubject().getRDNs()[request.getSubject().getRDNs().length - 1].getFirst().getValue().toString();
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(request.getSubjectPublicKeyInfo().getEncoded());
			name = first.replaceAll("[^A-Za-z0-9]+", "_") + "_" + HexFormat.of().formatHex(hash, 0, 4);
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Loads a pending identity from its request file and the key file beside it.
	 *
	 * @param filename the <code>.p10</code> file
	 * @param passphrase the key's passphrase, or null to read the request alone; the identity is NON_DECRYPTED
	 *        without one, or with one that does not decrypt the key
	 * @throws CryptoException if the files cannot be read or parsed
	 */
	public PendingIdentity(String filename, String passphrase) throws CryptoException {
		File p10 = new File(filename).getAbsoluteFile();
		dir = p10.getParentFile();
		name = p10.getName().replaceFirst("\\.p10$", "");
		created = new Date(p10.lastModified());
		try {
			request = new CertificateRequest(new PKCS10CertificationRequest(Files.readAllBytes(p10.toPath())));
		} catch (IOException e) {
			throw new CryptoException("Unable to read the request " + filename + ": " + e);
		}
		if (passphrase == null)
			return;
		try (Reader r = new FileReader(new File(dir, getKeyFilename())); PEMParser pem = new PEMParser(r)) {
			Object enc = pem.readObject();
			if (!(enc instanceof PKCS8EncryptedPrivateKeyInfo))
				throw new CryptoException("No encrypted key for " + filename);
			PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) enc)
					.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(passphrase.toCharArray()));
			key = new SSLKey(new JcaPEMKeyConverter().getPrivateKey(info));
		} catch (PKCSException e) {
			// not this key's passphrase: the key stays encrypted
		} catch (IOException | OperatorCreationException e) {
			throw new CryptoException("Unable to decrypt the key of " + filename + ": " + e);
		}
	}

	/**
	 * Makes a new key pair, and a request for it of the same subject.
	 *
	 * @param algorithm RSA, DSA or ECDSA
	 * @param keySize the size in bits of an RSA or DSA key
	 * @param ecCurve the named curve of an ECDSA key
	 */
	public void generateKeys(String algorithm, int keySize, String ecCurve) throws CryptoException {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECDSA".equals(algorithm) ? "EC" : algorithm);
			if ("ECDSA".equals(algorithm))
				kpg.initialize(new ECGenParameterSpec(ecCurve));
			else
				kpg.initialize(keySize);
			KeyPair pair = kpg.generateKeyPair();
			key = new SSLKey(pair.getPrivate());
			sign(request.getSubject(), pair.getPublic(), null);
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Unable to make a " + algorithm + " key: " + e);
		}
	}

	/** Makes the request again for the key, with the subject and extensions given. */
	public void generateCertificateRequest(String subjectDN, Extensions extensions) throws CryptoException {
		try {
			sign(X500Name.getInstance(new X500Principal(subjectDN).getEncoded()), request.getPublicKey(),
					extensions == null ? null : extensions.generate());
		} catch (IllegalArgumentException e) {
			throw new CryptoException("\"" + subjectDN + "\" is not a DN: " + e.getMessage());
		}
	}

	private void sign(X500Name subject, PublicKey publicKey, org.bouncycastle.asn1.x509.Extensions extensions) throws CryptoException {
		if (key == null)
			throw new CryptoException("The key of " + this + " is not decrypted");
		JcaPKCS10CertificationRequestBuilder b = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
		if (extensions != null)
			b.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
		try {
			request = new CertificateRequest(b.build(new JcaContentSignerBuilder("SHA256with" + key.getAlgorithm()).build(key.getPrivateKey())));
		} catch (OperatorCreationException e) {
			throw new CryptoException("Unable to sign the request: " + e);
		}
	}

	/**
	 * Writes the key, encrypted with the passphrase, and the request, into a directory, made if it is not there.
	 * A key that was not decrypted is not written: its file stays as it is.
	 *
	 * @param writeRequest true to write the request as well as the key; false to
	 *        rewrite the key only (as when the passphrase changes)
	 */
	public void saveToDisk(String directory, String passphrase, boolean writeRequest) throws IOException {
		saveToDisk(directory, passphrase, writeRequest, false);
	}

	/** @param writePassphrase true to write the passphrase beside the key as well */
	public void saveToDisk(String directory, String passphrase, boolean writeRequest, boolean writePassphrase) throws IOException {
		File d = new File(directory);
		if (key != null && passphrase == null)
			throw new IOException("No passphrase to encrypt the key with");
		if (!d.isDirectory() && !d.mkdirs())
			throw new IOException("Unable to make " + directory);
		if (key != null) try (Writer w = new FileWriter(new File(d, getKeyFilename())); JcaPEMWriter pem = new JcaPEMWriter(w)) {
			pem.writeObject(new JcaPKCS8Generator(key.getPrivateKey(), new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC)
					.setProvider(BC).setPassword(passphrase.toCharArray()).build()));
		} catch (OperatorCreationException e) {
			throw new IOException("Unable to encrypt the key: " + e, e);
		}
		if (writeRequest)
			Files.write(new File(d, getCsrFilename()).toPath(), request.getEncoded());
		if (writePassphrase)
			Files.writeString(new File(d, name + ".pphr").toPath(), passphrase);
		dir = d.getAbsoluteFile();
	}

	/** @return true if the identity's files were in its directory and are gone */
	public boolean removeFiles() {
		return dir != null && removeFiles(dir.getPath());
	}

	/** Deletes the identity's files from the directory. @return true if none is left there */
	public boolean removeFiles(String directory) {
		boolean gone = true;
		for (String f: new String[] { getCsrFilename(), getKeyFilename(), name + ".pphr" }) {
			File file = new File(directory, f);
			gone &= !file.exists() || file.delete();
		}
		return gone;
	}

	/** @return the subject of the request, RFC 2253 */
	public String getDNString() {
		try {
			return new X500Principal(request.getSubject().getEncoded()).getName(X500Principal.RFC2253);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the subject of the request, or null if it is not a DN the directory API parses */
	public DN getDN() {
		try {
			return new DN(getDNString());
		} catch (BadDNException e) {
			return null;
		}
	}

	public CertificateRequest getCertificateRequest() {
		return request;
	}

	/** @return the key, or null if it was not decrypted */
	public SSLKey getKey() {
		return key;
	}

	public PENDING_ID_TYPE getPendingIdType() {
		return key == null ? PENDING_ID_TYPE.NON_DECRYPTED : PENDING_ID_TYPE.DECRYPTED;
	}

	/** Names the identity's files from now on. */
	public void setFilename(String name) {
		this.name = name;
	}

	public String getCsrFilename() {
		return name + ".p10";
	}

	public String getKeyFilename() {
		return name + ".key";
	}

	/** @return the name of the file the certificate for this identity is looked for in */
	public String getCertFilename() {
		return name + ".crt";
	}

	/** @return the name of the PKCS#12 file this identity is written to once it has its certificate */
	public String getPKCS12Filename() {
		return name + ".p12";
	}

	/** @return true if the identity was saved to, or read from, a directory */
	public boolean isOnDisk() {
		return dir != null;
	}

	/** @return the directory the identity was saved to or read from, or null */
	public String getParentDirectory() {
		return dir == null ? null : dir.getPath();
	}

	/** @return when the identity was made, or its request file written */
	public Date getCreationTime() {
		return created;
	}

	/** @return the subject and the request file's name */
	@Override
	public String toString() {
		return getDNString() + " (" + getCsrFilename() + ")";
	}
}
