/*
 * Walks MlinkIdentityWizard twice for the server chat.example.com. The first run creates the
 * request and defers; the second, resumed from X509Manager's pending identities, builds the
 * PKCS#12 file. The request's subject alternative names are decoded into tag-and-value strings and
 * compared in order. X509Manager's passphrase and CSR folder are global, and cleanUp clears the
 * passphrase and deletes every file in the X.509 folder after the test.
 */
package com.briritix.dsapigui.wizard.identity;

import static com.briritix.dsapigui.TestSupport.*;
import static com.briritix.dsapigui.wizard.identity.IdentitySupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.util.Briritix;
import com.briritix.x509gui.widgets.CSRContentsBrowser;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J32: the TLS identity of an M-Link server, from its JID. */
class MlinkIdentityWizardTest {

	private static final String XMPP_ADDR = "XmppAddr: chat.example.com";

	@AfterEach
	void cleanUp() {
		X509Manager.setSodiumPassphrase(null);
		for (File f: X509Manager.getX509Dir().listFiles())
			f.delete();
	}

	@Test
	void theServersIdentityCarriesItsXmppAndSrvNames(@TempDir Path csrDir) throws Exception {
		shell();
		X509Manager.setSodiumPassphrase("profile");
		X509Manager.setCSROutputDir(csrDir.toString());
		// The cast picks the constructor that takes a clearance provider, and null gives none.
		MlinkIdentityWizard wizard = new MlinkIdentityWizard("chat.example.com", "Chat", (CSRContentsBrowser.ICustomClearanceProvider) null);
		BriritixWizardDialog dlg = open(wizard);
		assertEquals("cn=chat.example.com", find(page(dlg), Text.class).get(0).getText());
		choose(find(page(dlg), Combo.class).get(0), "ECDSA");
		next(dlg);
		// Unchecking a name, going Back and returning checks that the choice survives while the
		// subject is unchanged.
		check(button(page(dlg), XMPP_ADDR), false);
		click(button(dlg.getShell(), "< &Back"));
		next(dlg);
		assertFalse(button(page(dlg), XMPP_ADDR).getSelection(), "the names chosen stay while the subject does");
		check(button(page(dlg), XMPP_ADDR), true);
		next(dlg);

		PendingIdentity pending = wizard.getActiveIdentity();
		List<String> names = new ArrayList<String>();
		for (GeneralName n: GeneralNames.getInstance(pending.getCertificateRequest().getRequestedExtensions()
				.getExtension(Extension.subjectAlternativeName).getParsedValue()).getNames()) {
			// An otherName is a sequence of a type OID and an explicitly tagged value; any other
			// name is shown by its tag number, 2 being dNSName.
			ASN1Sequence other = n.getTagNo() == GeneralName.otherName ? ASN1Sequence.getInstance(n.getName()) : null;
			names.add(other == null ? n.getTagNo() + " " + n.getName()
					: other.getObjectAt(0) + " " + ASN1TaggedObject.getInstance(other.getObjectAt(1)).getExplicitBaseObject());
		}
		// Expected, in order: the dNSName, two otherNames with service prefixes, and the otherName
		// behind the XmppAddr button.
		assertEquals(List.of("2 chat.example.com", "1.3.6.1.5.5.7.8.7 _xmpp-server.chat.example.com",
				"1.3.6.1.5.5.7.8.7 _xmpp-client.chat.example.com", "1.3.6.1.5.5.7.8.5 chat.example.com"), names);
		next(dlg);
		onShell("Copied to Clipboard", s -> click(button(s, "OK")));
		click(button(page(dlg), "Copy"));
		// The key file is already in the X.509 directory when the request has been copied.
		File key = new File(Briritix.getX509Directory(), pending.getKeyFilename());
		assertTrue(key.isFile());

		X509Certificate cert = answer(pending.getCertificateRequest());
		writePem(csrDir.resolve("issued.crt").toFile(), cert);
		// The CA's certificate is saved beside the issued one, in the folder the resumed wizard
		// lists.
		writePem(csrDir.resolve("ca_certificate.crt").toFile(), exampleCA());
		next(dlg);
		check(button(page(dlg), "I will complete this operation later"), true);
		onShell("Identity Creation Deferred", s -> click(button(s, "OK")));
		click(button(dlg.getShell(), "&Finish"));

		// resumed, the certificate the CA sent is listed in the folder it was saved in
		wizard = new MlinkIdentityWizard("chat.example.com", "Chat", X509Manager.getPendingIdentities(shell()));
		dlg = open(wizard);
		next(dlg);
		// Selecting the first row picks the certificate saved in the CSR folder.
		selectFirstRow(dlg);
		next(dlg);
		next(dlg);
		next(dlg);
		type(find(page(dlg), Text.class).get(0), "mlink-pass");
		next(dlg);
		// With no copy saved on disk, the PKCS#12 file stays in the temporary directory, which is
		// where the reader's filename points.
		check(button(page(dlg), "Save a copy of generated PKCS#12 file on disk"), false);
		click(button(dlg.getShell(), "&Finish"));

		PKCS12Reader reader = wizard.getGeneratedP12Reader();
		assertEquals("mlink-pass", wizard.getGeneratedP12Passphrase());
		assertEquals(Briritix.getTmpDir() + pending.getPKCS12Filename(), reader.getFilename());
		assertEquals(List.of(cert, exampleCA()), identityChain(reader.getFilename(), "mlink-pass"));
		// Completing the identity deletes the pending key file.
		assertFalse(key.exists());
	}
}
