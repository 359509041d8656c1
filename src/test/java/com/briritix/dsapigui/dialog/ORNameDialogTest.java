/*
 * Checks the O/R name dialog and editor, which hold an O/R address and a DN joined by a semicolon.
 * The first test fixes the address to the personal-name form, edits the DN in place, and edits the
 * address through the O/R Address Editor that Edit opens. The second sets whole names on the
 * editor. The third edits a pattern, in which no field is mandatory.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.syntax.mhs.ORName;
import com.briritix.dsapigui.widgets.ORNameEditor;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ORNameDialogTest {

	@Test
	void editsTheDNAndTheAddressOnItsFixedForm() throws Exception {
		// PERSONAL fixes the address form, so the nested address editor shows it with its form
		// combo disabled.
		ORNameDialog dlg = new ORNameDialog(shell(), "/C=GB/ADMD= /S=Smith/;cn=Alice Smith,o=Example,c=GB", false,
				ORAddressDialog.PERSONAL);
		dlg.setBlockOnOpen(false);
		dlg.open();
		Shell s = dlg.getShell();
		List<Text> fields = find(s, Text.class); // the DN, the O/R address
		assertEquals("cn=Alice Smith,o=Example,c=GB", fields.get(0).getText());
		type(fields.get(0), "not a DN");
		assertFalse(button(s, "OK").isEnabled());
		type(fields.get(0), "cn=Bob Smith,o=Example,c=GB");
		// An empty ADMD in the address text also keeps OK disabled until the address editor fills
		// it.
		type(fields.get(1), "/C=GB/ADMD=/");
		assertFalse(button(s, "OK").isEnabled());

		onShell("O/R Address Editor", a -> {
			Combo form = find(a, Combo.class).get(0);
			assertEquals("Personal Name", form.getText());
			assertFalse(form.isEnabled());
			// Unticking Space leaves the ADMD empty, which disables OK until BT is typed.
			check(button(ORAddressDialogTest.field(a, "ADMD").getParent(), "Space"), false);
			assertFalse(button(a, "OK").isEnabled());
			type(ORAddressDialogTest.field(a, "ADMD"), "BT");
			type(ORAddressDialogTest.field(a, "Given Name"), "Bob");
			click(button(a, "OK"));
		});
		click(button(s, "Edit"));
		// The edited address is written back into the dialog's address field with its fields in C,
		// ADMD, S, G order.
		assertEquals("/C=GB/ADMD=BT/S=Smith/G=Bob/", fields.get(1).getText());
		click(button(s, "OK"));
		assertEquals("/C=GB/ADMD=BT/S=Smith/G=Bob/;cn=Bob Smith,o=Example,c=GB", dlg.getORNameString());
	}

	@Test
	void aNameSetInTheEditorReplacesBothFields() throws Exception {
		Composite parent = new Composite(shell(), SWT.NONE);
		ORNameEditor editor = new ORNameEditor(parent, new ORName("/C=GB/ADMD=BT/S=Smith/;cn=Alice Smith,o=Example,c=GB"), false);
		// Each setValue replaces both parts, so a name with only one part leaves the other part
		// empty instead of keeping the old one.
		editor.setValue(new ORName("/C=FR/ADMD=ATLAS/S=Dupont/"));
		assertEquals("/C=FR/ADMD=ATLAS/S=Dupont/", editor.getValue().toString());
		editor.setValue(new ORName(";cn=Bob Jones,o=Example,c=GB"));
		assertEquals(";cn=Bob Jones,o=Example,c=GB", editor.getValue().toString());
		editor.setValue(new ORName("/C=GB/ADMD=BT/S=Jones/;cn=Bob Jones,o=Example,c=GB"));
		assertEquals("/C=GB/ADMD=BT/S=Jones/;cn=Bob Jones,o=Example,c=GB", editor.getValue().toString());
		parent.dispose();
	}

	@Test
	void editsAPatternWithoutMandatoryFields() throws Exception {
		// With the pattern flag true, the address editor enables OK even though no mandatory field
		// is given.
		ORNameDialog dlg = new ORNameDialog(shell(), "/C=GB/ADMD= /", true);
		dlg.setBlockOnOpen(false);
		dlg.open();
		onShell("O/R Address Editor", a -> {
			assertTrue(button(a, "OK").isEnabled());
			type(ORAddressDialogTest.field(a, "Organization"), "Example");
			click(button(a, "OK"));
		});
		click(button(dlg.getShell(), "Edit"));
		click(button(dlg.getShell(), "OK"));
		assertEquals("/C=GB/ADMD= /O=Example/", dlg.getORNameString());
	}
}
