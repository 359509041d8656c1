/*
 * Tests the trusted-CA file list widget against a session bound to the test directory. Each file
 * given to the constructor is shown as one row, holding either the certificate's subject or an
 * error text. The Pick dialog adds a CA certificate chosen from the directory tree by writing its
 * bytes to the program's temp directory and listing that file. A pick call queues the answer to
 * the modal dialog, so it comes before the click on Pick... that opens it. Each test disposes the
 * composite in finally, even when an assertion fails.
 */
package com.briritix.dsapigui.x509;

import static com.briritix.dsapigui.TestSupport.*;
import static com.briritix.dsapigui.x509.PKIAttributesCompositeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.util.DSAttrType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateFilesCompositeTest {

	@TempDir
	Path dir;

	/** In the Pick dialog, selects the certificate of o=Example CA, or of the entry below it named, and picks it if it may. */
	static void pick(String rdn, boolean pickable) {
		onShell("Select a trusted CA certificate", s -> {
			Tree dit = find(s, Tree.class).get(0);
			// Walks the directory tree from its root <World> through c=GB to o=Example CA,
			// expanding each level before reading the next level's items.
			TreeItem org = expand(expand(expand(dit.getItems(), "<World>").getItems(), "c=GB").getItems(), "o=Example CA");
			select(dit, rdn == null ? org : expand(org.getItems(), rdn));
			int type = rdn == null ? 0 : 1; // cACertificate, userCertificate
			// The values tree exists only as a second Tree once an entry is selected, and its
			// attribute node may fill in later. The test therefore waits until that node holds
			// exactly one value before selecting it.
			waitUntil(() -> find(s, Tree.class).size() == 2 && find(s, Tree.class).get(1).getItems()[type].getItemCount() == 1);
			Tree values = find(s, Tree.class).get(1);
			select(values, values.getItems()[type].getItems()[0]);
			// The Pick button's enabled state is itself the check: false for Carol's user
			// certificate, so the dialog is then left through Cancel.
			assertEquals(pickable, button(s, "Pick").isEnabled());
			click(button(s, pickable ? "Pick" : "Cancel"));
		});
	}

	static List<String> rows(CertificateFilesComposite comp) {
		Table t = find(comp, Table.class).get(0);
		// One string per row, taken from the row's first column: a subject DN for a readable
		// certificate, or an error text such as "No such file".
		return Arrays.stream(t.getItems()).map(i -> i.getText()).toList();
	}

	/** Add... opens SWT's native file dialog, which cannot be driven here: files come in as the calling program gives them. */
	@Test
	void keepsTrustedCAFilesGivenAndPickedFromTheDirectory() throws Exception {
		BriritixDirectorySession ds = bind();
		// The CA entry's cACertificate, kept to compare with the file that the Pick dialog writes.
		byte[] caCert = values(read(ds, CA), DSAttrType.caCertificate).get(0);
		Path carol = dir.resolve("carol.crt");
		// Carol's userCertificate value is written byte for byte as the file handed to the
		// constructor.
		Files.write(carol, values(read(ds, CAROL), DSAttrType.userCertificate).get(0));
		CertificateFilesComposite comp = new CertificateFilesComposite(shell(), "Trusted CAs", null, List.of(carol.toString()), ds);
		try {
			assertEquals(List.of(carol.toString()), comp.getFileList());
			assertEquals(List.of("CN=Carol White,O=Example CA,C=GB"), rows(comp));

			pick(null, true);
			click(button(comp, "Pick..."));
			List<String> files = comp.getFileList();
			assertEquals(2, files.size());
			// A picked certificate becomes a new file in the program's temp directory, appended
			// after the given files, and its bytes equal the directory value.
			assertEquals(Paths.get(com.briritix.util.Briritix.getTmpDir()), Paths.get(files.get(1)).getParent());
			assertArrayEquals(caCert, Files.readAllBytes(Paths.get(files.get(1))));
			assertEquals("O=Example CA,C=GB", rows(comp).get(1));

			// Removing row 0 drops only the first file, so the picked file moves up to index 0.
			selectRow(find(comp, Table.class).get(0), 0);
			click(button(comp, "Remove"));
			assertEquals(List.of(files.get(1)), comp.getFileList());
		} finally {
			comp.dispose();
		}
	}

	@Test
	void listsWhatIsWrongWithAFileAndPicksOnlyNewCACertificates() throws Exception {
		BriritixDirectorySession ds = bind();
		Path text = dir.resolve("notes.txt");
		Files.writeString(text, "not a certificate");
		Path missing = dir.resolve("missing.crt");
		CertificateFilesComposite comp = new CertificateFilesComposite(shell(), "Trusted CAs", null,
				List.of(text.toString(), missing.toString()), ds);
		try {
			// Error texts take the place of a subject, in the order the files were given, while
			// getFileList still keeps both paths.
			assertEquals(List.of("File contents invalid", "No such file"), rows(comp));
			assertEquals(List.of(text.toString(), missing.toString()), comp.getFileList());

			// a user's certificate may not be picked
			pick("cn=Carol White", false);
			click(button(comp, "Pick..."));
			// Cancel leaves the list at its two given files.
			assertEquals(2, comp.getFileList().size());

			// a CA certificate already listed is not listed again, nor written twice
			pick(null, true);
			click(button(comp, "Pick..."));
			String picked = comp.getFileList().get(2);
			// Counts the temp directory's files after the first pick. An equal count after the
			// second pick of the same certificate shows that no second file was written.
			String[] tmp = Paths.get(picked).getParent().toFile().list();
			pick(null, true);
			click(button(comp, "Pick..."));
			assertEquals(List.of(text.toString(), missing.toString(), picked), comp.getFileList());
			assertEquals(tmp.length, Paths.get(picked).getParent().toFile().list().length);
		} finally {
			comp.dispose();
		}
	}
}
