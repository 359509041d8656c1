/*
 * Tests DX_AccessPoint, the dialog extension that edits an LDAP access point from a host and port
 * and fills in the DSA name by connecting to that address. One test reads the name from a live
 * server, one uses an address where nothing listens and so needs a DN typed by hand, and one
 * checks that a name given up front stays flagged as changed through later checks. The dialogs
 * open without blocking, so tests type into them and poll for results.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.standin.StandInDirectory;
import com.briritix.swt.dialog.ExtensibleDialog;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class AccessPointEditorTest {

	private static ExtensibleDialog open(String address, DX_AccessPoint[] dx) throws Exception {
		AccessPointEditor.APEOptions options = new AccessPointEditor.APEOptions();
		options.setType(NetworkAddress.Type.LDAP);
		ExtensibleDialog dlg = new ExtensibleDialog(shell(), "Access Point");
		dx[0] = new DX_AccessPoint(dlg, null, options);
		dlg.setBlockOnOpen(false);
		dlg.open();
		String[] hostPort = address.substring(address.lastIndexOf('/') + 1).split(":");
		List<Text> fields = find(dlg.getShell(), Text.class);
		type(fields.get(1), hostPort[1]);
		type(fields.get(0), hostPort[0]);
		return dlg;
	}

	@Test
	void fillsTheDsaNameFromALiveCheckOfTheAddress() throws Exception {
		DX_AccessPoint[] dx = new DX_AccessPoint[1];
		ExtensibleDialog dlg = open(address(), dx);
		// The access point stays null until the live check has produced a DSA name.
		waitUntil(() -> dx[0].getAccessPoint() != null);
		click(button(dlg.getShell(), "OK"));

		assertEquals(Window.OK, dlg.getReturnCode());
		assertEquals(new DN(StandInDirectory.DSA_DN), dx[0].getAccessPoint().getName());
		assertEquals(address(), dx[0].getAccessPoint().getPresentationAddress().toString());
		// The display name is the host as typed.
		assertEquals("127.0.0.1", dx[0].getDisplayName());
		assertEquals(address(), dx[0].getBindProfileAddress().getStringRepresentation());
	}

	@Test
	void saysSoWhereNothingListens() throws Exception {
		DX_AccessPoint[] dx = new DX_AccessPoint[1];
		// With no connection, the access point stays null and OK is disabled until a valid DN is
		// typed into Text 3; "not a DN" keeps it null.
		ExtensibleDialog dlg = open(deadAddress(), dx);
		waitUntil(() -> find(dlg.getShell(), Label.class).stream()
				.anyMatch(l -> l.getText().startsWith("No connection can be made")));
		assertNull(dx[0].getAccessPoint());
		assertFalse(button(dlg.getShell(), "OK").isEnabled());
		type(find(dlg.getShell(), Text.class).get(3), "not a DN");
		assertNull(dx[0].getAccessPoint());
		type(find(dlg.getShell(), Text.class).get(3), StandInDirectory.DSA_DN);
		assertNotNull(dx[0].getAccessPoint());
		dlg.close();
	}

	@Test
	void keepsNamingTheOriginalDsaNameThroughLaterChecks() throws Exception {
		DN original = new DN("cn=Old DSA,o=Example,c=GB");
		ExtensibleDialog dlg = new ExtensibleDialog(shell(), "Access Point");
		// Starts from an existing access point whose name differs from the one the live check will
		// return.
		new DX_AccessPoint(dlg, new AccessPoint(original, new PresentationAddress(address())), null);
		dlg.setBlockOnOpen(false);
		dlg.open();
		Text host = find(dlg.getShell(), Text.class).get(0);
		Text dn = find(dlg.getShell(), Text.class).get(3);
		String warning = "This field has been modified from the original value <" + original + ">";
		// Once the check replaces the DN, the tooltip warns that it differs from the original.
		waitUntil(() -> dn.getToolTipText().startsWith(warning));
		// Clearing and retyping the host forces a new check, and after that check succeeds the
		// warning must still quote the first original name.
		type(host, "");
		type(host, "127.0.0.1");
		waitUntil(() -> find(dlg.getShell(), Label.class).stream()
				.anyMatch(l -> l.getText().startsWith("Connection made")));
		assertTrue(dn.getToolTipText().startsWith(warning), dn.getToolTipText());
		dlg.close();
	}
}
