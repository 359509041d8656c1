/*
 * Checks that a clearance picked in the Choose Clearance dialog is shown by View and carried in
 * the certificate request as a subject directory attribute. The wizard is opened for Alice's entry
 * read from the test directory. Each modal dialog is answered by a handler registered before the
 * button that opens it is clicked. The dialog is cancelled at the end, with the discard prompt
 * accepted.
 */
package com.briritix.dsapigui.wizard.identity;

import static com.briritix.dsapigui.TestSupport.*;
import static com.briritix.dsapigui.wizard.identity.IdentitySupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.swt.dialog.BriritixWizardDialog;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** J34: a clearance the user chooses from the directory's policy, carried by a request. */
class CustomClearanceProviderTest {

	private static final String POLICY = "1.3.6.1.4.1.32473.3.1";

	@Test
	void theClearanceChosenIsViewedAndCarriedByTheRequest() throws Exception {
		shell();
		BriritixDirectorySession session = bind();
		DN alice = new DN("cn=Alice Smith,ou=People,o=Example,c=GB");
		CreateIdentityWizard wizard = new CreateIdentityWizard(session, null, alice,
				session.readEntry(alice, new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null));
		BriritixWizardDialog dlg = open(wizard);
		choose(find(page(dlg), Combo.class).get(0), "ECDSA");
		next(dlg);
		waitUntil(() -> canGoOn(dlg));
		// The handler picks Staff in the first combo and Secret in the second, then confirms with
		// OK.
		onShell("Choose Clearance", s -> {
			choose(find(s, Combo.class).get(0), "Staff");
			choose(find(s, Combo.class).get(1), "Secret");
			click(button(s, "OK"));
		});
		click(button(page(dlg), "Add Clearance..."));
		// The added clearance appears as a checked button named by its policy ID.
		assertTrue(button(page(dlg), "Clearance for policy ID " + POLICY).getSelection());
		onShell("View Clearance", s -> {
			assertEquals("Policy: Example Policy (" + POLICY + ")\nClassifications: unclassified, restricted, secret",
					find(s, Text.class).get(0).getText());
			click(button(s, "&Close"));
		});
		click(button(page(dlg), "View..."));
		next(dlg);

		// Pressing Next past the names page creates the pending identity, so its request can be
		// inspected here.
		Extension sda = wizard.getActiveIdentity().getCertificateRequest().getRequestedExtensions()
				.getExtension(Extension.subjectDirectoryAttributes);
		// The clearance is expected as the first attribute of the subject directory attributes
		// extension.
		Attribute clearance = (Attribute) SubjectDirectoryAttributes.getInstance(sda.getParsedValue()).getAttributes().get(0);
		assertEquals("2.5.4.55", clearance.getAttrType().getId());
		// 0x40|0x20|0x08 is 0x68, binary 01101000; with 3 unused bits the bit string is 01101,
		// which sets bits 1, 2 and 4, one for each of the three classifications View lists.
		byte[] classes124 = { 0x40 | 0x20 | 0x08 };
		// The attribute value must encode exactly as a sequence of the policy OID and that bit
		// string.
		assertArrayEquals(new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(POLICY), new DERBitString(classes124, 3) }).getEncoded(),
				clearance.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
		onShell("Discard Information", s -> click(button(s, "&Yes")));
		click(button(dlg.getShell(), "Cancel"));
	}
}
