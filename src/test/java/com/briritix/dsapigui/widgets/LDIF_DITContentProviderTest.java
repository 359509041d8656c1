/*
 * Tests LDIF_DITContentProvider through DITBrowserDialog. Each test writes the same four-entry
 * LDIF into a JUnit temporary folder, wraps it in a RandomAccessLDIF and opens the dialog rooted
 * at c=US. Parents that are named in DNs but absent from the file (c=US and ou=Lab) must still
 * show as tree nodes, so that the entries below them can be reached and chosen.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.RandomAccessLDIF;
import com.briritix.dsapigui.dialog.DITBrowserDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LDIF_DITContentProviderTest {

	/** c=US is not in the file, nor is ou=Lab: both are glue. */
	private static final String LDIF = "dn: o=Acme,c=US\nobjectClass: organization\no: Acme\n\n"
			+ "dn: ou=Staff,o=Acme,c=US\nobjectClass: organizationalUnit\nou: Staff\n\n"
			+ "dn: cn=Ann,ou=Staff,o=Acme,c=US\nobjectClass: person\ncn: Ann\nsn: Smith\n\n"
			+ "dn: cn=Ben,ou=Lab,o=Acme,c=US\nobjectClass: person\ncn: Ben\nsn: Jones\n";
	private static final String ANN = "cn=Ann,ou=Staff,o=Acme,c=US", BEN = "cn=Ben,ou=Lab,o=Acme,c=US";

	@TempDir
	Path dir;

	/**
	 * Rewrites the file on every call, so each test reads the same content. entryData goes
	 * straight to the provider; the test that reads an attribute back through getNodeInfo passes
	 * true.
	 */
	private LDIF_DITContentProvider provider(boolean entryData) throws Exception {
		Path file = dir.resolve("acme.ldif");
		Files.writeString(file, LDIF);
		return new LDIF_DITContentProvider(new RandomAccessLDIF(file.toString()), null, entryData);
	}

	@Test
	void browsesTheFileThroughItsGlueAndChoosesEntries() throws Exception {
		LDIF_DITContentProvider dcp = provider(true);
		DITBrowserDialog dlg = new DITBrowserDialog(shell(), "Browse LDIF", null, dcp, new DN("c=US"), new DN[0]);
		dlg.setBlockOnOpen(false);
		dlg.open();
		Tree tree = find(dlg.getShell(), Tree.class).get(0);
		// The organisation entry has two children: ou=Staff, which is in the file, and ou=Lab,
		// which exists only as the parent of BEN.
		TreeItem acme = expand(expand(tree.getItems(), "c=US").getItems(), "o=Acme");
		assertEquals(2, acme.getItemCount());
		TreeItem ann = expand(acme.getItems(), "ou=Staff").getItems()[0];
		TreeItem lab = expand(acme.getItems(), "ou=Lab");
		assertEquals(1, lab.getItemCount());
		// Selects one entry under a real parent and one under a glue parent; the assertion below
		// expects getSelection to return them in this order.
		select(tree, ann, lab.getItems()[0]);
		click(button(dlg.getShell(), "OK"));

		assertEquals(Window.OK, dlg.getReturnCode());
		assertArrayEquals(new DN[] { new DN(ANN), new DN(BEN) }, dlg.getSelection());
		assertEquals("Smith", dcp.getNodeInfo(new DN(ANN)).getGenericEntry()
				.getAttribute(new AttributeType("sn")).getValue(0).toString());
		// An entry of the file with nothing below it reports no children.
		assertFalse(dcp.hasChildren(new DN(ANN)));
	}

	@Test
	void findsInitialSelectionsBelowGlueAndNamesThoseMissing() throws Exception {
		LDIF_DITContentProvider dcp = provider(false);
		DN nobody = new DN("cn=Nobody,ou=Lab,o=Acme,c=US");
		DITBrowserDialog dlg = new DITBrowserDialog(shell(), "Browse LDIF", null, dcp, new DN("c=US"),
				new DN[] { new DN(BEN), nobody });

		// getMissingDNs already answers before open. BEN is found below the glue ou=Lab, so only
		// the DN that is absent from the file is reported.
		assertArrayEquals(new DN[] { nobody }, dlg.getMissingDNs());
		dlg.setBlockOnOpen(false);
		dlg.open();
		click(button(dlg.getShell(), "OK"));
		// The missing DN is dropped from the selection, so OK returns BEN alone.
		assertArrayEquals(new DN[] { new DN(BEN) }, dlg.getSelection());
	}
}
