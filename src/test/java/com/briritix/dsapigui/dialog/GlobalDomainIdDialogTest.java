/*
 * Checks the Global Domain Identifier dialog. It splits a /C=/ADMD=/PRMD=/ string into three
 * fields, with a Space box standing for an ADMD of one space. It flags a bad country in red with
 * OK disabled, and rebuilds the string from the fields on OK. A new identifier keeps OK disabled
 * until both the country and the ADMD are filled.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class GlobalDomainIdDialogTest {

	@Test
	void editsAnIdentifier() throws Exception {
		GlobalDomainIdDialog dlg = new GlobalDomainIdDialog(shell(), "/C=GB/ADMD= /PRMD=Example/");
		dlg.setBlockOnOpen(false);
		dlg.open();
		Shell s = dlg.getShell();
		List<Text> fields = find(s, Text.class); // country, ADMD, PRMD
		// An ADMD of a single space shows as the ticked Space box, not as text.
		assertTrue(button(s, "Space").getSelection());
		assertEquals("Example", fields.get(2).getText());
		type(fields.get(0), "Germany");
		assertEquals(s.getDisplay().getSystemColor(SWT.COLOR_RED), fields.get(0).getBackground());
		assertFalse(button(s, "OK").isEnabled());
		type(fields.get(0), "DE");
		// Ticking Zero Length ADMD turns the single space into an empty ADMD, which the result
		// writes as ADMD=.
		check(button(s, "Zero Length ADMD"), true);
		type(fields.get(2), "Other");
		click(button(s, "OK"));
		assertEquals(Window.OK, dlg.getReturnCode());
		assertEquals("/C=DE/ADMD=/PRMD=Other/", dlg.getGlobalDomainId());
	}

	@Test
	void aNewIdentifierNeedsACountryAndAnADMD() {
		GlobalDomainIdDialog dlg = new GlobalDomainIdDialog(shell());
		dlg.setBlockOnOpen(false);
		dlg.open();
		Shell s = dlg.getShell();
		List<Text> fields = find(s, Text.class);
		assertFalse(button(s, "OK").isEnabled());
		type(fields.get(0), "GB");
		assertFalse(button(s, "OK").isEnabled());
		// Once the country is filled, the empty ADMD field is the one shown in red.
		assertEquals(s.getDisplay().getSystemColor(SWT.COLOR_RED), fields.get(1).getBackground());
		type(fields.get(1), "BT");
		click(button(s, "OK"));
		assertEquals("/C=GB/ADMD=BT/", dlg.getGlobalDomainId());
	}
}
