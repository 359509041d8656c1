/*
 * Tests BindDetailsBrowser and CommonArgsBrowser. The first test builds a bind profile address
 * from a protocol, host and port, takes a bind DN picked from the directory tree together with a
 * password, and checks that a bad DN or empty port undoes that. A read-only editor must return an
 * advanced address unchanged. CommonArgsBrowser must reflect the tabs' edits, keep the verbose
 * flag in AppSettings, and drop signing when the security tab is hidden.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class BindDetailsBrowserTest {

	@Test
	void givesTheAddressBindDNAndPasswordEnteredOrPicked() throws Exception {
		Composite parent = new Composite(shell(), SWT.NONE);
		BindDetailsBrowser details = new BindDetailsBrowser(parent, SWT.NONE);
		choose(find(parent, Combo.class).get(0), "LDAP");
		List<Text> fields = find(parent, Text.class);
		// The port is the text after the last ':' of the server address; Text 0 is the host, 1 the
		// port, 2 the bind DN and 3 the password.
		String port = address().substring(address().lastIndexOf(':') + 1);
		type(fields.get(1), port);
		type(fields.get(0), "127.0.0.1");
		assertEquals(address(), details.getBindProfileAddress().getStringRepresentation());

		// Registered before the click because the picker dialog opens modally; it walks <World>,
		// c=GB, o=Example and ou=People and takes the first child.
		onShell("Pick an entry to use for the bind DN", s -> {
			Tree tree = find(s, Tree.class).get(0);
			select(tree, expand(expand(expand(expand(tree.getItems(), "<World>").getItems(), "c=GB").getItems(),
					"o=Example").getItems(), "ou=People").getItems()[0]);
			click(button(s, "OK"));
		});
		click(button(parent, "Pick..."));
		type(fields.get(3), "alice-secret");
		assertEquals(new DN("cn=Alice Smith,ou=People,o=Example,c=GB"), details.getBindDn());
		assertEquals("alice-secret", details.getPassword());
		assertTrue(details.areBindDetailsComplete());

		// A bad DN makes the bind DN null and the details incomplete, and clearing the port drops
		// the whole address.
		type(fields.get(2), "not a DN");
		assertNull(details.getBindDn());
		assertFalse(details.areBindDetailsComplete());
		type(fields.get(1), "");
		assertNull(details.getBindProfileAddress());
		parent.dispose();
	}

	@Test
	void aReadOnlyEditorLeavesAnAdvancedAddressAlone() throws Exception {
		Composite parent = new Composite(shell(), SWT.NONE);
		BPAEditor.BPAEOptions options = new BPAEditor.BPAEOptions();
		options.setReadOnly(true);
		// An address carrying a selector; with read-only options, the Add and Selectors buttons
		// are disabled and the address is given back as it came.
		String advanced = "\"t1\"/URI+0000+URL+itot://localhost:102";
		BindDetailsBrowser details = new BindDetailsBrowser(parent, SWT.NONE, true,
				new BindProfileAddress(new PresentationAddress(advanced)), null, null, options);
		assertFalse(button(parent, " Add... ").isEnabled());
		assertFalse(button(parent, " Selectors... ").isEnabled());
		assertEquals(advanced, details.getBindProfileAddress().getStringRepresentation());
		parent.dispose();
	}

	@Test
	void commonArgumentsReflectWhatWasEdited() {
		Composite parent = new Composite(shell(), SWT.NONE);
		CommonArgs original = new CommonArgs();
		original.setTimeLimit(30);
		AppSettings settings = new AppSettings();
		CommonArgsBrowser browser = new CommonArgsBrowser(parent, original, settings);
		TabFolder tabs = find(parent, TabFolder.class).get(0);
		assertEquals(List.of("Chaining", "Limits", "Advanced", "Application"),
				List.of(tabs.getItems()).stream().map(TabItem::getText).toList());
		// Only the value set on the original shows up in the text form.
		assertEquals("timeLimit=30", browser.getCurrentCommonArgs().getStringRepresentation());

		check(button(parent, "Prefer Chaining"), true);
		check(button(parent, "Manage DsaIT (EXPERT)"), true);
		// Text 1 is the size limit and Text 2 the time limit; clearing the time limit turns the
		// original 30 into -1.
		type(find(parent, Text.class).get(1), "10");
		type(find(parent, Text.class).get(2), "");
		check(button(parent, "Verbose"), true);
		CommonArgs edited = browser.getCurrentCommonArgs();
		assertTrue(edited.getPreferChain() && edited.getManageDsaIT());
		assertEquals(10, edited.getSizeLimit());
		assertEquals(-1, edited.getTimeLimit());
		assertFalse(edited.getSigned());
		// Verbose is an application setting, so it appears in AppSettings rather than in
		// CommonArgs.
		assertEquals("true", settings.getUpdatedSettings(null).get("verbose"));

		// Showing secure options puts a Security tab first; hiding it makes signed false even
		// though its box stays checked.
		browser.showSecureOptions(true);
		assertEquals("Security", tabs.getItems()[0].getText());
		check(button(parent, "Sign Operations"), true);
		assertTrue(browser.getCurrentCommonArgs().getSigned());
		browser.showSecureOptions(false);
		assertFalse(browser.getCurrentCommonArgs().getSigned());

		// With every option cleared, getCurrentCommonArgs gives null rather than an empty object.
		check(button(parent, "Prefer Chaining"), false);
		check(button(parent, "Manage DsaIT (EXPERT)"), false);
		type(find(parent, Text.class).get(1), "");
		assertNull(browser.getCurrentCommonArgs());
		parent.dispose();
	}
}
