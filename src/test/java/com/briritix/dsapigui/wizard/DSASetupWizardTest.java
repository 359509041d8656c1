/*
 * Drives DSASetupWizard page by page and checks what it writes: a dsa.properties file in the
 * chosen folder under the JUnit temporary directory, and the bind profiles it adds to the shared
 * BriritixBindProfiles list. The list persists between tests, so each test records its size first
 * and afterwards removes every profile past that count and saves the file. The top-level tests
 * build a DSA from the sample template, a shadow of the directory at address(), and a failover
 * copy of it. The nested Rules tests cover ports in use, an unresolved host, mismatched passwords,
 * a service already listening, a mandated address type and a supplier without a manager. The next
 * and finish helpers assert that their button is enabled before clicking, so a page that does not
 * validate fails the test at once.
 */
package com.briritix.dsapigui.wizard;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.standin.StandInDirectory;
import com.briritix.swt.StyledBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DSASetupWizardTest {

	@TempDir
	File dir;
	private int profiles;

	@BeforeEach
	void countProfiles() {
		// Called before the list is read; the count taken here marks where this test's profiles
		// will begin.
		shell();
		profiles = list().getCount();
	}

	/** Takes the profiles a test added off the list and out of the file. */
	@AfterEach
	void removeProfiles() throws Exception {
		// The profiles a test adds sit at index profiles and after, so removing that index
		// repeatedly empties the tail. Saving then writes the trimmed list back to the profiles
		// file.
		while (list().getCount() > profiles)
			list().removeBindProfile(list().getProfile(profiles));
		list().saveConfiguration();
	}

	@Test
	void aDSAFromTheSampleTemplate() throws Exception {
		WizardDialog dlg = open(new DSASetupWizard(sampleTemplate()));
		List<Text> dns = find(page(dlg), Text.class);
		// The third text holds the DSA DN, which is derived from the naming context in the second
		// text.
		assertEquals("cn=dsa,o=Sample,c=GB", dns.get(2).getText());
		// Sends FocusIn before typing, as a user's click would. The DSA DN then follows the new
		// naming context: o=Trial,c=GB gives cn=dsa,o=Trial,c=GB.
		dns.get(1).notifyListeners(SWT.FocusIn, new Event());
		type(dns.get(1), "o=Trial,c=GB");
		assertEquals("cn=dsa,o=Trial,c=GB", find(page(dlg), Text.class).get(2).getText());
		next(dlg);

		type(find(page(dlg), Text.class).get(0), "127.0.0.1");
		check(button(page(dlg), "LDAP"), true);
		check(button(page(dlg), "DAP"), true);
		radio(page(dlg), "Alternate 4: 49389 / 49999");
		next(dlg);

		List<Text> names = find(page(dlg), Text.class);
		// The second profile name defaults to Operator (dsa).
		assertEquals("Operator (dsa)", names.get(1).getText());
		type(names.get(0), "Trial DSA");
		type(names.get(2), new File(dir, "trial").getPath());
		next(dlg);

		List<Text> passwords = find(page(dlg), Text.class);
		type(passwords.get(0), "manager-pw");
		type(passwords.get(1), "manager-pw");
		// SCRAM hashing is on by default, so password.1 is stored as a verifier, which
		// scramVerifies checks below.
		assertTrue(button(page(dlg), "Hash all passwords using SCRAM-SHA-1").getSelection());
		next(dlg);

		check(button(page(dlg), "Users may change their own entries"), true);
		next(dlg);
		check(button(page(dlg), "Auditors"), true);
		next(dlg);
		assertTrue(summary(dlg).contains("cn=dsa,o=Trial,c=GB"));
		finish(dlg);

		Properties dsa = settings("trial");
		assertEquals("cn=dsa,o=Trial,c=GB", dsa.getProperty("dsaDN"));
		// In the stored value the itot address comes first and the ldap address second.
		assertEquals("URI+0000+URL+itot://127.0.0.1:49999|URI+0000+URL+ldap://127.0.0.1:49389", dsa.getProperty("presentationAddress"));
		assertEquals("cn=Manager,o=Trial,c=GB", dsa.getProperty("manager"));
		// The manager is cn=Manager under the naming context. The choices made on the last two
		// pages are stored as rule.3 and, after the two default groups, as group.3.
		assertEquals("cn=Manager,o=Trial,c=GB", dsa.getProperty("password.1.dn"));
		assertTrue(scramVerifies(dsa.getProperty("password.1"), "manager-pw"));
		assertEquals("Users may change their own entries", dsa.getProperty("rule.3"));
		assertEquals(List.of("Administrators", "Operators", "Auditors"),
				List.of(dsa.getProperty("group.1"), dsa.getProperty("group.2"), dsa.getProperty("group.3")));

		// The manager profile is looked up by the DSA DN and carries the display name and password
		// typed in the wizard. The operator profile is the last one in the list.
		BindProfile manager = list().getProfile(new DN("cn=dsa,o=Trial,c=GB"));
		assertEquals("Trial DSA", manager.getDisplayName());
		assertEquals(new DN("cn=Manager,o=Trial,c=GB"), manager.getBindDN());
		assertEquals("manager-pw", manager.getSimpleBindPassword());
		assertEquals("URI+0000+URL+ldap://127.0.0.1:49389", manager.getBindProfileAddress().toString());
		// Modify... on the new profile, which has no session settings stored, opens with the default ones
		assertNull(manager.profileCommonArgs);
		// The wizard is only created, never opened, which is enough to read the defaults of its
		// common-args page.
		BindProfileWizard modify = new BindProfileWizard(true, manager, false, null, null, new AppSettings());
		WizardDialog edit = new WizardDialog(shell(), modify);
		edit.create();
		assertTrue(((CommonArgsWizPage) modify.getPage(CommonArgsWizPage.pageName)).getCommonArgs().getRequestPasswordPolicy());
		edit.close();
		BindProfile operator = list().getProfile(list().getCount() - 1);
		assertEquals("Operator (dsa)", operator.getDisplayName());
		assertEquals(new DN("cn=Operator,o=Trial,c=GB"), operator.getBindDN());
		// Read before removeProfiles saves, so both names must already have been written by
		// Finish.
		String file = new String(Files.readAllBytes(Paths.get(BriritixBindProfiles.getCurrentBindProfileFilename())), StandardCharsets.UTF_8);
		assertTrue(file.contains("Trial DSA") && file.contains("Operator (dsa)"));
	}

	@Test
	void aShadowOfTheStandInDSA() throws Exception {
		// supplier(true) adds a profile that binds as ALICE. The shadow test passes false as the
		// second argument here, and the failover test passes true.
		DSASetupWizard wizard = new DSASetupWizard(supplier(true), false);
		WizardDialog dlg = open(wizard);
		// The DSA DN defaults to cn=dsa-shadow,o=Example,c=GB.
		assertEquals("cn=dsa-shadow,o=Example,c=GB", find(page(dlg), Text.class).get(0).getText());
		next(dlg);
		fillAddressAndFolder(dlg, "shadow", "Stand-in DSA");
		next(dlg);
		// the manager's naming context is shadowed, and not offered as a choice
		assertTrue(find(page(dlg), Button.class).stream().noneMatch(b -> b.getText().startsWith("c=GB")));
		next(dlg);
		// Next stays disabled until an authentication method for the shadow is chosen.
		assertFalse(button(dlg.getShell(), "&Next >").isEnabled());
		check(button(page(dlg), "Simple"), true);
		List<Text> passwords = find(page(dlg), Text.class);
		type(passwords.get(0), "shadow-pw");
		type(passwords.get(1), "shadow-pw");
		next(dlg);
		assertTrue(summary(dlg).contains("Authentication will be configured as Simple"));
		finish(dlg);

		Properties dsa = settings("shadow");
		assertEquals("cn=dsa-shadow,o=Example,c=GB", dsa.getProperty("dsaDN"));
		assertEquals(StandInDirectory.DSA_DN, dsa.getProperty("supplier"));
		assertEquals("Simple", dsa.getProperty("shadowAuth"));
		assertEquals("shadow-pw", dsa.getProperty("shadowAuth.password"));
		assertEquals("c=GB", dsa.getProperty("namingContext.1"));
		BindProfile manager = list().getProfile(new DN("cn=dsa-shadow,o=Example,c=GB"));
		assertSame(manager, wizard.getBindProfile());
		// The name typed equals the supplier profile's display name, so the new profile gets "
		// (2)" appended.
		assertEquals("Stand-in DSA (2)", manager.getDisplayName());
		// The shadow's manager profile binds with the supplier's DN and password.
		assertEquals(new DN(ALICE), manager.getBindDN());
		assertEquals("alice-secret", manager.getSimpleBindPassword());
	}

	@Test
	void aFailoverCopyOfTheStandInDSA() throws Exception {
		BindProfile master = supplier(true);
		WizardDialog dlg = open(new DSASetupWizard(master, true));
		next(dlg);
		fillAddressAndFolder(dlg, "failover", null);
		next(dlg);
		assertTrue(summary(dlg).contains("cn=dsa-failover,o=Example,c=GB"));
		finish(dlg);

		Properties dsa = settings("failover");
		// failoverOf names the master DSA, and FailoverGroups maps both the copy and the master to
		// a group named by the master's DN.
		assertEquals(StandInDirectory.DSA_DN, dsa.getProperty("failoverOf"));
		assertEquals("c=GB", dsa.getProperty("namingContext.1"));
		DN group = new DN(StandInDirectory.DSA_DN);
		assertEquals(group, FailoverGroups.getGroupOfDSA(new DN("cn=dsa-failover,o=Example,c=GB")));
		assertEquals(group, FailoverGroups.getGroupOfDSA(group));
	}

	@Nested
	class Rules {

		@Test
		void aPortInUseIsNotOffered() throws Exception {
			// listen returns null if 39389 is already taken. try-with-resources does not close a
			// null resource, and either way the port is busy while the test runs.
			try (ServerSocket inUse = listen(39389)) {
				WizardDialog dlg = open(new DSASetupWizard(sampleTemplate()));
				next(dlg);
				type(find(page(dlg), Text.class).get(0), "127.0.0.1");
				// Alternate 3 is chosen first. Once LDAP is checked, the wizard finds 39389 busy,
				// disables and clears that choice, and selects Alternate 4; waitUntil allows for
				// that happening after the clicks.
				radio(page(dlg), "Alternate 3: 39389 / 39999");
				check(button(page(dlg), "LDAP"), true);
				Button alternate3 = button(page(dlg), "Alternate 3: 39389 / 39999");
				waitUntil(() -> !alternate3.isEnabled() && !alternate3.getSelection());
				assertTrue(button(page(dlg), "Alternate 4: 49389 / 49999").getSelection(), "the next ports are chosen");
				dlg.close();
			}
		}

		@Test
		void anUnresolvedHostAndMismatchedPasswordsStopTheWizard() throws Exception {
			DSASetupWizard wizard = new DSASetupWizard(sampleTemplate());
			WizardDialog dlg = open(wizard);
			next(dlg);
			// A name under .invalid cannot resolve, yet the page still allows Next; the failure
			// shows only in the summary.
			type(find(page(dlg), Text.class).get(0), "no-such-host.invalid");
			check(button(page(dlg), "LDAP"), true);
			next(dlg);
			List<Text> names = find(page(dlg), Text.class);
			type(names.get(1), "");
			assertFalse(button(dlg.getShell(), "&Next >").isEnabled(), "a user profile without a name");
			type(names.get(1), "Operator");
			type(names.get(2), new File(dir, "unresolved").getPath());
			next(dlg);
			List<Text> passwords = find(page(dlg), Text.class);
			// The third and fourth fields are a password and its confirmation; a typo in the
			// confirmation disables Next.
			type(passwords.get(2), "operator-pw");
			type(passwords.get(3), "operator-typo");
			assertFalse(button(dlg.getShell(), "&Next >").isEnabled());
			type(passwords.get(3), "operator-pw");
			next(dlg);
			next(dlg);
			next(dlg);
			// The summary gets this message only after the wizard's checks, so the test waits for
			// it; Finish must then stay disabled.
			waitUntil(() -> summary(dlg).contains("Hostname could not be resolved: no-such-host.invalid"));
			assertFalse(button(dlg.getShell(), "&Finish").isEnabled());
			dlg.close();
		}

		@Test
		void aServiceListeningOnTheAddressStopsTheWizard() throws Exception {
			// Port 0 takes any free port, and the open socket keeps it listening while the wizard
			// checks the address.
			try (ServerSocket inUse = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
				DSACreationTemplate ct = sampleTemplate();
				// The template's address is replaced by the one in use, so the address page needs
				// no input.
				ct.pa = new PresentationAddress("URI+0000+URL+ldap://127.0.0.1:" + inUse.getLocalPort());
				WizardDialog dlg = open(new DSASetupWizard(ct));
				next(dlg);
				next(dlg);
				type(find(page(dlg), Text.class).get(2), new File(dir, "inuse").getPath());
				next(dlg);
				next(dlg);
				next(dlg);
				next(dlg);
				waitUntil(() -> summary(dlg).contains("A service is already listening on port " + inUse.getLocalPort()));
				assertFalse(button(dlg.getShell(), "&Finish").isEnabled());
				dlg.close();
			}
		}

		@Test
		void aMandatedAddressTypeStaysChosen() throws Exception {
			// addPages is overridden so that the requirement is set after the pages exist but
			// before the dialog shows them.
			WizardDialog dlg = open(new DSASetupWizard(sampleTemplate()) {
				@Override
				public void addPages() {
					super.addPages();
					((DSAPresAddrPage) getPage(DSAPresAddrPage.pageName)).setAddressTypesRequired(NetworkAddress.Type.LDAP);
				}
			});
			next(dlg);
			Button ldap = button(page(dlg), "LDAP");
			assertTrue(ldap.getSelection());
			// The required type is checked and cannot be unchecked.
			assertFalse(ldap.isEnabled());
			type(find(page(dlg), Text.class).get(0), "127.0.0.1");
			next(dlg);
			dlg.close();
		}

		@Test
		void withoutAManagerNoNamingContextIsMandatory() throws Exception {
			WizardDialog dlg = open(new DSASetupWizard(supplier(false), false));
			next(dlg);
			fillAddressAndFolder(dlg, "anonymous", null);
			assertTrue(find(page(dlg), Text.class).size() == 2, "the superuser's password is asked for");
			next(dlg);
			// The supplier's naming context is offered but left unchecked.
			Button nc = button(page(dlg), "c=GB (mastered on supplier DSA)");
			assertFalse(nc.getSelection());
			dlg.close();
		}
	}

	private static final String ALICE = "cn=Alice Smith,ou=People,o=Example,c=GB";

	/**
	 * Every test shares this one list.
	 */
	private static BindProfileList list() {
		return BriritixBindProfiles.getBindProfileList();
	}

	private static DSACreationTemplate sampleTemplate() throws Exception {
		try (InputStream in = DSACreationTemplate.class.getResourceAsStream("sample-template.properties")) {
			return DSACreationTemplate.read(in);
		}
	}

	/** @return the stand-in DSA's profile, binding as Alice or anonymously, added to the list */
	private static BindProfile supplier(boolean asAlice) throws Exception {
		// The profile is given known DSA details for StandInDirectory.DSA_DN at the same address
		// and is added to the shared list, so removeProfiles takes it off after the test.
		PresentationAddress pa = new PresentationAddress(address());
		BindProfileAddress bpa = new BindProfileAddress(pa);
		BindProfile p = asAlice ? new BindProfile(bpa, new DN(ALICE), "alice-secret") : new BindProfile(bpa);
		p.setDisplayName("Stand-in DSA");
		p.setKnownDsaDetails(new AccessPoint(new DN(StandInDirectory.DSA_DN), pa), true);
		list().addProfile(p);
		return p;
	}

	private static WizardDialog open(DSASetupWizard wizard) {
		WizardDialog dlg = new WizardDialog(shell(), wizard);
		dlg.setBlockOnOpen(false);
		dlg.open();
		return dlg;
	}

	private static Composite page(WizardDialog dlg) {
		return (Composite) dlg.getCurrentPage().getControl();
	}

	private static void next(WizardDialog dlg) {
		Button next = button(dlg.getShell(), "&Next >");
		// The message names the page whose Next was disabled.
		assertTrue(next.isEnabled(), "Next on " + dlg.getCurrentPage().getName());
		click(next);
	}

	private static void finish(WizardDialog dlg) {
		Button finish = button(dlg.getShell(), "&Finish");
		assertTrue(finish.isEnabled());
		// a failed setup's error dialog is closed after a while, so that the test fails rather than waits
		Display.getDefault().timerExec(5000, () -> Arrays.stream(Display.getDefault().getShells())
				.filter(s -> s.getText().equals("DSA Setup Failed")).forEach(Shell::close));
		click(finish);
		// A dialog that has closed has a null shell.
		assertTrue(dlg.getShell() == null, "the wizard closed");
	}

	/** Chooses one radio button of a group, as a user would. */
	private static void radio(Composite page, String text) {
		Button b = button(page, text);
		// check sets only one button, and SWT's setSelection does not clear a radio button's
		// siblings, so each radio in the group is cleared first.
		for (Button other: find(b.getParent(), Button.class)) {
			if ((other.getStyle() & SWT.RADIO) != 0)
				other.setSelection(false);
		}
		check(b, true);
	}

	/** Fills in the address page (LDAP on 127.0.0.1, the alternate 2 ports) and the folder page, and the profile's name if given. */
	private void fillAddressAndFolder(WizardDialog dlg, String folder, String name) {
		type(find(page(dlg), Text.class).get(0), "127.0.0.1");
		check(button(page(dlg), "LDAP"), true);
		radio(page(dlg), "Alternate 2: 29389 / 29999");
		next(dlg);
		List<Text> names = find(page(dlg), Text.class);
		if (name != null)
			type(names.get(0), name);
		// The folder is in the last text field, however many fields the page has.
		type(names.get(names.size() - 1), new File(dir, folder).getPath());
		next(dlg);
	}

	private static String summary(WizardDialog dlg) {
		return find(page(dlg), StyledBrowser.class).get(0).getText();
	}

	private Properties settings(String folder) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(new File(dir, folder), "dsa.properties"))) {
			p.load(in);
		}
		return p;
	}

	/** @return a socket listening on the port of 127.0.0.1, or null if something listens there already */
	private static ServerSocket listen(int port) throws Exception {
		try {
			return new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return null;
		}
	}

	/** @return true if the SCRAM-SHA-1 verifier of RFC 5803 is that of the password */
	private static boolean scramVerifies(String verifier, String password) throws Exception {
		// Splitting on $ and : turns SCRAM-SHA-1$i:salt$stored:server into five parts: the scheme,
		// the iteration count, the salt, StoredKey and ServerKey.
		String[] part = verifier.split("[$:]");
		// SaltedPassword is PBKDF2 with HMAC-SHA1, a 160-bit output and the stored salt and count.
		// StoredKey is SHA-1 of HMAC(SaltedPassword, "Client Key") and is compared with part 3;
		// ServerKey is not checked.
		byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
				new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(part[2]), Integer.parseInt(part[1]), 160)).getEncoded();
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(salted, "HmacSHA1"));
		byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(mac.doFinal("Client Key".getBytes(StandardCharsets.UTF_8)));
		return part[0].equals("SCRAM-SHA-1") && Arrays.equals(storedKey, Base64.getDecoder().decode(part[3]));
	}
}
