/*
 * Tests the dialog that X509Manager.findMatchingCertificate opens to choose a certificate for a DN
 * from the user's X.509 directory. A class-wide setup fills that directory once with PKCS#12
 * identities under two passphrases, PEM certificates for two subjects and one unreadable .crt
 * file, and the teardown empties it. The keys and certificates come from X509ManagerTest's static
 * helpers, so startCA runs before any issue or identity call. Each test queues a handler for the
 * dialog's shell and then calls findMatchingCertificate, which returns the certificate the handler
 * chose, or null after Cancel.
 */
package com.briritix.dsapigui.x509;

import static com.briritix.dsapigui.TestSupport.*;
import static com.briritix.dsapigui.x509.X509ManagerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.DN;
import com.briritix.swt.widgets.VLabel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FindMatchingCertDialogTest {

	static final String ALICE = "CN=Alice Smith,OU=People,O=Example,C=GB";
	static X509Certificate aliceCrt;

	/** The user's X.509 directory: Alice's identity, one she cannot open, Bob's, and certificates. */
	@BeforeAll
	static void files() throws Exception {
		File dir = X509Manager.getX509Dir();
		dir.mkdirs();
		// Must come before identity and issue, which sign with the CA key that it creates.
		startCA();
		identity("alice.p12", ALICE, "pass");
		// Same subject as alice.p12 but a different passphrase. The first test expects only
		// alice.p12 and alice.crt to be listed, so this file, Bob's files and junk.crt are all
		// left out.
		identity("alice-other.p12", ALICE, "other");
		identity("bob.p12", "CN=Bob,OU=People,O=Example,C=GB", "pass");
		// A fresh key whose private half is written nowhere; only the certificate goes to disk.
		aliceCrt = issue(ALICE, keys().getPublic(), false);
		writeCrt(new File(dir, "alice.crt"), aliceCrt);
		writeCrt(new File(dir, "bob.crt"), issue("CN=Bob,OU=People,O=Example,C=GB", keys().getPublic(), false));
		Files.writeString(dir.toPath().resolve("junk.crt"), "not a certificate");
	}

	@AfterAll
	static void emptyTheX509Directory() {
		// Reuses X509ManagerTest's per-test cleanup through a new instance, because it is an
		// instance method. It also resets the passphrase to null.
		new X509ManagerTest().emptyTheX509Directory();
	}

	private static DN aliceDN() throws Exception {
		return new DN(ALICE);
	}

	/** @return the file names listed in the dialog */
	private static List<String> listed(Shell s) {
		List<String> names = new ArrayList<String>();
		// Column 0 holds a path; only the file name is kept, so the assertions do not depend on
		// where the directory is.
		for (TableItem item: find(s, Table.class).get(0).getItems())
			names.add(new File(item.getText(0)).getName());
		return names;
	}

	@Test
	void theUserPicksOneOfTheCertificatesForTheDN() throws Exception {
		X509Manager.setSodiumPassphrase("pass");
		List<String> seen = new ArrayList<String>();
		onShell("Certificates for " + aliceDN(), s -> {
			seen.addAll(listed(s));
			Table table = find(s, Table.class).get(0);
			// SWT's setSelection sends no event, so a Selection event naming the row is sent by
			// hand for the dialog to react to.
			int row = seen.indexOf("alice.crt");
			table.setSelection(row);
			Event e = new Event();
			e.item = table.getItem(row);
			table.notifyListeners(SWT.Selection, e);
			click(button(s, "OK"));
		});
		SSLCertificate chosen = X509Manager.findMatchingCertificate(shell(), aliceDN());

		// Sorted, because the order of the rows is not asserted.
		assertEquals(List.of("alice.crt", "alice.p12"), seen.stream().sorted().toList());
		assertEquals(aliceCrt.getSerialNumber(), chosen.getSerialNumber());
	}

	@Test
	void withoutThePassphraseOnlyCrtFilesAreListedAndTheDirectoryCanBeChanged(@TempDir Path empty) throws Exception {
		// "wrong" opens no .p12 file, so only alice.crt, which matches the DN, is listed, and the
		// status label says so.
		X509Manager.setSodiumPassphrase("wrong");
		List<String> seen = new ArrayList<String>();
		onShell("Certificates for " + aliceDN(), s -> {
			seen.addAll(listed(s));
			seen.add(find(s, VLabel.class).get(0).getText());
			// Typing an empty directory's path refreshes the list and the label without closing
			// the dialog.
			type(find(s, Text.class).get(0), empty.toString());
			seen.addAll(listed(s));
			seen.add(find(s, VLabel.class).get(0).getText());
			click(button(s, "Cancel"));
		});
		assertNull(X509Manager.findMatchingCertificate(shell(), aliceDN()));

		assertEquals("alice.crt", seen.get(0));
		assertTrue(seen.get(1).contains("found no decryptable .p12 files but some matching .crt files"), seen.get(1));
		assertTrue(seen.get(2).contains("found no decryptable .p12 files or .crt files"), seen.get(2));
		// Three entries are one file name plus two labels, which shows that the empty directory
		// listed no rows.
		assertEquals(3, seen.size());
	}
}
