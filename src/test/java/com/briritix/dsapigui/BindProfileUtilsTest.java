/*
 * Tests BindProfileUtils against the profile file whose name BriritixBindProfiles gives: loading a
 * file encrypted with a passphrase, handling a change another program makes to the file, and
 * changing the passphrase. Each test writes a new file through newFile and answers the dialogs
 * through onShell, which must be set up before the call that opens them. An onShell set inside
 * another's handler waits for the dialog that the outer click opens. The passphrase a test sets is
 * cleared after it.
 */
package com.briritix.dsapigui;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.profile.EncryptionException;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.x509.X509Manager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BindProfileUtilsTest {

	private static final File FILE = file();

	/**
	 * Calling shell() first runs TestSupport's static setup, which loads the profiles from a new
	 * file, and creates the display before the file name is taken.
	 */
	private static File file() {
		shell();
		return new File(BriritixBindProfiles.getBriritixBindProfileFilename());
	}

	/** @return the profile list of a new file holding one simple-bind profile, saved with the passphrase given */
	private static BindProfileList newFile(String name, String passphrase) throws Exception {
		// Deleting the file first makes the load start from an empty list rather than from the
		// previous test's file.
		FILE.delete();
		BindProfileList list = BriritixBindProfiles.loadBriritixBindProfiles(null, null);
		BindProfile p = new BindProfile(new BindProfileAddress(new PresentationAddress(address())),
				new DN("cn=Alice Smith,ou=People,o=Example,c=GB"), "alice-secret");
		p.setDisplayName(name);
		list.addProfile(p);
		list.setPassphrase(passphrase);
		list.saveConfiguration();
		return list;
	}

	private static List<String> names(BindProfileList list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(list.getProfile(i).getDisplayName());
		return names;
	}

	/** Another program changes a profile's name in the file. */
	private static void renameInFile(String from, String to) throws Exception {
		// Renames the profile in the XML text and turns the "TestApp" value, saved by the second
		// test as lastupdater, into "OtherApp", so the file reads as written by another program.
		String xml = new String(Files.readAllBytes(FILE.toPath()), StandardCharsets.UTF_8);
		Files.write(FILE.toPath(), xml.replace("name=\"" + from + "\"", "name=\"" + to + "\"")
				.replace("value=\"TestApp\"", "value=\"OtherApp\"").getBytes(StandardCharsets.UTF_8));
	}

	private static void type(Shell s, int field, String text) {
		TestSupport.type(find(s, Text.class).get(field), text);
	}

	@AfterEach
	void forgetPassphrase() {
		X509Manager.setSodiumPassphrase(null);
	}

	@Test
	void loadsAnEncryptedFileOnceItsPassphraseIsGiven() throws Exception {
		newFile("Alice", "pp1");
		// Once saved with a passphrase, the password must not appear in the file as plain text.
		assertFalse(new String(Files.readAllBytes(FILE.toPath()), StandardCharsets.UTF_8).contains("alice-secret"));
		// Clears the private static bindProfileList by reflection, so that loadBindProfiles reads
		// the file again and asks for the passphrase.
		Field loaded = BriritixBindProfiles.class.getDeclaredField("bindProfileList");
		loaded.setAccessible(true);
		loaded.set(null, null);

		// First "wrong" is typed, then the error it brings is closed, then a second passphrase
		// dialog is given "pp1".
		onShell("Profile passphrase Required", s -> {
			type(s, 0, "wrong");
			onShell("Error Loading Bind Profiles", e -> {
				onShell("Profile passphrase Required", s2 -> {
					type(s2, 0, "pp1");
					click(button(s2, "OK"));
				});
				click(button(e, "OK"));
			});
			click(button(s, "OK"));
		});
		assertTrue(BindProfileUtils.loadBindProfiles(shell(), "TestApp", null, false, false));
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		assertEquals("alice-secret", list.getProfile(0).getSimpleBindPassword());
		assertEquals("pp1", X509Manager.getSodiumPassphrase());
		// The list now holds the decrypted file, so a reload with the wrong passphrase fails.
		assertThrows(EncryptionException.class, () -> list.reLoad("wrong"));
	}

	@Test
	void anOutsideChangeIsReloadedOverwrittenOrLeftAsTheUserChooses() throws Exception {
		BindProfileList list = newFile("Mine", null);
		list.addExtraInfo("lastupdater", "TestApp");
		list.saveConfiguration();
		list.reLoad(null);
		// Read back from a file saved without a passphrase, the profile has no simple-bind
		// password.
		assertNull(list.getProfile(0).getSimpleBindPassword());
		List<Boolean> told = new ArrayList<Boolean>();
		// The watcher records each changed flag it is given, and the test ends by expecting two
		// calls, both false.
		list.setBindProfileModifyWatcher(BindProfileUtils.getDefaultWatcherForBindProfile("TestApp",
				(changed, passphrase) -> told.add(changed)));

		renameInFile("Mine", "Theirs");
		// No dialog is scripted here: nothing has changed in memory, so the rename is taken in
		// directly.
		BindProfileUtils.reloadBindProfiles("TestApp");
		assertEquals(List.of("Theirs"), names(list));

		renameInFile("Theirs", "Theirs 2");
		// Both sides have now changed the name, so saveConfiguration opens Bind Profile Modified,
		// and Reload takes the file's name in place of the local one.
		list.getProfile(0).setDisplayName("Ours");
		onShell("Bind Profile Modified", s -> {
			onShell("BindProfile Information Reloaded", i -> click(button(i, "OK")));
			click(button(s, "Reload"));
		});
		list.saveConfiguration();
		assertEquals(List.of("Theirs 2"), names(list));

		renameInFile("Theirs 2", "Theirs 3");
		list.getProfile(0).setDisplayName("Ours");
		onShell("Bind Profile Modified", s -> {
			// The trailing space matches the dialog's title. Overwrite keeps the local name and
			// writes it over the file, as the reload after it shows.
			onShell("BindProfile Information Overwritten ", i -> click(button(i, "OK")));
			click(button(s, "Overwrite"));
		});
		list.saveConfiguration();
		list.reLoad(null);
		assertEquals(List.of("Ours"), names(list));

		renameInFile("Ours", "Theirs 4");
		list.getProfile(0).setDisplayName("Ours again");
		// Cancel keeps the name in memory and leaves the file as the other program wrote it, as
		// the reload shows.
		onShell("Bind Profile Modified", s -> click(button(s, "Cancel")));
		list.saveConfiguration();
		assertEquals(List.of("Ours again"), names(list));
		list.reLoad(null);
		assertEquals(List.of("Theirs 4"), names(list));
		assertEquals(List.of(false, false), told);
	}

	@Test
	void changingThePassphraseAsksForTheOldOneAndReencryptsTheFile() throws Exception {
		BindProfileList list = newFile("Alice", "pp1");
		X509Manager.setSodiumPassphrase("pp1");
		// The fields are the old passphrase, the new one and the new one again; a wrong old
		// passphrase brings a verification error and then the dialog again.
		onShell("Change Profile passphrase", s -> {
			type(s, 0, "not the old one");
			type(s, 1, "pp2");
			type(s, 2, "pp2");
			onShell("Passphrase Verification Error", e -> {
				onShell("Change Profile passphrase", s2 -> {
					type(s2, 0, "pp1");
					type(s2, 1, "pp2");
					type(s2, 2, "pp2");
					onShell("Passphrase Changed", i -> click(button(i, "OK")));
					click(button(s2, "OK"));
				});
				click(button(e, "OK"));
			});
			click(button(s, "OK"));
		});
		assertTrue(BindProfileUtils.changeBindProfilePassphrase(shell()));

		// The file has been encrypted again: the old passphrase no longer opens it and the new one
		// does.
		assertThrows(EncryptionException.class, () -> list.reLoad("pp1"));
		list.reLoad("pp2");
		assertEquals("alice-secret", list.getProfile(0).getSimpleBindPassword());
	}
}
