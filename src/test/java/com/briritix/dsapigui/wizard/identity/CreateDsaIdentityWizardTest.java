/*
 * Drives CreateDsaIdentityWizard from start to finish for a DSA whose bind profile names a
 * temporary folder, then checks the PKCS#12 identity the wizard hands back. The profile is added
 * to the shared profile list, and X509Manager's CSR folder is pointed at a second temporary
 * folder, before the wizard opens. The CA's answer is written into that CSR folder under the
 * pending identity's certificate filename before Next is pressed, so no certificate is picked from
 * a table. The finally block takes the profile back out of the list even when an assertion fails.
 */
package com.briritix.dsapigui.wizard.identity;

import static com.briritix.dsapigui.TestSupport.*;
import static com.briritix.dsapigui.wizard.identity.IdentitySupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.standin.StandInDirectory;
import com.briritix.swt.dialog.BriritixWizardDialog;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J31: the X.509 identity of the stand-in DSA, with its key pending in the DSA's folder. */
class CreateDsaIdentityWizardTest {

	@Test
	void theDsasIdentityComesBackAsAPKCS12ReaderAndPassphrase(@TempDir Path dsaDir, @TempDir Path csrDir) throws Exception {
		PresentationAddress pa = new PresentationAddress(address());
		BindProfile profile = new BindProfile(new BindProfileAddress(pa));
		profile.setDisplayName("The DSA");
		// The profile ties StandInDirectory.DSA_DN to the same presentation address used to bind,
		// and the first page is expected to show that DN as the subject.
		profile.setKnownDsaDetails(new AccessPoint(new DN(StandInDirectory.DSA_DN), pa), true);
		// The pending key is expected under this folder's x509 subfolder, and it must be gone once
		// Finish completes the identity.
		profile.setDsadir(dsaDir.toString());
		BriritixBindProfiles.getBindProfileList().addProfile(profile);
		X509Manager.setCSROutputDir(csrDir.toString());
		try {
			// EnumSet.allOf offers every supported key type, so an ECDSA button is there to check
			// on the first page.
			CreateDsaIdentityWizard wizard = new CreateDsaIdentityWizard(bind(), EnumSet.allOf(BRIRITIX_SUPPORTED_KEY_TYPES.class),
					false, new ArrayList<BRIRITIX_SUPPORTED_KEY_TYPES>());
			BriritixWizardDialog dlg = open(wizard);
			assertEquals(StandInDirectory.DSA_DN, find(page(dlg), Text.class).get(0).getText());
			check(button(page(dlg), "ECDSA"), true);
			next(dlg);
			// The clearance button is only looked up, not checked.
			button(page(dlg), "Clearance for policy ID 1.3.6.1.4.1.32473.3.1");
			check(button(page(dlg), "IP address: 127.0.0.1"), true);
			next(dlg);
			// The summary page is expected to list the IP address chosen above among the subject
			// alternative names.
			assertTrue(find(page(dlg), Text.class).get(0).getText().contains("Subject alternative names: IP address: 127.0.0.1"));
			next(dlg);
			// The handler is registered before Copy is clicked, and it answers the "Copied to
			// Clipboard" message with OK.
			onShell("Copied to Clipboard", s -> click(button(s, "OK")));
			click(button(page(dlg), "Copy"));
			PendingIdentity pending = wizard.getActiveIdentity();
			File key = dsaDir.resolve("x509").resolve(pending.getKeyFilename()).toFile();
			assertTrue(key.isFile());

			// answer() has the directory's CA sign the request, and the result is written as PEM
			// into the CSR folder.
			X509Certificate cert = answer(pending.getCertificateRequest());
			writePem(csrDir.resolve(pending.getCertFilename()).toFile(), cert);
			next(dlg);
			check(button(page(dlg), "The CA has provided a certificate"), true);
			// Each next() fails the test if Next is disabled, so these presses also check that
			// every page in between can be passed without input.
			next(dlg);
			next(dlg);
			next(dlg);
			// SASL EXTERNAL is expected to be preselected on the last page.
			assertTrue(button(page(dlg), "Enable \"EXTERNAL\" SASL mechanism").getSelection());
			click(button(dlg.getShell(), "&Finish"));

			assertTrue(wizard.isAlternateInstallOptionSelected() && wizard.isEnableSaslExternalSelected());
			PKCS12Reader reader = wizard.getGeneratedP12Reader();
			assertEquals(new DN(StandInDirectory.DSA_DN), new DN(reader.getFirstCertificate().getSubjectDN()));
			// The file's chain is the issued certificate followed by the CA's, and the wizard's
			// passphrase must open its key.
			assertEquals(List.of(cert, exampleCA()), identityChain(reader.getFilename(), wizard.getGeneratedP12Passphrase()));
			// Completing the identity deletes the pending key file.
			assertFalse(key.exists());
		} finally {
			BriritixBindProfiles.getBindProfileList().removeBindProfile(profile);
		}
	}
}
