/*
 * Tests the host-and-port address dialog and the single-field SimpleAddressEntry. The dialog keeps
 * OK disabled until the host passes a check run in the background and the port is present and in
 * range. The simple entry turns a host name into a fixed pair of server addresses.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class AddressEditorTest {

	@Test
	void takesAHostAndPortCheckedInTheBackground() {
		AddressEditor.AEOptions options = new AddressEditor.AEOptions();
		// An empty port counts as an error, so OK starts disabled.
		options.setErrorOnEmptyPort(true);
		ExtensibleDialog dlg = new ExtensibleDialog(shell(), "Address");
		DX_Address dx = new DX_Address(dlg, options);
		dlg.setBlockOnOpen(false);
		dlg.open();
		Text host = find(dlg.getShell(), Text.class).get(0), port = find(dlg.getShell(), Text.class).get(1);
		assertFalse(button(dlg.getShell(), "OK").isEnabled());

		type(port, "19389");
		// A host name with a space is refused even with a valid port.
		type(host, "bad host");
		assertFalse(button(dlg.getShell(), "OK").isEnabled());
		type(host, "localhost");
		// The host tooltip changes only once the background check of localhost has finished.
		waitUntil(() -> host.getToolTipText().startsWith("The hostname or IP address"));
		type(port, "");
		assertFalse(button(dlg.getShell(), "OK").isEnabled());
		// Set directly rather than typed; 70000 is refused and the field is left empty.
		port.setText("70000");
		assertEquals("", port.getText());
		type(port, "19389");
		click(button(dlg.getShell(), "OK"));

		assertEquals(Window.OK, dlg.getReturnCode());
		assertEquals("localhost", dx.getHost());
		assertEquals(19389, dx.getPort());
	}

	@Test
	void simpleEntryGivesTheDefaultServerAddressOfTheHost() {
		Composite parent = new Composite(shell(), SWT.NONE);
		SimpleAddressEntry entry = new SimpleAddressEntry(parent, SWT.NONE);
		type(find(entry, Text.class).get(0), "server.example.com");
		// A host gives two addresses joined by '|', itot on port 102 and ldap on port 389, while
		// an empty host gives null.
		assertEquals("URI+0000+URL+itot://server.example.com:102|URI+0000+URL+ldap://server.example.com:389",
				entry.getPresentationAddress().toString());
		type(find(entry, Text.class).get(0), "");
		assertNull(entry.getPresentationAddress());
		// Disposing the entry also disposes its editor's text field.
		entry.dispose();
		assertTrue(find(parent, Text.class).isEmpty(), "the editor goes with its entry");
		parent.dispose();
	}
}
