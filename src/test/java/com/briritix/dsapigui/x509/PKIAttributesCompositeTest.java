/*
 * Tests the editor of PKI attributes on directory entries against the test server. It shows one
 * titled group for each attribute that its kind of entry has, loads and saves certificates through
 * file dialogs, and collects its edits as changes that the session applies. The static helpers
 * read an entry with all user attributes, pull an attribute's raw BER values, find a group by its
 * title and answer file dialogs; CertificateFilesCompositeTest imports them. Tests that write to
 * the server restore the changed attributes in finally, from values read before editing.
 */
package com.briritix.dsapigui.x509;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.crypto.CheckerType;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.FieldCheckers;
import com.briritix.swt.TextFieldChecker;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PKIAttributesCompositeTest {

	static final String CA = "o=Example CA,c=GB";
	static final String CAROL = "cn=Carol White,o=Example CA,c=GB";

	@TempDir
	Path dir;

	static Entry read(BriritixDirectorySession ds, String dn) throws Exception {
		return ds.readEntry(new DN(dn), new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null);
	}

	static List<byte[]> values(Entry e, AttributeType type) throws Exception {
		List<byte[]> values = new ArrayList<byte[]>();
		try {
			// An absent attribute gives an empty list instead of an exception, so restore can then
			// replace the attribute with no values.
			for (AttributeValue v: e.getAttribute(type))
				values.add(v.getBer());
		} catch (NoSuchAttributeException none) {
			// no values
		}
		return values;
	}

	/** @return the editor's group of this title */
	static Group editor(Composite c, String title) {
		// Returns the first group whose title matches exactly, or null, which the tests use to
		// show that an editor is absent.
		for (Group g: find(c, Group.class)) {
			if (title.equals(g.getText()))
				return g;
		}
		return null;
	}

	/** @return what the labels and fields below the composite show */
	static List<String> texts(Composite c) {
		List<String> texts = new ArrayList<String>();
		// Label texts come before Text contents, so callers test with contains rather than by
		// position.
		find(c, Label.class).forEach(l -> texts.add(l.getText()));
		find(c, Text.class).forEach(t -> texts.add(t.getText()));
		return texts;
	}

	/** Answers the file dialog of this title with the path. */
	static void file(String title, Path path) {
		onShell(title, s -> {
			// The first Text of the dialog takes the path. The handler is queued before the click
			// that opens the dialog.
			type(find(s, Text.class).get(0), path.toString());
			click(button(s, "OK"));
		});
	}

	static void selectRow(Table table, int row) {
		// SWT's setSelection fires no event, so the Selection event is sent by hand with the row's
		// item.
		table.setSelection(row);
		Event e = new Event();
		e.item = table.getItem(row);
		table.notifyListeners(SWT.Selection, e);
	}

	static void restore(String dn, String type, List<byte[]> values) throws Exception {
		// Writes straight to the server, outside the session, replacing every value of the
		// attribute; an empty list removes them all.
		server().modify(dn, new Modification(ModificationType.REPLACE, type, values.toArray(new byte[0][])));
	}

	@Test
	void editsThePkiAttributesOfUserAndCAEntries() throws Exception {
		BriritixDirectorySession ds = bind();
		Entry carol = read(ds, CAROL);
		Entry ca = read(ds, CA);
		byte[] caCert = values(ca, DSAttrType.caCertificate).get(0);
		Path pem = dir.resolve("ca.pem");
		// PEM form: the DER bytes in Base64 between the BEGIN and END lines. The MIME encoder
		// breaks lines at 76 characters.
		Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(caCert)
				+ "\n-----END CERTIFICATE-----\n");
		PKIAttributesComposite comp = new PKIAttributesComposite(shell(), SWT.NONE);
		try {
			// a user entry: load the CA's certificate from a PEM file, remove Carol's own, save the one left
			comp.displayEntry(carol);
			Group user = editor(comp, "User Certificate");
			assertTrue(texts(user).contains("CN=Carol White,O=Example CA,C=GB"));
			file("Load Certificate", pem);
			click(button(user, "Load..."));
			TabFolder tabs = find(user, TabFolder.class).get(0);
			// Loading adds a second tab and selects it; tab 0 still holds Carol's own certificate,
			// which Remove then deletes.
			assertEquals(2, tabs.getItemCount());
			assertEquals(1, tabs.getSelectionIndex());
			tabs.setSelection(0);
			click(button(user, "Remove"));
			assertFalse(texts(user).contains("CN=Carol White,O=Example CA,C=GB"));
			Path saved = dir.resolve("saved.crt");
			file("Save Certificate", saved);
			click(button(user, "Save..."));
			// Save writes the one certificate left, byte for byte the CA certificate.
			assertArrayEquals(caCert, Files.readAllBytes(saved));

			// The changes hold only the userCertificate edit: after modify, the smimeCertificate
			// is unchanged.
			ds.modify(comp.getChanges(), null);
			Entry after = read(ds, CAROL);
			assertArrayEquals(caCert, values(after, DSAttrType.userCertificate).get(0));
			assertEquals(1, values(after, DSAttrType.userCertificate).size());
			assertArrayEquals(values(carol, DSAttrType.smimeCertificate).get(0), values(after, DSAttrType.smimeCertificate).get(0));

			// a CA entry: drop the certificate this CA issued from its cross-certificate pair
			comp.displayEntry(ca);
			Group pairs = editor(comp, "Certificate Pair");
			Table list = find(pairs, Table.class).get(0);
			// Column 1 shows the half of the pair issued by this CA, and column 0 the half issued
			// to it. Clear in the details dialog empties column 1, which then reads "none".
			assertEquals("O=Other CA,C=GB, issued by O=Example CA,C=GB", list.getItem(0).getText(1));
			selectRow(list, 0);
			onShell("Certificate Pair", s -> {
				for (Group g: find(s, Group.class)) {
					if (g.getText().equals("Issued by this CA"))
						click(button(g, "Clear"));
				}
				click(button(s, "OK"));
			});
			click(button(pairs, "Details..."));
			assertEquals("none", list.getItem(0).getText(1));

			ds.modify(comp.getChanges(), null);
			// Reading the entry again from the server shows that the change was stored: one pair,
			// with only its first half left.
			comp.displayEntry(read(ds, CA));
			list = find(editor(comp, "Certificate Pair"), Table.class).get(0);
			assertEquals(1, list.getItemCount());
			assertEquals("O=Example CA,C=GB, issued by O=Other CA,C=GB", list.getItem(0).getText(0));
			assertEquals("none", list.getItem(0).getText(1));
			assertTrue(texts(editor(comp, "CA Certificate")).contains("O=Example CA,C=GB"));
		} finally {
			comp.dispose();
			// Puts back the values read before editing, whether or not the test passed.
			restore(CAROL, "userCertificate", values(carol, DSAttrType.userCertificate));
			restore(CA, "crossCertificatePair", values(ca, DSAttrType.crossCertificatePair));
		}
	}

	@Test
	void showsTheAttributesOfItsKindOfEntryAndFlagsWhatDoesNotFit() throws Exception {
		BriritixDirectorySession ds = bind();
		Entry carol = read(ds, CAROL);
		PKIAttributesComposite comp = new PKIAttributesComposite(shell(), SWT.NONE);
		try {
			// a CA entry has a CA's attributes, a user entry a user's
			comp.setSize(1200, 1000);
			comp.displayEntry(read(ds, CA));
			for (String title: List.of("CA Certificate", "Certificate Revocation List", "Authority Revocation List", "Certificate Pair"))
				assertNotNull(editor(comp, title), title);
			// the editors take the width of the window
			assertEquals(1190, find(comp, ScrolledComposite.class).get(0).getSize().x);
			assertNull(editor(comp, "User Certificate"));
			assertTrue(texts(editor(comp, "Certificate Revocation List")).stream().anyMatch(t -> t.startsWith("63 (")));
			comp.displayEntry(carol);
			assertNotNull(editor(comp, "User Certificate"));
			assertTrue(texts(editor(comp, "User S/MIME Certificate")).contains("CN=Carol White,O=Example CA,C=GB"));
			// The S/MIME editor shows Carol's certificate but keeps its Load... button disabled.
			assertFalse(button(editor(comp, "User S/MIME Certificate"), "Load...").isEnabled());
			assertNull(editor(comp, "CA Certificate"));

			// Carol's certificate fits her entry; a certificate of another subject or address does not
			Group user = editor(comp, "User Certificate");
			assertTrue(texts(user).contains("carol@example.com"));
			assertFalse(texts(user).stream().anyMatch(t -> t.startsWith("Warning")));
			// The email checker built from Carol's entry accepts her address in other letter case
			// (null means no error) and returns a message for another address.
			TextFieldChecker email = FieldCheckers.createCertificateFieldCheckers(carol).getChecker(CheckerType.EMAIL);
			assertNull(email.check("Carol@Example.com", null));
			assertNotNull(email.check("mallory@example.com", null));
			Path der = dir.resolve("ca.der");
			// The CA certificate as DER loads, but it is flagged because its subject is not
			// Carol's DN.
			Files.write(der, values(read(ds, CA), DSAttrType.caCertificate).get(0));
			file("Load Certificate", der);
			click(button(user, "Load..."));
			assertTrue(texts(user).contains("Warning: Subject DN does not match this entry's DN "));

			// a file that is no certificate, and one already there, are refused
			Path text = dir.resolve("notes.txt");
			Files.writeString(text, "not a certificate");
			file("Load Certificate", text);
			List<String> refused = new ArrayList<String>();
			// Each refusal opens a message shell; the handler records the title and closes it, so
			// refused keeps the order in which they opened.
			Consumer<Shell> close = s -> {
				refused.add(s.getText());
				click(button(s, "OK"));
			};
			onShell("Invalid userCertificate", close);
			click(button(user, "Load..."));
			// her own, here from the PKCS#7 file of her S/MIME certificate
			Path own = dir.resolve("carol.p7c");
			Files.write(own, values(carol, DSAttrType.smimeCertificate).get(0));
			file("Load Certificate", own);
			// Two handlers for one load: the PKCS#7 file first brings a notice about its type,
			// then the duplicate check refuses it.
			onShell("PKCS#7 Certificate Type", close);
			onShell("Attribute Value Exists", close);
			click(button(user, "Load..."));
			assertEquals(List.of("Invalid userCertificate", "PKCS#7 Certificate Type", "Attribute Value Exists"), refused);
			// Only the CA certificate added earlier joined Carol's; the refused files added no
			// tab.
			assertEquals(2, find(user, TabFolder.class).get(0).getItemCount());
		} finally {
			comp.dispose();
		}
	}
}
