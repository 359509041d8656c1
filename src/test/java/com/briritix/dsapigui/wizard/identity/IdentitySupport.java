package com.briritix.dsapigui.wizard.identity;

import static com.briritix.dsapigui.TestSupport.*;

import com.briritix.swt.dialog.BriritixWizardDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;

/** The tests' CA, whose certificate the stand-in directory holds, and a user's hand on the wizards. */
class IdentitySupport {

	/**
	 * This entry's cACertificate is the issuer of every certificate byExampleCA makes.
	 */
	static final String CA_DN = "cn=Example CA,ou=Services,o=Example,c=GB";
	/** The private key (PKCS#8) of the CA of the stand-in directory's cn=Example CA. */
	private static final String CA_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBXVZo24xLmyMHbWHYINBpR2UCm3IxS2CNAxcHnSLvQjw==";
	/**
	 * Starts at the current time and rises with each certificate, so no two certificates issued in
	 * one run share a serial.
	 */
	private static long serial = System.currentTimeMillis();

	static X509Certificate exampleCA() throws Exception {
		// Read from the directory on every call, so chains are compared with what the directory
		// holds.
		byte[] der = server().getEntry(CA_DN).getAttributeValueBytes("cACertificate");
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** @return the certificate the CA of the directory issues in answer to the request */
	static X509Certificate answer(PKCS10CertificationRequest request) throws Exception {
		// The subject is taken from the request's encoding, so the certificate names exactly the
		// DN that was requested.
		return byExampleCA(new X500Principal(request.getSubject().getEncoded()), new JcaPKCS10CertificationRequest(request).getPublicKey());
	}

	static X509Certificate byExampleCA(X500Principal subject, PublicKey key) throws Exception {
		// An EC key, matching the SHA256withECDSA signer in issue.
		PrivateKey caKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CA_KEY)));
		return issue(subject, key, exampleCA(), caKey);
	}

	static KeyPair keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		// 256-bit EC keys, signed with SHA256withECDSA like the rest.
		kpg.initialize(256);
		return kpg.generateKeyPair();
	}

	/** @return a certificate the issuer signs for the subject and key; a self-signed CA's if the issuer is null */
	static X509Certificate issue(X500Principal subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey) throws Exception {
		long now = System.currentTimeMillis();
		// With no issuer, the subject is its own issuer. Validity runs from a minute ago (60000
		// ms) to a day ahead (86400000 ms), so a small clock difference cannot make it not yet
		// valid.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? subject : issuer.getSubjectX500Principal(),
				BigInteger.valueOf(serial++), new Date(now - 60000), new Date(now + 86400000L), subject, key);
		// Critical. Only self-signed certificates are CAs; issued ones are end-entity
		// certificates.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(issuer == null));
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
	}

	static void writePem(File f, X509Certificate cert) throws Exception {
		// Closing the writer flushes the PEM before the wizard reads the file.
		try (JcaPEMWriter w = new JcaPEMWriter(new FileWriter(f))) {
			w.writeObject(cert);
		}
	}

	/** @return the chain of the identity in the PKCS#12 file, which must open with the passphrase to a key */
	static List<Certificate> identityChain(String file, String passphrase) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, passphrase.toCharArray());
		}
		// Only the first alias is examined, so the file should hold a single identity.
		String alias = ks.aliases().nextElement();
		if (ks.getKey(alias, passphrase.toCharArray()) == null)
			throw new AssertionError("No key in " + file);
		return Arrays.asList(ks.getCertificateChain(alias));
	}

	/**
	 * The dialog opened last, kept across tests.
	 */
	private static BriritixWizardDialog last;

	/** Opens the wizard, first closing the one opened before if a failed test left it open. */
	static BriritixWizardDialog open(IWizard wizard) {
		if (last != null && last.getShell() != null)
			last.getShell().dispose();
		last = new BriritixWizardDialog(shell(), wizard);
		// Not blocking, so open returns and the test can drive the dialog.
		last.setBlockOnOpen(false);
		last.open();
		return last;
	}

	static Composite page(BriritixWizardDialog dlg) {
		return (Composite) dlg.getCurrentPage().getControl();
	}

	/** Presses Next, which must be enabled. */
	static void next(BriritixWizardDialog dlg) {
		// Clicking a disabled Next would do nothing and go unnoticed. This fails and names the
		// page instead.
		if (!canGoOn(dlg))
			throw new AssertionError("Next is not enabled on " + dlg.getCurrentPage().getName());
		click(button(dlg.getShell(), "&Next >"));
	}

	static boolean canGoOn(BriritixWizardDialog dlg) {
		return button(dlg.getShell(), "&Next >").isEnabled();
	}

	/** Selects the first row of the first table of the page, as a user would. */
	static void selectFirstRow(BriritixWizardDialog dlg) {
		Table table = find(page(dlg), Table.class).get(0);
		// setSelection fires no listeners, so the Selection event is sent by hand.
		table.setSelection(0);
		Event e = new Event();
		e.item = table.getItem(0);
		table.notifyListeners(SWT.Selection, e);
		// Runs the events the selection queued, so the page is updated before the test goes on.
		while (Display.getDefault().readAndDispatch()) {
			// run what the selection queued
		}
	}
}
