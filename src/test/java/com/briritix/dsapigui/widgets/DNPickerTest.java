/*
 * Tests DNPicker and DX_DNString, the widgets that take a DN typed by hand or picked from a DIT
 * browser dialog. The picker stays valid with a warning for a parsable DN that names no entry, and
 * is invalid for text that is not a DN or is empty. DX_DNString also rejects DNs outside its given
 * subtree, which disables OK.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapigui.dialog.DX_DNString;
import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

class DNPickerTest {

	private static final String PEOPLE = "ou=People,o=Example,c=GB";

	/** As a user picks Alice in J1's dialog. */
	private static void pickAlice(Shell s) {
		Tree tree = find(s, Tree.class).get(0);
		select(tree, expand(expand(expand(expand(tree.getItems(), "<World>").getItems(), "c=GB").getItems(), "o=Example").getItems(), "ou=People")
				.getItems()[0]);
		click(button(s, "OK"));
	}

	@Test
	void picksADNThroughTheDITBrowser() throws Exception {
		Composite parent = new Composite(shell(), SWT.NONE);
		// The content provider is built over a bound connection, so the tree shows the live
		// directory.
		DNPicker picker = new DNPicker(parent, SWT.NONE, "Manager", null, "The manager", null,
				new DSADITContentProvider(bind(), null, null, null), true, false);
		onShell("Choose a DN for Manager", DNPickerTest::pickAlice);
		click(button(parent, "Pick..."));
		assertEquals(new DN("cn=Alice Smith," + PEOPLE), picker.getDN());
		assertTrue(picker.isValid());
		assertFalse(picker.hasWarning());

		Text text = find(parent, Text.class).get(0);
		// The DN parses but names no entry, so the picker stays valid with a warning once the
		// lookup has finished.
		type(text, "cn=Nobody," + PEOPLE);
		waitUntil(() -> picker.hasWarning());
		assertTrue(picker.isValid());
		type(text, "not a DN");
		waitUntil(() -> !picker.isValid());
		assertNull(picker.getDN());
		// An empty value is invalid, and the tooltip gives the reason.
		type(text, "");
		waitUntil(() -> text.getToolTipText().equals("An empty value is not allowed"));
		assertFalse(picker.isValid());
		assertNull(picker.getDN());
		parent.dispose();
	}

	@Test
	void dnStringTakesAPickedOrTypedDNWithinItsSubtree() throws Exception {
		DSADITContentProvider dcp = new DSADITContentProvider(bind(), null, null, null);
		ExtensibleDialog dlg = new ExtensibleDialog(shell(), "Entry");
		// DNs are limited to the subtree below o=Example,c=GB.
		DX_DNString dx = new DX_DNString(dlg, dcp, null, "Entry", null, new DN("o=Example,c=GB"), false);
		dlg.setBlockOnOpen(false);
		dlg.open();
		onShell("DIT Browser", DNPickerTest::pickAlice);
		click(button(dlg.getShell(), "Pick"));
		Text text = find(dlg.getShell(), Text.class).get(0);
		assertEquals("cn=Alice Smith," + PEOPLE, text.getText());

		// A DN outside the subtree is refused through the tooltip and a disabled OK.
		type(text, "o=Elsewhere");
		waitUntil(() -> "DN must be within the subtree: o=Example,c=GB".equals(text.getToolTipText()));
		assertFalse(button(dlg.getShell(), "OK").isEnabled());
		// Set directly rather than typed; a DN inside the subtree re-enables OK and becomes the
		// result.
		text.setText("cn=Bob Jones," + PEOPLE);
		click(button(dlg.getShell(), "OK"));
		assertEquals(Window.OK, dlg.getReturnCode());
		assertEquals(new DN("cn=Bob Jones," + PEOPLE), dx.getResult());
	}
}
