/*
 * Tests X509Manager's profile passphrase, the lookup of a DN's PKCS#12 identity in the user's
 * X.509 directory, and the path of a pending identity from certificate request to PKCS#12 file. It
 * also holds the test CA that other tests in this package use: startCA makes one EC key pair and
 * self-signed CA certificate, kept in static fields. issue then signs every certificate with that
 * key under a shared increasing serial. After each test the directory is emptied and the
 * passphrase reset to null. Dialogs are answered by handlers queued with onShell before the call
 * that opens them.
 */
package com.briritix.dsapigui.x509;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.IDefaultIdentityFinder;
import com.briritix.swt.IPasswordProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class X509ManagerTest {

	static final String CA = "CN=Test CA,O=Example,C=GB";
	static KeyPair caKeys;
	static X509Certificate caCert;

	@BeforeAll
	static void userDirectory() throws Exception {
		X509Manager.getX509Dir().mkdirs();
		startCA();
	}

	@AfterEach
	void emptyTheX509Directory() {
		// Reset so that the next test starts with no passphrase set.
		X509Manager.setSodiumPassphrase(null);
		for (File f: X509Manager.getX509Dir().listFiles())
			f.delete();
	}

	@Test
	void theProfilePassphraseOpensTheUsersIdentities() throws Exception {
		X509Certificate alice = identity("alice.p12", "CN=Alice Smith,OU=People,O=Example,C=GB", "right");
		identity("bob.p12", "CN=Bob,OU=People,O=Example,C=GB", "right");
		// Cleared so that the provider has to ask for the passphrase through its dialog.
		X509Manager.setSodiumPassphrase(null);
		IPasswordProvider provider = X509Manager.getPasswordProvider();
		onShell("Set Profile passphrase", s -> {
			// Every Text field gets the same value: the passphrase and its confirmation.
			find(s, Text.class).forEach(t -> type(t, "right"));
			click(button(s, "OK"));
		});
		assertTrue(provider.setPassword(shell(), null));
		assertEquals("right", provider.getPassword(null));

		IDefaultIdentityFinder finder = X509Manager.getDefaultIdentityFinder();
		// The DN differs in case from the certificate's subject, yet the lookup finds alice.p12.
		DN aliceDN = new DN("cn=alice smith,ou=People,o=Example,c=GB");
		// A wrong passphrase yields null rather than an exception.
		assertNull(finder.findDefaultPKCS12(aliceDN, "wrong"));
		PKCS12Reader found = finder.findDefaultPKCS12(aliceDN, provider.getPassword(null));
		assertEquals(new File(X509Manager.getX509Dir(), "alice.p12").getAbsolutePath(), found.getFilename());
		assertEquals(alice.getSerialNumber(), found.getFirstCertificate().getSerialNumber());
	}

	@Test
	void changingThePassphraseNeedsTheOldOneAndReencryptsPendingIdentities() throws Exception {
		X509Manager.setSodiumPassphrase("old");
		// A pending identity, encrypted under "old".
		assertTrue(X509Manager.savePendingIdentity(shell(), X509Manager.createPendingIdentity(new DN("cn=Carol,o=Example,c=GB"))));
		assertEquals(1, X509Manager.getPendingIdentities(shell()).size());

		// The first dialog is answered with the wrong old passphrase "bad", which raises the
		// verification error. That error's handler queues an answer with "old" for the change
		// dialog shown again, and then closes the error.
		onShell("Change Profile passphrase", s -> {
			onShell("Passphrase Verification Error", e -> {
				onShell("Change Profile passphrase", s2 -> changePassphrase(s2, "old"));
				click(button(e, "OK"));
			});
			changePassphrase(s, "bad");
		});
		assertTrue(X509Manager.sodiumPassphraseDialog(shell(), "Change it"));
		assertEquals("new", X509Manager.getSodiumPassphrase());
		// The pending identity now decrypts under "new", so it was encrypted again.
		assertEquals(PendingIdentity.PENDING_ID_TYPE.DECRYPTED, X509Manager.getPendingIdentities(shell()).get(0).getPendingIdType());
		// the old passphrase no longer decrypts it: it is listed, still encrypted
		X509Manager.setSodiumPassphrase("old");
		assertEquals(PendingIdentity.PENDING_ID_TYPE.NON_DECRYPTED, X509Manager.getPendingIdentities(shell()).get(0).getPendingIdType());

		// changed from that passphrase back to its own: its key file is left as it is, with no warning
		Path key = X509Manager.getX509Dir().toPath().resolve(X509Manager.getPendingIdentities(shell()).get(0).getKeyFilename());
		byte[] encrypted = Files.readAllBytes(key);
		List<String> warnings = new ArrayList<>();
		// After 5000 ms the timer closes and records any "Error Updating Identity Request" shell,
		// so the test cannot hang on one and can assert that none appeared.
		Display.getDefault().timerExec(5000, () -> Arrays.stream(Display.getDefault().getShells())
				.filter(s -> s.getText().equals("Error Updating Identity Request")).forEach(s -> { warnings.add(s.getText()); s.close(); }));
		// The profile passphrase is "old" while the file is already under "new". Changing old to
		// new must leave that file's bytes as they are.
		onShell("Change Profile passphrase", s -> changePassphrase(s, "old"));
		assertTrue(X509Manager.sodiumPassphraseDialog(shell(), "Change it"));
		assertEquals(List.of(), warnings);
		assertArrayEquals(encrypted, Files.readAllBytes(key));
		assertEquals(PendingIdentity.PENDING_ID_TYPE.DECRYPTED, X509Manager.getPendingIdentities(shell()).get(0).getPendingIdType());
	}

	private static void changePassphrase(Shell s, String old) {
		// Three fields in order: old passphrase, new passphrase, confirmation.
		List<Text> fields = find(s, Text.class);
		type(fields.get(0), old);
		type(fields.get(1), "new");
		type(fields.get(2), "new");
		click(button(s, "OK"));
	}

	@Test
	void aPendingIdentityBecomesAPKCS12IdentityWithTheCertificateTheCAReturns(@TempDir Path csrDir) throws Exception {
		DN dave = new DN("cn=Dave,ou=People,o=Example,c=GB");
		PendingIdentity pending = X509Manager.createPendingIdentity(dave);
		X509Manager.setCSROutputDir(csrDir.toString());
		// Null until a file named by getCertFilename exists in the CSR output directory.
		assertNull(X509Manager.findCertificateFile(pending));
		File answer = csrDir.resolve(pending.getCertFilename()).toFile();
		// The CA's answer certifies the public key of the pending request itself.
		writeCrt(answer, issue("CN=Dave,OU=People,O=Example,C=GB",
				new JcaPKCS10CertificationRequest(pending.getCertificateRequest()).getPublicKey(), false));
		// A second certificate in the same directory does not change which file
		// findCertificateFile returns.
		writeCrt(csrDir.resolve("ca.crt").toFile(), caCert);
		assertEquals(answer.getPath(), X509Manager.findCertificateFile(pending));

		SSLCertificate cert = X509Manager.loadCertificate(answer.getPath());
		SSLCertificate ca = X509Manager.loadCertificate(csrDir.resolve("ca.crt").toString());
		assertTrue(X509Manager.isIssuer(ca, cert));
		// isIssuer is directional: the user certificate did not issue the CA's.
		assertFalse(X509Manager.isIssuer(cert, ca));

		String p12 = new File(X509Manager.getX509Dir(), pending.getPKCS12Filename()).getAbsolutePath();
		X509Manager.createPKCS12File(pending, cert, ca, p12, "pass");
		assertEquals(p12, X509Manager.findDefaultPKCS12(dave, "pass").getFilename());
		assertEquals(cert, X509Manager.findDefaultPKCS12(dave, "pass").getFirstCertificate());
		// A DN with no identity in the directory gives null.
		assertNull(X509Manager.findDefaultPKCS12(new DN("cn=Carol,o=Example,c=GB"), "pass"));
	}

	// The test's CA

	public static void startCA() throws Exception {
		// Guard on the key field: the CA is made only once, however many test classes call this.
		if (caKeys == null) {
			caKeys = keys();
			caCert = issue(CA, caKeys.getPublic(), true);
		}
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		return kpg.generateKeyPair();
	}

	/**
	 * Serials start at 1 and are shared by every certificate that issue makes, so tests can tell
	 * certificates apart by serial number.
	 */
	private static final AtomicLong serial = new AtomicLong(1);

	/** @return a certificate the test CA issues (the CA's own, self-signed, if the subject is the CA) */
	static X509Certificate issue(String subject, PublicKey key, boolean isCA) throws Exception {
		Date now = new Date();
		// The issuer is always the CA's name. The certificate is valid from 60000 ms, one minute,
		// before now to 86400000 ms, one day, after.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Principal(CA),
				BigInteger.valueOf(serial.getAndIncrement()), new Date(now.getTime() - 60000),
				new Date(now.getTime() + 86400000L), new X500Principal(subject), key);
		// Critical basicConstraints, with cA true only when the isCA argument is true.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())));
	}

	/** Writes a PKCS#12 file of a new key and its certificate in the user's X.509 directory. */
	public static X509Certificate identity(String file, String subject, String passphrase) throws Exception {
		KeyPair k = keys();
		X509Certificate cert = issue(subject, k.getPublic(), false);
		// The chain ends with caCert, so startCA must have run before this.
		writeP12(new File(X509Manager.getX509Dir(), file), passphrase, k.getPrivate(), cert, caCert);
		return cert;
	}

	static void writeP12(File f, String passphrase, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates an empty keystore, which is needed before an entry can be
		// set.
		ks.load(null, null);
		// One entry under the alias "id"; the same passphrase protects the key and the whole
		// store.
		ks.setKeyEntry("id", key, passphrase.toCharArray(), chain);
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, passphrase.toCharArray());
		}
	}

	static void writeCrt(File f, X509Certificate cert) throws Exception {
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(f))) {
			w.writeObject(cert);
		}
	}
}
