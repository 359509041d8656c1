/*
 * Drives a TreeBrowser over a directory cache and checks that it selects entries and keeps its
 * tree in step as the cache reports additions, removals, renames, moves and modifications. Each
 * test opens a fresh shell holding a Browser rooted at c=GB, with a View that records each DN it
 * is asked to display and builds icon tooltips from the entry's object classes. The tree fills in
 * on its own schedule, so checks poll the labels of an entry's tree items through waitFor instead
 * of reading them once. Each change is made on the server first and then reported to the cache
 * through the matching notify call.
 */
package com.briritix.dsapigui.ditbrowser;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.AddEntry;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.DITCache;
import com.briritix.swt.MultiWindow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TreeBrowserTest {

	/**
	 * Two parent entries whose child labels the tests compare, and which also serve as the target
	 * of a move.
	 */
	private static final String PEOPLE = "ou=People,o=Example,c=GB", GROUPS = "ou=Groups,o=Example,c=GB";

	/** The calling program's view: records what the tree asks it to show. */
	private static class View implements IBrowserView {
		final DITCache cache;
		final List<DN> displayed = new ArrayList<DN>();

		View(DITCache cache) {
			this.cache = cache;
		}

		public void displayEntry(DN dn) {
			displayed.add(dn);
		}

		public void setStatusText(String txt) {
		}

		/**
		 * The tooltip is the object-class list as text, and the modify test later polls it for a
		 * lower-case class name to see that the change arrived.
		 */
		public void getIconInfo(DN dn, DITCache.EntryData data, boolean isLeaf, TreeBrowser.IconInfo ii) {
			ii.tooltip = data.oclist.toString();
		}

		public DITCache getCache() {
			return cache;
		}

		public MultiWindow getMultiWindow() {
			return null;
		}

		public void errorDialog(String message) {
		}
	}

	/** The calling program's tree, rooted at the organisation's country. */
	private static class Browser extends TreeBrowser {
		Browser(View view, Composite parent) {
			super(view, parent, true, true, SWT.NONE);
		}

		/**
		 * "c=GB" is a fixed literal, so the checked BadDNException is only rethrown unchecked to
		 * satisfy the return path.
		 */
		public DN getBaseDN() {
			try {
				return new DN("c=GB");
			} catch (BadDNException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Renames here are driven through the cache's notifyRename, so this hook does nothing.
		 */
		public void renameEntry(DN dn, RDN rdn) {
		}
	}

	private Shell shell;
	private View view;
	private Browser browser;

	@BeforeEach
	void open() throws Exception {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(400, 500);
		// The cache wraps a connection bound through the shared test support, and the view hands
		// that cache to the tree.
		view = new View(new DITCache(bind()));
		browser = new Browser(view, shell);
		shell.open();
		// Resets the tree only after the shell is open, so each test starts from an empty, freshly
		// reset browser.
		browser.reset(null);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** @return the labels of the children of the entry shown for the DN, asking for them as the tree shows them */
	private List<String> children(String dn) throws Exception {
		// Returns an empty list while the entry is not yet in the tree, so a poll keeps waiting
		// instead of failing on null.
		List<String> labels = new ArrayList<String>();
		DITBrowserEntry entry = browser.getBrowserEntry(new DN(dn));
		if (entry != null) {
			for (TreeItem item: entry.getTreeItem().getItems())
				labels.add(item.getText());
		}
		return labels;
	}

	/**
	 * On timeout, the assertEquals repeats the comparison to report a readable
	 * expected-versus-actual diff; if the lists happen to match by then, the original timeout
	 * error is rethrown.
	 */
	private void waitFor(String dn, List<String> expected) throws Exception {
		try {
			waitUntil(() -> {
				try {
					return children(dn).equals(expected);
				} catch (Exception e) {
					// Wraps the checked exception so it can leave the lambda; the outer catch also
					// catches it and reports the diff.
					throw new AssertionError(e);
				}
			});
		} catch (AssertionError e) {
			assertEquals(expected, children(dn), "children of " + dn);
			throw e;
		}
	}

	@Test
	void selectsAnEntryAndFollowsAdditionsAndRemovals() throws Exception {
		DN bob = new DN("cn=Bob Jones," + PEOPLE), carol = new DN("cn=Carol," + PEOPLE);
		// Selecting Bob opens the path down to him, which is why the People children appear
		// without an explicit expand.
		browser.select(bob, false);
		waitUntil(() -> bob.equals(browser.getSelectedDN()));
		waitFor(PEOPLE, List.of("cn=Alice Smith", "cn=Bob Jones"));
		// Read once without polling, since the select above has already expanded o=Example.
		assertEquals(List.of("cn=dsa", "ou=Groups", "ou=People", "ou=Services"), children("o=Example,c=GB"));
		// Selects Alice's item as a user click would, then waits until the view has been asked to
		// display whatever the tree now has selected.
		select(browser.tree, browser.getBrowserEntry(new DN("cn=Alice Smith," + PEOPLE)).getTreeItem());
		waitUntil(() -> view.displayed.contains(browser.getSelectedDN()));

		server().add("dn: " + carol, "objectClass: person", "cn: Carol", "sn: Carol");
		// The add notice carries only the object class, and the tree places the new entry under
		// People from its DN.
		AddEntry added = new AddEntry(carol);
		Attribute oc = new Attribute(DSAttrType.objectclass);
		oc.addValue(new AttributeValue("person", DSAttrType.objectclass));
		added.addAttribute(oc);
		view.cache.notifyAdd(added);
		waitFor(PEOPLE, List.of("cn=Alice Smith", "cn=Bob Jones", "cn=Carol"));

		server().delete(carol.toString());
		view.cache.notifyRemove(carol);
		waitFor(PEOPLE, List.of("cn=Alice Smith", "cn=Bob Jones"));
	}

	@Test
	void followsRenamesMovesAndModifications() throws Exception {
		DN alice = new DN("cn=Alice Smith," + PEOPLE), bob = new DN("cn=Bob Jones," + PEOPLE);
		browser.select(alice, false);
		waitFor(PEOPLE, List.of("cn=Alice Smith", "cn=Bob Jones"));
		// Expands Groups by hand, because only the path to the selected entry is open, so Groups
		// starts out collapsed.
		expand(browser.getBrowserEntry(new DN("o=Example,c=GB")).getTreeItem().getItems(), "ou=Groups");
		waitFor(GROUPS, List.of("cn=Administrators"));
		// Waits for Alice's tooltip to exist, so the later modify check has an earlier tooltip to
		// change.
		waitUntil(() -> browser.getBrowserEntry(alice) != null && browser.getBrowserEntry(alice).tooltip != null);
		// The finally block puts Bob back under People with his first name, so a failed wait does
		// not leave the server different from what later tests expect.
		try {
			server().modifyDN(bob.toString(), "cn=Robert Jones", true);
			view.cache.notifyRename(bob, new RDN("cn=Robert Jones"));
			waitFor(PEOPLE, List.of("cn=Alice Smith", "cn=Robert Jones"));

			// This modifyDN takes a new superior; the cache is told the current DN and the new
			// parent, and the entry must leave People and join Groups.
			server().modifyDN("cn=Robert Jones," + PEOPLE, "cn=Robert Jones", true, GROUPS);
			view.cache.notifyMove(new DN("cn=Robert Jones," + PEOPLE), new DN(GROUPS));
			waitFor(PEOPLE, List.of("cn=Alice Smith"));
			waitFor(GROUPS, List.of("cn=Administrators", "cn=Robert Jones"));
		} finally {
			server().modifyDN("cn=Robert Jones," + GROUPS, "cn=Bob Jones", true, PEOPLE);
		}

		// The modify carries the full object-class list, and the tooltip is expected to show
		// simpleSecurityObject in lower case.
		ModifyEntry modify = new ModifyEntry(alice);
		Attribute oc = new Attribute(DSAttrType.objectclass);
		for (String c: new String[] { "top", "person", "inetOrgPerson", "simpleSecurityObject" })
			oc.addValue(new AttributeValue(c, DSAttrType.objectclass));
		modify.addAttribute(oc);
		view.cache.notifyModify(modify);
		waitUntil(() -> browser.getBrowserEntry(alice).tooltip.contains("simplesecurityobject"));
	}
}
