/*
 * Runs BindProfileWizard through BriritixWizardDialog to build profiles for the directory at
 * address(), choosing an authentication route on the second page and checking the BindProfile that
 * results. The open and fillAddress helpers take most tests past the address page in the same way.
 * open hands the wizard back through a one-element array, because the caller needs both the wizard
 * and the dialog. The simple-bind profile is checked by binding with it over an UnboundID
 * LDAPConnection. The strong-bind test creates a PKCS#12 identity, checks that the profile refers
 * to its own copy of it, and deletes the source file afterwards.
 */
package com.briritix.dsapigui.wizard;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.SASLParameters;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.dsapigui.x509.X509ManagerTest;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.widgets.ListBrowser;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.File;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class BindProfileWizardTest {

	private static int port() throws Exception {
		// The port is the digits after the last colon of address(); an address ending in :19389
		// gives 19389.
		return Integer.parseInt(address().substring(address().lastIndexOf(':') + 1));
	}

	/** Opens the wizard of a new profile, fills in its address page with the stand-in directory's address and goes on. */
	static BriritixWizardDialog open(BindProfileWizard[] wizard, boolean encrypted, String authentication) throws Exception {
		Shell parent = shell();
		// A null profile makes the wizard create a new one; the modify dialog later in this file
		// passes an existing profile in the same position.
		wizard[0] = new BindProfileWizard(true, null, encrypted, X509Manager.getPasswordProvider(),
				X509Manager.getDefaultIdentityFinder(), new AppSettings());
		BriritixWizardDialog dlg = new BriritixWizardDialog(parent, wizard[0]);
		dlg.setBlockOnOpen(false);
		dlg.open();
		fillAddress(dlg);
		// The caller names the authentication radio button: Simple, Anonymous, Kerberos or Strong.
		check(button(dlg.getShell(), authentication), true);
		click(button(dlg.getShell(), "&Next >"));
		return dlg;
	}

	/** Fills in the address page as a user would: an LDAP host and port, the display name following the host. */
	static void fillAddress(BriritixWizardDialog dlg) throws Exception {
		// The port is typed before the host. As the first test checks, the display name ends up
		// equal to the host.
		choose(find(page(dlg), Combo.class).get(0), "LDAP");
		List<Text> fields = find(page(dlg), Text.class);
		type(fields.get(1), String.valueOf(port()));
		type(fields.get(0), "127.0.0.1");
		click(button(dlg.getShell(), "&Next >"));
	}

	static Composite page(BriritixWizardDialog dlg) {
		return (Composite) dlg.getCurrentPage().getControl();
	}

	@Test
	void aSimpleBindProfileBindsWithItsDNAndPassword() throws Exception {
		BindProfileWizard[] wizard = new BindProfileWizard[1];
		BriritixWizardDialog dlg = open(wizard, true, "Simple");
		// The fields are the bind DN, the password and its confirmation; a confirmation that does
		// not match disables Next.
		List<Text> fields = find(page(dlg), Text.class);
		type(fields.get(0), "cn=Alice Smith,ou=People,o=Example,c=GB");
		type(fields.get(1), "alice-secret");
		type(fields.get(2), "not the same");
		assertFalse(button(dlg.getShell(), "&Next >").isEnabled());
		type(fields.get(2), "alice-secret");
		click(button(dlg.getShell(), "&Next >"));
		click(button(dlg.getShell(), "&Finish"));

		assertEquals(Window.OK, dlg.getReturnCode());
		BindProfile p = wizard[0].getBindProfile();
		assertEquals(BindProfile.BindType.SIMPLE, p.getBindType());
		assertEquals("127.0.0.1", p.getDisplayName());
		// Binding with the stored DN and password must succeed and a wrong password must fail with
		// INVALID_CREDENTIALS, which shows the profile holds the credentials the directory
		// accepts.
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", port())) {
			c.bind(p.getBindDN().toString(), p.getSimpleBindPassword());
			LDAPException refused = assertThrows(LDAPException.class, () -> c.bind(p.getBindDN().toString(), "wrong"));
			assertEquals(ResultCode.INVALID_CREDENTIALS, refused.getResultCode());
		}
		// The stored address string must equal address() exactly.
		assertEquals(address(), p.getBindProfileAddress().getStringRepresentation());
	}

	@Test
	void anonymousAndKerberosRoutesGiveTheirProfiles() throws Exception {
		BindProfileWizard[] wizard = new BindProfileWizard[1];
		BriritixWizardDialog dlg = open(wizard, false, "Anonymous");
		// On the anonymous route, Start TLS is stored as the forceTLS setting.
		check(button(page(dlg), "Start TLS"), true);
		click(button(dlg.getShell(), "&Finish"));
		BindProfile anonymous = wizard[0].getBindProfile();
		assertEquals(BindProfile.BindType.ANONYMOUS, anonymous.getBindType());
		assertEquals("true", anonymous.getSetting("forceTLS"));
		assertNull(anonymous.getBindDN());

		// Reuses the array slot, so the wizard made by open replaces the anonymous one.
		dlg = open(wizard, false, "Kerberos");
		// These choices set the GSSAPI mechanism, the SSF pair and the compatibility flag checked
		// below. Prefer Chaining is on the next page and ends up in profileCommonArgs.
		choose(find(page(dlg), Combo.class).get(0), "Data confidentiality Required");
		check(button(page(dlg), "Active Directory compatibility"), true);
		click(button(dlg.getShell(), "&Next >"));
		check(button(page(dlg), "Prefer Chaining"), true);
		click(button(dlg.getShell(), "&Finish"));
		BindProfile kerberos = wizard[0].getBindProfile();
		assertEquals(BindProfile.BindType.SASL, kerberos.getBindType());
		assertEquals("GSSAPI", kerberos.getSASLParameters().getSaslMechs());
		assertEquals(new SASLParameters.SSF(2, 65535), kerberos.getSASLParameters().getSSF());
		assertTrue(kerberos.getSASLParameters().getADCompatibility());
		assertTrue(kerberos.profileCommonArgs.getPreferChain());
		// A setting left untouched gets its default; verbose, for example, is false.
		assertEquals("false", kerberos.getSetting("verbose"));
	}

	@Test
	void anLdapsStrongBindShowsTheHelpOfItsAuthorizationId() throws Exception {
		// Built without the helpers so that LDAPS can be chosen instead of LDAP; no port is typed.
		BriritixWizardDialog dlg = new BriritixWizardDialog(shell(), new BindProfileWizard(true, null, true,
				X509Manager.getPasswordProvider(), X509Manager.getDefaultIdentityFinder(), new AppSettings()));
		dlg.setBlockOnOpen(false);
		dlg.open();
		choose(find(page(dlg), Combo.class).get(0), "LDAPS");
		type(find(page(dlg), Text.class).get(0), "127.0.0.1");
		click(button(dlg.getShell(), "&Next >"));
		check(button(dlg.getShell(), "Strong"), true);
		click(button(dlg.getShell(), "&Next >"));
		// The third field of the strong-bind page must carry a help tooltip.
		assertNotNull(find(page(dlg), Text.class).get(2).getToolTipText());
		dlg.close();
	}

	@Test
	void aStrongBindProfileKeepsItsOwnCopyOfTheIdentity() throws Exception {
		// The X.509 folder must exist before startCA and identity create files in it.
		X509Manager.getX509Dir().mkdirs();
		X509ManagerTest.startCA();
		X509ManagerTest.identity("alice.p12", "CN=Alice Smith,OU=People,O=Example,C=GB", "pass");
		File p12 = new File(X509Manager.getX509Dir(), "alice.p12");
		try {
			BindProfileWizard[] wizard = new BindProfileWizard[1];
			BriritixWizardDialog dlg = open(wizard, true, "Strong");
			List<Text> fields = find(page(dlg), Text.class);
			type(fields.get(0), p12.getPath());
			// A wrong passphrase keeps Next disabled; only the right one opens the identity.
			type(fields.get(1), "wrong");
			assertFalse(button(dlg.getShell(), "&Next >").isEnabled());
			type(fields.get(1), "pass");
			// The third field becomes the x509VerifyAuthz setting.
			type(fields.get(2), "dn:cn=admin");
			click(button(dlg.getShell(), "&Next >"));
			// Two more pages are passed with their defaults before Finish.
			click(button(dlg.getShell(), "&Next >"));
			click(button(dlg.getShell(), "&Finish"));

			BindProfile p = wizard[0].getBindProfile();
			assertEquals(BindProfile.BindType.STRONG, p.getBindType());
			// The bind DN comes from the identity's subject.
			assertEquals(new DN("cn=Alice Smith,ou=People,o=Example,c=GB"), p.getBindDN());
			assertEquals("dn:cn=admin", p.getSetting("x509VerifyAuthz"));
			File copy = new File(p.getBriritixX509IdentityFileName());
			// The profile points to a copy, not to the file that was chosen, and the identity it
			// loads comes from that copy.
			assertNotEquals(p12.getCanonicalFile(), copy.getCanonicalFile());
			assertEquals("pass", p.getIdentityPassphrase());
			assertEquals(copy.getPath(), p.getX509Identity().getFilename());

			// modified, it shows the identity's CA among the certificates it trusts
			BriritixWizardDialog modify = new BriritixWizardDialog(shell(), new BindProfileWizard(true, p, true,
					X509Manager.getPasswordProvider(), X509Manager.getDefaultIdentityFinder(), new AppSettings()));
			modify.setBlockOnOpen(false);
			modify.open();
			while (!(modify.getCurrentPage() instanceof VerifyIdentityWizPage))
				click(button(modify.getShell(), "&Next >"));
			assertEquals(1, find(page(modify), ListBrowser.class).get(0).getItemCount());
			modify.close();
		} finally {
			// Deletes only the source identity; the profile's copy is left where the wizard put
			// it.
			p12.delete();
		}
	}
}
