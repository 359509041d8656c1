/*
 * Checks the identity manager dialog for a bind profile with a PKCS#12 identity: listing and
 * viewing it, exporting it under a new passphrase, cleaning up identity files that no profile
 * uses, and handling a damaged identity file. The test issues a certificate from a started CA,
 * builds the profile's own identity file from it, and copies the issued file as an orphan into the
 * identities folder. The finally block removes the profile and every one of these files. The
 * desktop's save dialog is answered with Enter keys posted from a timer.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.Identity;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.dsapigui.x509.X509ManagerTest;
import com.briritix.util.Briritix;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ManageIdentitiesDialogTest {

	private static final String ALICE = "CN=Alice Smith,OU=People,O=Example,C=GB";

	@Test
	void listsShowsExportsAndCleansUpTheProfilesIdentities() throws Exception {
		shell();
		X509Manager.getX509Dir().mkdirs();
		X509ManagerTest.startCA();
		X509ManagerTest.identity("alice.p12", ALICE, "pass");
		File p12 = new File(X509Manager.getX509Dir(), "alice.p12");
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		BindProfile strong = new BindProfile(new BindProfileAddress(new PresentationAddress(address())), null,
				new DN(ALICE), "pass", null);
		strong.setDisplayName("Alice strong");
		// generateIdentity builds the profile's own identity file from the issued one, at the path
		// getBriritixX509IdentityFileName gives; cleanup must keep that file.
		strong.generateIdentity(new Identity(p12.getPath(), "pass", null), "pass");
		list.addProfile(strong);
		// The orphan is a file in the identities folder that no profile refers to, for cleanup to
		// remove.
		File orphan = new File(new File(Briritix.getUserWorkingDir(), "identities"), "orphan.p12");
		Files.copy(p12.toPath(), orphan.toPath());
		File exported = new File(Briritix.getUserWorkingDir(), "identity.p12");
		try {
			ManageIdentitiesDialog dlg = new ManageIdentitiesDialog(shell(), list, "pass");
			dlg.setBlockOnOpen(false);
			dlg.open();
			Table table = find(dlg.getShell(), Table.class).get(0);
			assertEquals(1, table.getItemCount());
			assertEquals(ALICE, table.getItem(0).getText(0));
			assertTrue(find(dlg.getShell(), Label.class).stream().anyMatch(
					l -> l.getText().equals("PKCS#12 Identity \"" + ALICE + "\" for Bind Profile \"Alice strong\"")));

			onShell("Identity", s -> {
				assertTrue(find(s, Text.class).get(0).getText().startsWith("Subject: " + ALICE));
				click(button(s, "&Close"));
			});
			click(button(dlg.getShell(), "View Identity..."));

			// the file dialog is the desktop's own: the user takes its default name with Enter, once it shows
			boolean[] failed = { false };
			// Posts Enter as a key-down and key-up pair, then re-arms itself every second; it
			// stops once the export file exists, the failed flag is set or the dialog's shell is
			// gone, and without those checks it would keep posting keys.
			Runnable enter = new Runnable() {
				public void run() {
					if (exported.exists() || failed[0] || dlg.getShell() == null)
						return;
					for (int type: new int[] { SWT.KeyDown, SWT.KeyUp }) {
						Event key = new Event();
						key.type = type;
						key.character = SWT.CR;
						key.keyCode = SWT.CR;
						Display.getDefault().post(key);
					}
					Display.getDefault().timerExec(1000, this);
				}
			};
			onShell("Identity Passphrase", s -> {
				type(find(s, Text.class).get(0), "newpass");
				type(find(s, Text.class).get(1), "newpass");
				// The timer is armed before OK opens the save dialog, and the Enter keys that
				// arrive once it shows take its default name, identity.p12 in the working folder.
				Display.getDefault().timerExec(1000, enter);
				onShell("Identity exported", i -> click(button(i, "OK")));
				click(button(s, "OK"));
			});
			click(button(dlg.getShell(), "Export Identity..."));
			// The exported file opens with the new passphrase and not with the old one.
			assertEquals(ALICE, new PKCS12Reader(exported.getPath(), "newpass").getCertificate().getSubjectDN());
			assertThrows(Exception.class, () -> new PKCS12Reader(exported.getPath(), "pass"));

			assertTrue(button(dlg.getShell(), "Cleanup Identities...").isEnabled());
			onShell("Cleanup Identities", q -> click(button(q, "&Yes")));
			click(button(dlg.getShell(), "Cleanup Identities..."));
			// Cleanup removes the orphan and keeps the profile's file, and with nothing left to
			// clean, its button becomes disabled.
			assertFalse(orphan.exists());
			assertTrue(new File(strong.getBriritixX509IdentityFileName()).exists());
			assertFalse(button(dlg.getShell(), "Cleanup Identities...").isEnabled());

			// an identity whose file is damaged shows no details, rather than the last ones
			Files.writeString(new File(strong.getBriritixX509IdentityFileName()).toPath(), "damaged");
			table.setSelection(0);
			// Selecting the row again makes the dialog read the damaged file.
			table.notifyListeners(SWT.Selection, new Event());
			assertTrue(find(dlg.getShell(), Label.class).stream().noneMatch(l -> l.getText().startsWith("PKCS#12 Identity")));

			// and its export fails, leaving no file behind
			exported.delete();
			onShell("Identity Passphrase", s -> {
				type(find(s, Text.class).get(0), "newpass");
				type(find(s, Text.class).get(1), "newpass");
				Display.getDefault().timerExec(1000, enter);
				onShell("Identity Export Error", e -> {
					// Setting the flag also stops the Enter timer.
					failed[0] = true;
					click(button(e, "OK"));
				});
				click(button(s, "OK"));
			});
			click(button(dlg.getShell(), "Export Identity..."));
			assertTrue(failed[0]);
			assertFalse(exported.exists());
			dlg.close();
		} finally {
			list.removeBindProfile(strong);
			new File(strong.getBriritixX509IdentityFileName()).delete();
			orphan.delete();
			exported.delete();
			p12.delete();
		}
	}
}
