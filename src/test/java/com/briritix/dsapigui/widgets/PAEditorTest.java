/*
 * Drives the presentation-address widgets through the SWT event loop: DX_PresentationAddress
 * inside an ExtensibleDialog, PAEditor's table, PAStringEditor's text field and NAEditor. Each
 * nested dialog is answered by an onShell handler set up before the button click that opens it.
 * Results are read back as PresentationAddress or NetworkAddress values and compared by their
 * string forms.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.dialog.ExtensibleDialog;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class PAEditorTest {

	/**
	 * The address every editor starts from; the expected strings below are built from it.
	 */
	private static final String ITOT = "URI+0000+URL+itot://localhost:102";

	@Test
	void editsAPresentationAddressThroughItsDialogs() throws Exception {
		ExtensibleDialog dlg = new ExtensibleDialog(shell(), "Presentation Address");
		DX_PresentationAddress dx = new DX_PresentationAddress(dlg, new PresentationAddress(ITOT));
		dlg.setBlockOnOpen(false);
		dlg.open();

		// This handler is registered before the click on " Add... " that opens the Network Address
		// dialog; it types the port into the second field and the host into the first.
		onShell("Network Address", s -> {
			choose(find(s, Combo.class).get(0), "LDAP");
			List<Text> fields = find(s, Text.class);
			type(fields.get(1), "6789");
			type(fields.get(0), "127.0.0.1");
			click(button(s, "OK"));
		});
		click(button(dlg.getShell(), " Add... "));
		// The fifth text field of the Selectors dialog receives t1, which the result then shows
		// quoted in front of the whole address list.
		onShell("Selectors", s -> {
			type(find(s, Text.class).get(4), "t1");
			click(button(s, "OK"));
		});
		click(button(dlg.getShell(), " Selectors... "));
		// The new LDAP address is appended after the original one, joined by |, and the selector
		// prefixes the whole value.
		assertEquals("\"t1\"/" + ITOT + "|URI+0000+URL+ldap://127.0.0.1:6789", dx.getPresentationAddress().toString());

		// Invalid text must disable OK. The valid ITOT that follows then replaces the whole value,
		// selector and added address included, as the last assertion of the test shows.
		onShell("Presentation Address string representation", s -> {
			type(find(s, Text.class).get(0), "not an address");
			assertFalse(button(s, "OK").isEnabled());
			type(find(s, Text.class).get(0), ITOT);
			click(button(s, "OK"));
		});
		click(button(dlg.getShell(), " Advanced... "));
		click(button(dlg.getShell(), "OK"));
		assertEquals(Window.OK, dlg.getReturnCode());
		assertEquals(ITOT, dx.getPresentationAddress().toString());
	}

	/** @return whether a double-click on the address list opened the dialog to edit an address */
	private static boolean doubleClickOpensEdit(Table table) {
		// Slot 0 records whether the edit dialog appeared and slot 1 records that the timer ran.
		// The timer is queued before the event, so if the listener opens a modal dialog, the timer
		// runs inside that dialog's event loop and closes it.
		boolean[] opened = new boolean[2];
		Display.getDefault().timerExec(500, () -> {
			for (Shell s: Display.getDefault().getShells()) {
				if ("Network Address".equals(s.getText())) {
					opened[0] = true;
					s.close();
				}
			}
			opened[1] = true;
		});
		table.notifyListeners(SWT.DefaultSelection, new Event());
		// Waits for the timer in either case, so a false result means no such dialog was showing
		// when it fired, 500 ms later.
		waitUntil(() -> opened[1]);
		return opened[0];
	}

	@Test
	void doubleClickEditsOnlyASelectedAddressOfAnEditableEditor() throws Exception {
		Composite parent = new Composite(shell(), SWT.NONE);
		PAEditor.PAEOptions readOnly = new PAEditor.PAEOptions();
		readOnly.setReadOnly(true);
		PAEditor editor = new PAEditor(parent, SWT.NONE, new PresentationAddress(ITOT), readOnly);
		Table table = find(editor, Table.class).get(0);
		// A row is selected and the selection is announced, so only read-only mode can account for
		// no dialog opening.
		table.setSelection(0);
		table.notifyListeners(SWT.Selection, new Event());
		assertFalse(doubleClickOpensEdit(table), "read-only");

		editor = new PAEditor(parent, SWT.NONE, new PresentationAddress(ITOT), new PAEditor.PAEOptions());
		// The second editor has nothing selected, so the double-click must open nothing and leave
		// the address as it was given.
		assertFalse(doubleClickOpensEdit(find(editor, Table.class).get(0)), "nothing selected");
		assertEquals(ITOT, editor.getPresentationAddress().toString());
		parent.dispose();
	}

	@Test
	void stringEditorAcceptsTheAddressFormsAndFlagsTheRest() {
		Composite parent = new Composite(shell(), SWT.NONE);
		PAStringEditor editor = new PAStringEditor(parent, SWT.NONE);
		Text text = find(editor, Text.class).get(0);
		// Each accepted form must round-trip through getPresentationAddress to the same text:
		// selectors, several addresses, an NS address, and a bracketed IPv6 host without a port.
		for (String good: new String[] { "URI+0000+URL+ldap://127.0.0.1:19389",
				"\"p\"/\"s\"/'0A'H/URI+0000+URL+itot://host.example.com:102|Internet=10.0.0.1+102",
				"'0A'H/NS+4900", "URI+0000+URL+ldaps://[::1]" }) {
			type(text, good);
			assertEquals(good, editor.getPresentationAddress().toString());
		}
		// Each rejected input must give null and a non-empty tooltip. The cases are empty text, a
		// space in the host, a port above 65535, an unclosed quote, a non-hex digit in a selector,
		// a trailing |, and a list of nine addresses.
		for (String bad: new String[] { "", "not an address", "URI+0000+URL+ldap://bad host:1",
				"URI+0000+URL+ldap://host:70000", "\"p/URI+0000+URL+ldap://host", "'0G'H/NS+49",
				"URI+0000+URL+ldap://host|", "Internet=a+1|Internet=b+1|Internet=c+1|Internet=d+1|Internet=e+1"
						+ "|Internet=f+1|Internet=g+1|Internet=h+1|Internet=i+1" }) {
			type(text, bad);
			assertNull(editor.getPresentationAddress(), bad);
			assertFalse(text.getToolTipText().isEmpty());
		}
		parent.dispose();
	}

	@Test
	void networkAddressEditorTakesOneAddressWithoutSelectors() {
		Composite parent = new Composite(shell(), SWT.NONE);
		NAEditor editor = new NAEditor(parent, SWT.NONE);
		// With OTHER chosen, the third text field holds a free-form address string.
		choose(find(editor, Combo.class).get(0), "OTHER");
		Text other = find(editor, Text.class).get(2);
		type(other, "NS+4900");
		assertEquals(NetworkAddress.Type.OTHER, editor.getNetworkAddress().getType());
		// A selector prefix, and then a second address, each make the value invalid.
		type(other, "\"s\"/NS+4900");
		assertNull(editor.getNetworkAddress());
		type(other, "NS+49|NS+50");
		assertNull(editor.getNetworkAddress());
		assertEquals("Invalid network address", editor.getErrorStr());

		// After switching to ITOT, the first field is the host; a space in it gives null and an
		// error string.
		choose(find(editor, Combo.class).get(0), "ITOT");
		type(find(editor, Text.class).get(0), "bad host");
		assertNull(editor.getNetworkAddress());
		assertNotNull(editor.getErrorStr());
		parent.dispose();
	}

	@Test
	void networkAddressEditorOffersTheOnlyAllowedType() {
		Composite parent = new Composite(shell(), SWT.NONE);
		// Every type except LDAP is disallowed.
		NAEditor.NAEOptions options = new NAEditor.NAEOptions();
		for (NetworkAddress.Type t: NetworkAddress.Type.values())
			options.setAllow(t, t == NetworkAddress.Type.LDAP);
		// A timer queued before construction closes any Error dialog that construction may show,
		// and the wait after construction lets the timer run before the combo is inspected.
		boolean[] checked = new boolean[1];
		Display.getDefault().timerExec(500, () -> {
			for (Shell s: Display.getDefault().getShells()) {
				if ("Error".equals(s.getText()))
					s.close();
			}
			checked[0] = true;
		});
		NAEditor editor = new NAEditor(parent, SWT.NONE, options);
		waitUntil(() -> checked[0]);
		List<Combo> combos = find(editor, Combo.class);
		assertEquals(1, combos.size(), "the editor is built");
		// The combo offers LDAP and nothing else.
		assertArrayEquals(new String[] { "LDAP" }, combos.get(0).getItems());
		type(find(editor, Text.class).get(0), "127.0.0.1");
		assertEquals(NetworkAddress.Type.LDAP, editor.getNetworkAddress().getType());
		parent.dispose();
	}
}
