/*
 * Drives the bind-profile manager dialog through its buttons, and checks its table rows, its group
 * caption and the profile file it leaves behind. Each test deletes the profile file, loads an
 * empty list, opens the dialog without blocking and then acts on its shell. A handler for each
 * dialog a button brings up is set with onShell before that button is clicked. The helpers find
 * only visible widgets, read the row texts, and select a row with a real selection event. The
 * passphrase a test sets is cleared after each test.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.Identity;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.profile.EncryptionException;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.dsapigui.x509.X509ManagerTest;
import com.briritix.swt.MultiWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BindManagerDialogTest {

	/**
	 * Keeps only the visible widgets of this type, in the order find gives them, so the indexes
	 * used in the wizard count just the fields its current page shows; if none are visible, the
	 * later get(0) throws.
	 */
	private static <T extends Control> List<T> shown(Shell s, Class<T> type) {
		List<T> shown = new ArrayList<T>();
		for (T c: find(s, type)) {
			if (c.isVisible())
				shown.add(c);
		}
		return shown;
	}

	/** The user makes an anonymous profile of the stand-in directory's address in the wizard. */
	private static void newAnonymousProfile(Shell s) {
		try {
			// LDAP is chosen first, so the visible Text indexes used next refer to that protocol's
			// fields: index 1 takes the port and index 0 the host.
			choose(shown(s, Combo.class).get(0), "LDAP");
			String address = address();
			// The port is the text after the last colon of address(); for example, an address
			// ending in :1389 types 1389.
			type(shown(s, Text.class).get(1), address.substring(address.lastIndexOf(':') + 1));
			type(shown(s, Text.class).get(0), "127.0.0.1");
		} catch (Exception e) {
			// Any exception from choosing or typing fails the test as an AssertionError.
			throw new AssertionError(e);
		}
		click(button(s, "&Next >"));
		check(button(s, "Anonymous"), true);
		click(button(s, "&Finish"));
	}

	private static List<String> rows(Shell s) {
		List<String> rows = new ArrayList<String>();
		// Only the first table in the shell is read, and an item's getText is its first column,
		// which holds the profile names the asserts compare.
		for (TableItem item: find(s, Table.class).get(0).getItems())
			rows.add(item.getText());
		return rows;
	}

	/**
	 * Setting the selection in code raises no SWT event, so a Selection event carrying the item is
	 * sent by hand for the dialog's listeners to see the chosen row.
	 */
	private static void selectRow(Shell s, int i) {
		Table table = find(s, Table.class).get(0);
		table.setSelection(i);
		Event e = new Event();
		e.item = table.getItem(i);
		table.notifyListeners(SWT.Selection, e);
	}

	@AfterEach
	void forgetPassphrase() {
		// Without this, a passphrase set in one test would still be in force in the next.
		X509Manager.setSodiumPassphrase(null);
	}

	@Test
	void managesProfilesAndConnectsWithTheOneChosen() throws Exception {
		MultiWindow window = new MultiWindow(shell(), new MultiWindow.MultiApplication("TestApp"));
		// With the file gone, the list loads empty with no passphrase, so the table starts with no
		// rows and the caption reads not encrypted.
		new File(BriritixBindProfiles.getBriritixBindProfileFilename()).delete();
		BindProfileList list = BriritixBindProfiles.loadBriritixBindProfiles(null, null);
		BindManagerDialog dlg = new BindManagerDialog(window, list, new AppSettings());
		dlg.setBlockOnOpen(false);
		dlg.open();
		Shell s = dlg.getShell();
		assertEquals("Configured Binds (not encrypted)", find(s, Group.class).get(0).getText());

		// The wizard handler is in place before New... is clicked; the profile it makes is named
		// after its host, 127.0.0.1.
		onShell("Bind Profile Details", BindManagerDialogTest::newAnonymousProfile);
		click(button(s, "New..."));
		assertEquals(List.of("127.0.0.1"), rows(s));
		// Copy adds a second profile with no prompt; Rename... then names one of the two Second,
		// and the other keeps 127.0.0.1.
		click(button(s, "Copy"));
		onShell("Rename Bind Profile", r -> {
			type(find(r, Text.class).get(0), "");
			assertFalse(button(r, "OK").isEnabled());
			type(find(r, Text.class).get(0), "Second");
			click(button(r, "OK"));
		});
		click(button(s, "Rename..."));
		assertEquals(List.of("127.0.0.1", "Second"), rows(s));
		// Row 0 is the original profile, so Delete leaves only the renamed copy.
		selectRow(s, 0);
		click(button(s, "Delete"));
		assertEquals(List.of("Second"), rows(s));

		// Answering No still brings up a notice that the file is not encrypted; that handler is
		// nested so that it is set only once the question shows, and the caption stays unchanged.
		onShell("Confirm Encryption", q -> {
			onShell("Bind profile file not encrypted", i -> click(button(i, "OK")));
			click(button(q, "&No"));
		});
		click(button(s, " Encrypt... "));
		assertEquals("Configured Binds (not encrypted)", find(s, Group.class).get(0).getText());

		// With a passphrase set, Yes encrypts the file; pp is also the passphrase the file is
		// loaded with at the end.
		X509Manager.setSodiumPassphrase("pp");
		onShell("Confirm Encryption", q -> {
			onShell("Bind profile file encrypted", i -> click(button(i, "OK")));
			click(button(q, "&Yes"));
		});
		click(button(s, " Encrypt... "));
		assertEquals("Configured Binds (encrypted)", find(s, Group.class).get(0).getText());
		selectRow(s, 0);
		// Connect closes the dialog with OK and makes the chosen row its selection.
		click(button(s, "Connect"));

		assertEquals(Window.OK, dlg.getReturnCode());
		assertEquals("Second", dlg.getSelection().getDisplayName());
		// Without a passphrase the encrypted file fails to load, and with pp it gives the one
		// remaining profile, so the deletion, the rename and the encryption were all saved.
		assertThrows(EncryptionException.class, () -> BriritixBindProfiles.loadBriritixBindProfiles(null, null));
		list = BriritixBindProfiles.loadBriritixBindProfiles("pp", null);
		assertEquals(1, list.getCount());
		assertEquals("Second", list.getProfile(0).getDisplayName());
	}

	@Test
	void tellsTheUserWhenACopysIdentityCannotBeMade() throws Exception {
		// A profile is given an identity that points at a PKCS#12 file, and the file is then
		// deleted before the dialog opens, so copying that profile cannot make the copy's
		// identity.
		MultiWindow window = new MultiWindow(shell(), new MultiWindow.MultiApplication("TestApp"));
		new File(BriritixBindProfiles.getBriritixBindProfileFilename()).delete();
		BindProfileList list = BriritixBindProfiles.loadBriritixBindProfiles(null, null);
		X509Manager.getX509Dir().mkdirs();
		// The CA is started before identity issues gone.p12 with subject CN=Gone and password
		// pass.
		X509ManagerTest.startCA();
		X509ManagerTest.identity("gone.p12", "CN=Gone", "pass");
		File p12 = new File(X509Manager.getX509Dir(), "gone.p12");
		BindProfile strong = new BindProfile(new BindProfileAddress(new PresentationAddress(address())), null,
				new DN("CN=Gone"), "pass", new Identity(p12.getPath(), "pass", null));
		strong.setDisplayName("Strong");
		list.addProfile(strong);
		// The file is removed only after the profile has been added, so the profile keeps a path
		// to a file that no longer exists.
		p12.delete();
		try {
			BindManagerDialog dlg = new BindManagerDialog(window, list, new AppSettings());
			dlg.setBlockOnOpen(false);
			dlg.open();
			Shell s = dlg.getShell();
			selectRow(s, 0);
			boolean[] told = { false };
			// The one-element array lets the lambda record that the error dialog appeared.
			onShell("Failed to copy bind profile", e -> {
				told[0] = true;
				click(button(e, "OK"));
			});
			click(button(s, "Copy"));
			assertTrue(told[0]);
			// After the failure, the table and the list still hold only the original profile, and
			// no copy is added.
			assertEquals(List.of("Strong"), rows(s));
			assertEquals(1, list.getCount());
			dlg.close();
		} finally {
			// The profile leaves the list whether the test passes or fails.
			list.removeBindProfile(strong);
		}
	}
}
