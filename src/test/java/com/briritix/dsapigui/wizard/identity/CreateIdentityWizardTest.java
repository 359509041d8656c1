/*
 * Tests CreateIdentityWizard for a personal identity on Carol's entry, which is added to the test
 * directory before each test and deleted after it. requestCopied walks a new wizard through key
 * type, subject names and copying the request, then leaves the dialog on the page that asks how
 * the CA's answer arrives. From there, each test completes the identity a different way.
 * X509Manager's passphrase and CSR folder are global, so they are set before each test; afterwards
 * the passphrase is cleared and every file in the X.509 folder is deleted.
 */
package com.briritix.dsapigui.wizard.identity;

import static com.briritix.dsapigui.TestSupport.*;
import static com.briritix.dsapigui.wizard.identity.IdentitySupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J30: a personal identity for an entry, through the wizard, from key options to the PKCS#12 file. */
class CreateIdentityWizardTest {

	/**
	 * The entry made from this DN carries a mail value, which the wizard offers as an email
	 * subject alternative name.
	 */
	private static final String CAROL = "cn=Carol Web,ou=Services,o=Example,c=GB";

	@TempDir
	Path csrDir;
	private final DN carol;
	/**
	 * DNs reported through the wizard's entry-modify listener; each test expects exactly Carol's
	 * DN, once.
	 */
	private final List<DN> modified = new ArrayList<DN>();
	private BriritixDirectorySession session;
	private BriritixWizardDialog dlg;

	CreateIdentityWizardTest() throws Exception {
		carol = new DN(CAROL);
	}

	@BeforeEach
	void carolAndHerProfile() throws Exception {
		server().add("dn: " + CAROL, "objectClass: inetOrgPerson", "cn: Carol Web", "sn: Web", "mail: carol@example.com");
		shell();
		session = bind();
		// This passphrase later opens the PKCS#12 file that the resumed wizard writes for the
		// current user.
		X509Manager.setSodiumPassphrase("profile");
		X509Manager.setCSROutputDir(csrDir.toString());
	}

	@AfterEach
	void cleanUp() throws Exception {
		server().delete(CAROL);
		X509Manager.setSodiumPassphrase(null);
		// Deleting every file in the X.509 folder keeps one test's key, request or PKCS#12 file
		// from being seen by the next; this folder is not a JUnit temporary folder.
		for (File f: X509Manager.getX509Dir().listFiles())
			f.delete();
	}

	/** Takes a new wizard for Carol's entry to where it waits for the certificate, her request copied for the CA. */
	private PendingIdentity requestCopied() throws Exception {
		// All user attributes are read, so the wizard has the mail value for its names page.
		Entry entry = session.readEntry(carol, new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null);
		CreateIdentityWizard wizard = new CreateIdentityWizard(session, null, carol, entry);
		wizard.setEntryModifyListener(modified::add);
		dlg = open(wizard);
		assertEquals(CAROL, find(page(dlg), Text.class).get(0).getText());
		choose(find(page(dlg), Combo.class).get(0), "ECDSA");
		next(dlg);
		// waitUntil polls until Next is enabled before the names page's buttons are used.
		waitUntil(() -> canGoOn(dlg));
		check(button(page(dlg), "Email: carol@example.com"), true);
		next(dlg);
		PendingIdentity pending = wizard.getActiveIdentity();
		// Choosing ECDSA gives a request whose public key algorithm is EC.
		assertEquals("EC", pending.getCertificateRequest().getPublicKey().getAlgorithm());
		assertTrue(find(page(dlg), Text.class).get(0).getText().contains("carol@example.com"));
		next(dlg);
		// Next is disabled before Copy; the next(dlg) after the copy proves that copying enabled
		// it.
		assertFalse(canGoOn(dlg));
		onShell("Copied to Clipboard", s -> click(button(s, "OK")));
		click(button(page(dlg), "Copy"));
		Clipboard clipboard = new Clipboard(Display.getDefault());
		// Both sides are trimmed so that a trailing line break does not fail the comparison with
		// the request's PEM.
		assertEquals(pending.getCertificateRequest().getPem().trim(), ((String) clipboard.getContents(TextTransfer.getInstance())).trim());
		clipboard.dispose();
		next(dlg);
		return pending;
	}

	@Test
	void aDeferredIdentityIsResumedWithTheCertificateTheEntryHolds() throws Exception {
		PendingIdentity pending = requestCopied();
		check(button(page(dlg), "I will complete this operation later"), true);
		onShell("Identity Creation Deferred", s -> click(button(s, "OK")));
		click(button(dlg.getShell(), "&Finish"));
		// A deferred identity still finishes with OK, and it leaves the request and key files in
		// the X.509 folder for a later wizard.
		assertEquals(Window.OK, dlg.getReturnCode());
		File p10 = new File(X509Manager.getX509Dir(), pending.getCsrFilename());
		assertTrue(p10.isFile() && new File(X509Manager.getX509Dir(), pending.getKeyFilename()).isFile());

		X509Certificate cert = answer(pending.getCertificateRequest());
		// The CA's answer is put into the entry's userCertificate attribute, where the resumed
		// wizard is expected to find it.
		server().modify(CAROL, new Modification(ModificationType.ADD, "userCertificate", cert.getEncoded()));
		// This constructor takes only the session and the DN, and its first Next leads to the page
		// that shows the certificate.
		CreateIdentityWizard resumed = new CreateIdentityWizard(session, carol);
		resumed.setEntryModifyListener(modified::add);
		dlg = open(resumed);
		next(dlg);
		assertEquals(ShowUserCertWizPage.pageName, dlg.getCurrentPage().getName());
		next(dlg);
		assertEquals("Certificate chain is complete", find(page(dlg), Text.class).get(0).getText());
		next(dlg);
		// Choosing the current user writes the PKCS#12 file into the X.509 folder, opened later
		// with the "profile" passphrase.
		check(button(page(dlg), "the currently logged in user on this system"), true);
		next(dlg);
		onShell("Identity File Written", s -> click(button(s, "OK")));
		click(button(dlg.getShell(), "&Finish"));

		assertEquals(List.of(cert, exampleCA()), identityChain(new File(X509Manager.getX509Dir(), pending.getPKCS12Filename()).getPath(), "profile"));
		// Finishing deletes the request file kept from the deferred run.
		assertFalse(p10.exists());
		assertEquals(List.of(carol), modified);
	}

	@Test
	void anIdentityForSomeoneElseTakesTheCertificateFromAFileIntoTheEntry() throws Exception {
		PendingIdentity pending = requestCopied();
		X509Certificate cert = answer(pending.getCertificateRequest());
		// The certificate is saved under an arbitrary name, so it must be picked from the table;
		// Next stays disabled until a row is selected.
		File crt = csrDir.resolve("issued.crt").toFile();
		writePem(crt, cert);
		check(button(page(dlg), "The CA has provided a certificate"), true);
		next(dlg);
		assertFalse(canGoOn(dlg));
		selectFirstRow(dlg);
		next(dlg);
		next(dlg);
		next(dlg);
		check(button(page(dlg), "a different user, or someone on another system"), true);
		next(dlg);
		Text location = find(page(dlg), Text.class).get(0);
		// The default location is the PKCS#12 output directory joined with the pending identity's
		// filename, and an empty location disables Next.
		assertEquals(X509Manager.getPKCS12OutputDirectory() + File.separator + pending.getPKCS12Filename(), location.getText());
		type(location, "");
		assertFalse(canGoOn(dlg));
		String p12 = csrDir.resolve("carol.p12").toString();
		type(location, p12);
		next(dlg);
		type(find(page(dlg), Text.class).get(0), "carols-pass");
		next(dlg);
		// Loading into the entry is preselected on this path; after Finish the entry is expected
		// to hold the certificate and the pkiUser class.
		assertTrue(button(page(dlg), "Load certificate into the directory entry for \"" + pending.getDNString() + "\"").getSelection());
		onShell("Identity File Written", s -> click(button(s, "OK")));
		click(button(dlg.getShell(), "&Finish"));

		assertEquals(List.of(cert, exampleCA()), identityChain(p12, "carols-pass"));
		com.unboundid.ldap.sdk.Entry entry = server().getEntry(CAROL);
		assertArrayEquals(cert.getEncoded(), entry.getAttributeValueBytes("userCertificate"));
		assertTrue(entry.hasObjectClass("pkiUser"));
		assertEquals(List.of(carol), modified);
		// The certificate file chosen from the table is deleted once the identity is written.
		assertFalse(crt.exists());
	}
}
