/*
 * Checks the widgets and dialogs that configure a DSA against the directory. The tests choose and
 * create a GDAM database, add a known DSA as a peer, replace a mismatched access point in the DSA
 * editor, and name a failover group. Known DSAs come from bind profiles that knownDsa adds to the
 * shared profile list. Each test removes those profiles in a finally block, and it also deletes
 * there any server entry it created, so the next test starts from the same lists and server.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.GDAMManager;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.widgets.AccessPointDSAEditor;
import com.briritix.dsapigui.widgets.GDAMSelector;
import com.briritix.standin.StandInDirectory;
import com.unboundid.ldap.sdk.Entry;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class DsaConfigDialogsTest {

	/**
	 * A new peer's entry is expected under this DN, cn=Peers below the DSA's entry.
	 */
	private static final String PEERS = "cn=Peers," + StandInDirectory.DSA_DN;

	/** A profile of a known DSA, in the user's bind profiles. */
	private static BindProfile knownDsa(String name, String dsaDN, String address) throws Exception {
		// shell() runs before the profile list is used; its result is not needed here.
		shell();
		PresentationAddress pa = new PresentationAddress(address);
		BindProfile p = new BindProfile(new BindProfileAddress(pa));
		p.setDisplayName(name);
		// This known-DSA access point is how the combos below come to list a profile as its name
		// followed by the DSA's DN and host.
		p.setKnownDsaDetails(new AccessPoint(new DN(dsaDN), pa), false);
		BriritixBindProfiles.getBindProfileList().addProfile(p);
		return p;
	}

	@Test
	void createsAGDAMAndSelectsIt() throws Exception {
		BriritixDirectorySession session = bind();
		Composite parent = new Composite(shell(), SWT.NONE);
		GDAMSelector selector = new GDAMSelector(parent, SWT.NONE);
		// With these arguments the combo holds only spare; the next call, with false and main,
		// makes main the chosen GDAM.
		selector.setSessionDetails(session, true, true, null);
		Combo combo = find(parent, Combo.class).get(0);
		assertEquals(List.of("spare"), List.of(combo.getItems()));
		selector.setSessionDetails(session, false, true, "main");
		assertEquals("main", selector.getGDAM().getName());

		// The create dialog proposes gdam1. The names are then tried in turn: one that fails the
		// syntax check, one that clashes with an existing GDAM, and one that is accepted.
		onShell("Create new GDAM database", s -> {
			Text name = find(s, Text.class).get(0);
			assertEquals("gdam1", name.getText());
			type(name, "bad name");
			assertFalse(button(s, "OK").isEnabled());
			type(name, "spare");
			assertEquals("There is a GDAM called \"spare\" already", name.getToolTipText());
			type(name, "archive");
			click(button(s, "OK"));
		});
		try {
			click(button(parent, "New database..."));
			// After the create, the selector reports an added GDAM and switches to it, and the
			// server holds its entry under cn=GDAMs with gdamState set to available.
			assertTrue(selector.getGDAMAdded());
			assertEquals("archive", selector.getGDAM().getName());
			Entry created = server().getEntry("cn=archive,cn=GDAMs," + StandInDirectory.DSA_DN);
			assertEquals("available", created.getAttributeValue("gdamState"));
			GDAMManager gdams = session.getConfigManager().getGdamManager();
			assertEquals("/var/lib/briritix/dsa/gdams", gdams.getGdamPath());
		} finally {
			// The created entry and the widgets are removed even if an assertion failed, so later
			// tests see no archive GDAM.
			server().delete("cn=archive,cn=GDAMs," + StandInDirectory.DSA_DN);
			parent.dispose();
		}
	}

	@Test
	void addsAKnownDsaAsAPeerWithTheAuthenticationGiven() throws Exception {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		BindProfile other = knownDsa("Other DSA", "cn=dsa2,o=Other,c=GB", "URI+0000+URL+ldap://127.0.0.1:19391");
		BindProfile peer = knownDsa("Peer One", "cn=dsa1,o=Other,c=GB", "URI+0000+URL+ldap://127.0.0.1:19390");
		BriritixDirectorySession session = bind();
		NewPeerDialog dlg = new NewPeerDialog(shell(), new DN(StandInDirectory.DSA_DN),
				session.getConfigManager().getPeerManager());
		try {
			dlg.setBlockOnOpen(false);
			dlg.open();
			Combo combo = find(dlg.getShell(), Combo.class).get(0);
			assertEquals(List.of("<none>", "Other DSA <cn=dsa2,o=Other,c=GB (127.0.0.1)>", "<Other directory server ... >"),
					List.of(combo.getItems()));
			assertFalse(button(dlg.getShell(), "OK").isEnabled());
			combo.select(1);
			// Combo.select raises no event, so a Modify event is sent by hand for the dialog to
			// take the new choice.
			combo.notifyListeners(SWT.Modify, new Event());
			click(button(dlg.getShell(), "OK"));

			assertEquals(Window.OK, dlg.getReturnCode());
			Entry created = server().getEntry("cn=dsa2," + PEERS);
			assertEquals("URI+0000+URL+ldap://127.0.0.1:19391", created.getAttributeValue("presentationAddress"));
			// The peer entry keeps the profile's presentation address and has two peerAuth values,
			// one for dsp and one for disp, and the peer manager's map now holds the DSA's name.
			assertArrayEquals(new String[] { "dsp None None", "disp Name Name" }, created.getAttributeValues("peerAuth"));
			assertTrue(session.getConfigManager().getPeerManager().get().containsKey(new DN("cn=dsa2,o=Other,c=GB")));
		} finally {
			list.removeBindProfile(other);
			list.removeBindProfile(peer);
			// The peer entry is deleted only if it was made, since the test can fail before OK.
			if (server().getEntry("cn=dsa2," + PEERS) != null)
				server().delete("cn=dsa2," + PEERS);
		}
	}

	@Test
	void anotherDsaCanBePickedOnceAnAccessPointThatMismatchedItsProfileIsReplaced() throws Exception {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		BindProfile other = knownDsa("Other DSA", "cn=dsa2,o=Other,c=GB", "URI+0000+URL+ldap://127.0.0.1:19391");
		BindProfile peer = knownDsa("Peer One", "cn=dsa1,o=Other,c=GB", "URI+0000+URL+ldap://127.0.0.1:19390");
		Composite parent = new Composite(shell(), SWT.NONE);
		try {
			// The editor starts on cn=dsa1 at port 19399, while Peer One's profile has cn=dsa1 at
			// port 19390; setAP then gives the editor the profile's access point.
			AccessPointDSAEditor editor = new AccessPointDSAEditor(parent, SWT.NONE, new AccessPoint(new DN("cn=dsa1,o=Other,c=GB"),
					new PresentationAddress("URI+0000+URL+ldap://127.0.0.1:19399")), null);
			editor.setAP(peer.getAP());
			Combo combo = find(parent, Combo.class).get(0);
			combo.select(combo.indexOf("Other DSA <cn=dsa2,o=Other,c=GB (127.0.0.1)>"));
			// A Modify event is needed here too, since select alone does not notify the editor.
			combo.notifyListeners(SWT.Modify, new Event());
			assertEquals(new DN("cn=dsa2,o=Other,c=GB"), editor.getAccessPoint().getName());
		} finally {
			list.removeBindProfile(other);
			list.removeBindProfile(peer);
			parent.dispose();
		}
	}

	@Test
	void aFailoverGroupTakesTheDsaNameUnlessAGroupHasIt() throws Exception {
		BindProfile member = knownDsa("Member", "cn=dsa3,o=Example,c=GB", "URI+0000+URL+ldap://127.0.0.1:19392");
		// The Member profile names a failover group with cn=dsa3's own DN.
		member.putSetting("failoverGroup", "cn=dsa3,o=Example,c=GB");
		try {
			// The DN is given with upper-case DSA3, yet the dialog still sees that a group has
			// that name, so OK is disabled and no group DN is given.
			SetupFailoverDialog taken = new SetupFailoverDialog(shell(), new DN("cn=DSA3,o=Example,c=GB"));
			taken.setBlockOnOpen(false);
			taken.open();
			assertFalse(button(taken.getShell(), "OK").isEnabled());
			assertNull(taken.getGroupDN());
			taken.close();

			// For a DSA that no group names, OK gives the DSA's own DN as the group.
			SetupFailoverDialog dlg = new SetupFailoverDialog(shell(), new DN(StandInDirectory.DSA_DN));
			dlg.setBlockOnOpen(false);
			dlg.open();
			click(button(dlg.getShell(), "OK"));
			assertEquals(new DN(StandInDirectory.DSA_DN), dlg.getGroupDN());
		} finally {
			BriritixBindProfiles.getBindProfileList().removeBindProfile(member);
		}
	}
}
