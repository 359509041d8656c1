/*
 * Exercises checks the resumed MlinkIdentityWizard makes on a pending identity: decrypting its
 * key, offering only certificates for that key, and building a chain to a CA. resume() creates a
 * pending identity for cn=chat.example.com, saves it with its key under key-pass into a temporary
 * folder, reads it back with the given passphrase, and opens the wizard on it. Every test ends in
 * cancel(), which answers the discard prompt; because cancel() uses dlg, each test must open a
 * wizard first.
 */
package com.briritix.dsapigui.wizard.identity;

import static com.briritix.dsapigui.TestSupport.*;
import static com.briritix.dsapigui.wizard.identity.IdentitySupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.dialog.BriritixWizardDialog;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules identity creation rests on, through the resumed wizard of an M-Link server's identity. */
class IdentityRulesTest {

	@TempDir
	Path x509Dir, csrDir;
	private PendingIdentity pending;
	private BriritixWizardDialog dlg;

	@BeforeEach
	void caFolder() {
		shell();
		X509Manager.setCSROutputDir(csrDir.toString());
	}

	@AfterEach
	void cancel() {
		onShell("Discard Information", s -> click(button(s, "&Yes")));
		click(button(dlg.getShell(), "Cancel"));
	}

	/** Resumes the identity of a server whose pending key has the passphrase key-pass, read with the passphrase given. */
	private void resume(String passphrase) throws Exception {
		PendingIdentity made = X509Manager.createPendingIdentity(new DN("cn=chat.example.com"));
		made.saveToDisk(x509Dir.toString(), "key-pass", true);
		// Reading the identity back with a passphrase other than key-pass leaves its key locked.
		pending = new PendingIdentity(new File(x509Dir.toFile(), made.getCsrFilename()).getPath(), passphrase);
		dlg = open(new MlinkIdentityWizard("chat.example.com", "Chat", List.of(pending)));
	}

	@Test
	void aLockedPendingIdentityOpensOnlyWithItsPassphrase() throws Exception {
		// read with the profile's passphrase, which is not the key's
		resume("profile");
		// While the key is locked Next is disabled, and selecting the row shows a label saying the
		// key cannot be decrypted.
		assertFalse(canGoOn(dlg));
		selectFirstRow(dlg);
		assertTrue(find(page(dlg), Label.class).stream().anyMatch(l -> l.getText().contains("cannot be decrypted with")));
		onShell("Enter Key Passphrase", s -> {
			// The Incorrect Passphrase message opens from the passphrase dialog, so its handler is
			// registered inside the outer one.
			onShell("Incorrect Passphrase", e -> click(button(e, "OK")));
			type(find(s, Text.class).get(0), "wrong");
			click(button(s, "OK"));
		});
		click(button(page(dlg), "Decrypt"));
		assertFalse(canGoOn(dlg));
		onShell("Enter Key Passphrase", s -> {
			type(find(s, Text.class).get(0), "key-pass");
			click(button(s, "OK"));
		});
		click(button(page(dlg), "Decrypt"));
		// Only key-pass unlocks the key and enables Next.
		assertTrue(canGoOn(dlg));
	}

	@Test
	void onlyACertificateForTheKeyIsOffered() throws Exception {
		resume("key-pass");
		// This certificate has the right subject but a fresh key, so it must not be listed.
		writePem(csrDir.resolve("other.crt").toFile(), byExampleCA(new X500Principal("CN=chat.example.com"), keys().getPublic()));
		next(dlg);
		Text folder = find(page(dlg), Text.class).get(0);
		type(folder, csrDir.toString());
		// The folder's only certificate is for another key, so the table is empty and Next stays
		// disabled.
		assertEquals(0, find(page(dlg), Table.class).get(0).getItemCount());
		assertFalse(canGoOn(dlg));
		writePem(csrDir.resolve("issued.crt").toFile(), answer(pending.getCertificateRequest()));
		// The folder is typed again, with a trailing separator, and the listing now holds just the
		// certificate issued for the pending key.
		type(folder, csrDir + File.separator);
		selectFirstRow(dlg);
		assertEquals(1, find(page(dlg), Table.class).get(0).getItemCount());
		assertTrue(canGoOn(dlg));
	}

	@Test
	void theChainNeedsTheCertificateOfTheCA() throws Exception {
		resume("key-pass");
		KeyPair caKeys = keys();
		// A self-signed CA that the directory does not hold issues the certificate, so no chain
		// can be built until the CA's certificate is added.
		X509Certificate otherCA = issue(new X500Principal("CN=Other CA,O=Other,C=GB"), caKeys.getPublic(), null, caKeys.getPrivate());
		// Saved under the pending identity's certificate filename, the certificate needs no row
		// choice, and two Next presses reach the chain page.
		writePem(csrDir.resolve(pending.getCertFilename()).toFile(), issue(new X500Principal("CN=chat.example.com"),
				pending.getCertificateRequest().getPublicKey(), otherCA, caKeys.getPrivate()));
		File caFile = csrDir.resolve("other-ca.pem").toFile();
		writePem(caFile, otherCA);
		next(dlg);
		next(dlg);
		Text status = find(page(dlg), Text.class).get(0);
		assertEquals("No certificate chain could be constructed", status.getText());
		assertFalse(canGoOn(dlg));
		// Giving the CA's PEM file through "Add certificate..." completes the chain and enables
		// Next.
		onShell("Select a CA certificate", s -> {
			type(find(s, Text.class).get(0), caFile.getPath());
			click(button(s, "OK"));
		});
		click(button(page(dlg), "Add certificate..."));
		assertEquals("Certificate chain is complete", status.getText());
		assertTrue(canGoOn(dlg));
	}
}
