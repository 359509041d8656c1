/*
 * Opens the directory-tree chooser on a content provider over a bound session, rooted at c=GB, and
 * checks the names it returns. The first test expands down to ou=People and picks both people. The
 * second gives initial names, some of which have no entry. The third gives one name with no entry
 * and checks that the dialog falls back to its nearest existing parent.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapigui.widgets.DSADITContentProvider;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class DITBrowserDialogTest {

	/**
	 * This is the parent of the Alice Smith and Bob Jones entries that the tests select.
	 */
	private static final String PEOPLE = "ou=People,o=Example,c=GB";

	@Test
	void choosesSeveralEntriesOfTheDirectory() throws Exception {
		DSADITContentProvider dcp = new DSADITContentProvider(bind(), null, null, null);
		DITBrowserDialog dlg = new DITBrowserDialog(shell(), "Browse", null, dcp, new DN("c=GB"), new DN[0]);
		dlg.setBlockOnOpen(false);
		dlg.open();
		Tree tree = find(dlg.getShell(), Tree.class).get(0);
		// Goes down one level at a time, expanding the item found by its text, so that the next
		// level's items exist to search.
		TreeItem org = expand(expand(tree.getItems(), "c=GB").getItems(), "o=Example");
		TreeItem people = expand(org.getItems(), "ou=People");
		assertEquals(2, people.getItemCount());
		select(tree, people.getItems());
		// The dialog's first text field shows how many entries are selected.
		assertEquals("2", find(dlg.getShell(), Text.class).get(0).getText());
		click(button(dlg.getShell(), "OK"));

		assertEquals(Window.OK, dlg.getReturnCode());
		assertArrayEquals(new DN[] { new DN("cn=Alice Smith," + PEOPLE), new DN("cn=Bob Jones," + PEOPLE) },
				dlg.getSelection());
		// The provider the dialog used reports a person as a leaf and ou=People as having
		// children.
		assertFalse(dcp.hasChildren(new DN("cn=Alice Smith," + PEOPLE)));
		assertTrue(dcp.hasChildren(new DN(PEOPLE)));
	}

	@Test
	void namesTheInitialSelectionsTheDirectoryLacks() throws Exception {
		DSADITContentProvider dcp = new DSADITContentProvider(bind(), null, null, null);
		DN alice = new DN("cn=Alice Smith," + PEOPLE), nobody = new DN("cn=Nobody," + PEOPLE);
		DITBrowserDialog dlg = new DITBrowserDialog(shell(), "Browse", null, dcp, new DN("c=GB"),
				new DN[] { alice, nobody, new DN("o=Elsewhere") });

		// Missing names are worked out when the dialog is built, before open: cn=Nobody and
		// o=Elsewhere are the two besides alice.
		assertEquals(2, dlg.getMissingDNs().length);
		assertTrue(java.util.Arrays.asList(dlg.getMissingDNs()).contains(nobody));
		dlg.setBlockOnOpen(false);
		dlg.open();
		// Only the initial names that exist stay selected.
		assertArrayEquals(new DN[] { alice }, dlg.getSelection());
		click(button(dlg.getShell(), "Cancel"));
		assertEquals(Window.CANCEL, dlg.getReturnCode());
	}

	@Test
	void singleSelectionFallsBackToTheClosestEntryShown() throws Exception {
		DSADITContentProvider dcp = new DSADITContentProvider(bind(), null, null, null);
		// Passing a single string makes this a one-name choice; cn=Nobody has no entry, so the
		// field shows its parent ou=People and OK stays enabled.
		DITBrowserDialog dlg = new DITBrowserDialog(shell(), "Pick", null, dcp, new DN("c=GB"),
				"cn=Nobody," + PEOPLE);
		dlg.setBlockOnOpen(false);
		dlg.open();
		assertEquals(PEOPLE, find(dlg.getShell(), Text.class).get(0).getText());
		assertTrue(button(dlg.getShell(), "OK").isEnabled());

		// Picking the tree's first top item, c=GB, replaces the fallback choice.
		select(find(dlg.getShell(), Tree.class).get(0), find(dlg.getShell(), Tree.class).get(0).getItems()[0]);
		click(button(dlg.getShell(), "OK"));
		assertArrayEquals(new DN[] { new DN("c=GB") }, dlg.getSelection());
	}
}
