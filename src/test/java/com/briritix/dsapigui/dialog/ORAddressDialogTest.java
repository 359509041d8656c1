/*
 * Checks the O/R address dialog on each name form and on editing an existing address. It also
 * checks the parse and print rules of the O/R address, O/R name and Global Domain Identifier
 * dialogs. Each FORMS row gives a form index, the expected address, and label and value pairs that
 * are typed in order. OK is expected to be disabled before each pair, so only the last pair
 * completes the mandatory fields. field finds an input by the text of the label beside it, and the
 * ORNameDialog tests use it as well.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ORAddressDialogTest {

	/** Each name form, the fields typed in that order (a single space ticks the ADMD's Space box), and the address given back. */
	private static final Object[][] FORMS = {
			{ ORAddressDialog.CN, "/C=GB/ADMD=BT/CN=Alice Smith/", "Country", "GB", "ADMD", "BT", "Common Name", "Alice Smith" },
			{ ORAddressDialog.PERSONAL, "/C=GB/ADMD= /PRMD=Example/O=Example/S=Smith/G=Alice/", "Country", "GB", "ADMD", " ",
					"PRMD", "Example", "Organization", "Example", "Given Name", "Alice", "Surname", "Smith" },
			{ ORAddressDialog.NUMERIC, "/C=GB/ADMD=BT/UA-ID=12345/", "Country", "GB", "ADMD", "BT", "Numeric User Identifier", "12345" },
			{ ORAddressDialog.TERMINAL, "/X121=23421234/T-ID=T1/", "Terminal Identifier", "T1", "Network Address (X.121)", "23421234" },
			{ ORAddressDialog.OU, "/C=GB/ADMD=BT/OU1=Research/OU2=North/", "Country", "GB", "ADMD", "BT",
					"Organizational Unit 2", "North", "Organizational Unit 1", "Research" },
			{ ORAddressDialog.PARTIAL, "/S=Smith/", "Surname", "Smith" },
			{ ORAddressDialog.MTA, "/O=Example/", "Organization", "Example" },
			{ ORAddressDialog.AMHS_CASS, "/C=XX/ADMD=ICAO/PRMD=FRANCE/O=LFPG/OU1=LFPG/CN=LFPGYFYX/", "PRMD", "FRANCE",
					"Organization", "LFPG", "Organizational Unit 1", "LFPG", "Common Name", "LFPGYFYX" },
			{ ORAddressDialog.AMHS_XF, "/C=XX/ADMD=ICAO/PRMD=FRANCE/O=AFTN/OU1=LFPGYFYX/", "PRMD", "FRANCE",
					"Organizational Unit 1", "LFPGYFYX" } };

	/** @return the first field next to the label with this text */
	static Text field(Composite c, String label) {
		// Searches every label under c and takes the first Text in that label's parent, so a label
		// and its field must share a composite; a label that is not found fails the test.
		for (Label l: find(c, Label.class)) {
			if (label.equals(l.getText()))
				return find(l.getParent(), Text.class).get(0);
		}
		throw new AssertionError("No field " + label);
	}

	private static ORAddressDialog open(ORAddressDialog dlg) {
		dlg.setBlockOnOpen(false);
		dlg.open();
		return dlg;
	}

	@Test
	void eachNameFormOpensAsAskedAndGivesBackTheAddressFromItsFields() throws Exception {
		for (Object[] form: FORMS) {
			// The dialog opens with an empty address, false and -1, on the row's form; the form
			// combo's selected index must equal that form value.
			ORAddressDialog dlg = open(new ORAddressDialog(shell(), "", false, -1, (Integer) form[0]));
			Shell s = dlg.getShell();
			assertEquals(form[0], find(s, Combo.class).get(0).getSelectionIndex());
			// Pairs start at index 2, so a row of n items types (n-2)/2 fields; for example, the
			// CN row has 8 items and types 3 fields.
			for (int i = 2; i < form.length; i += 2) {
				// This is checked before each field, so each row lists its fields in an order
				// where only the last one makes the form complete.
				assertFalse(button(s, "OK").isEnabled(), "OK with mandatory fields missing for " + form[1]);
				Text t = field(s, (String) form[i]);
				// A single space is given by ticking the Space box next to the field instead of
				// typing it.
				if (form[i + 1].equals(" "))
					check(button(t.getParent(), "Space"), true);
				else
					type(t, (String) form[i + 1]);
			}
			click(button(s, "OK"));
			assertEquals(Window.OK, dlg.getReturnCode());
			assertEquals(form[1], dlg.getORAddress());
		}
	}

	@Test
	void opensAnAddressOnItsFormAndGivesItBackAsEdited() throws Exception {
		ORAddressDialog dlg = open(new ORAddressDialog(shell(),
				"/C=GB/ADMD= /PRMD=Example/O=Example/S=Smith/G=Alice/DDA:RFC-822=alice(a)example.com/"));
		Shell s = dlg.getShell();
		assertEquals("Personal Name", find(s, Combo.class).get(0).getText());
		assertTrue(button(field(s, "ADMD").getParent(), "Space").getSelection());
		type(field(s, "Given Name"), "Bob");
		// The domain-defined attribute has two texts beside its label; index 1 is its value, and
		// the RFC-822 type is left as it is.
		type(find(field(s, "Domain-defined type").getParent(), Text.class).get(1), "bob(a)example.com");
		click(button(s, "OK"));
		assertEquals("/C=GB/ADMD= /PRMD=Example/O=Example/S=Smith/G=Bob/DDA:RFC-822=bob(a)example.com/", dlg.getORAddress());
	}

	/** The string forms of O/R addresses, O/R names and Global Domain Identifiers, good and bad, as the dialogs take and give them. */
	@Test
	void parseAndPrintRules() throws Exception {
		// Each pair is an input and its expected printed form, where null means the input comes
		// back unchanged; the last pair shows lower-case keys upper-cased, fields put in C, ADMD,
		// S order and the closing slash added.
		String[][] addresses = { { "", "" }, { "/C=GB/ADMD= /PRMD=Example/O=Example/S=Smith/G=Alice/", null },
				{ "/C=234/ADMD=BT/OU1=Sales/OU2=North/CN=Alice Smith/DDA:RFC-822=alice(a)example.com/", null },
				{ "/X121=23421234/T-ID=T1/UA-ID=12345/", null }, { "/C=GB/ADMD=BT/S=Smith/G=Alice/I=A/Q=Jr/", null },
				{ "/s=Smith/c=GB/admd=BT", "/C=GB/ADMD=BT/S=Smith/" } };
		for (String[] a: addresses)
			assertEquals(a[1] == null ? a[0] : a[1], new ORAddressDialog(shell(), a[0]).getORAddress());
		// Each of these is rejected when the dialog is constructed, before any window opens;
		// /C=GB/ADMD=/ is refused here even though the GDI dialog takes it.
		for (String bad: new String[] { "C=GB/", "/C=GB/ADMD/", "/C=GB/X=1/", "/C=GB/C=FR/", "/C=Germany/", "/C=GB/ADMD=/",
				"/X121=12ab/", "/S=Smith;Jones/", "/S=Smith/G=ThisIsTooLongAName/", "/C=GB/DDA:=x/" })
			assertThrows(BadValueException.class, () -> new ORAddressDialog(shell(), bad), bad);

		// An O/R name is an optional address, a semicolon and an optional DN, and it must print
		// back exactly as given after OK.
		for (String name: new String[] { "/C=GB/ADMD= /S=Smith/;cn=Alice Smith,o=Example,c=GB",
				";cn=Alice Smith,o=Example,c=GB", "/C=GB/ADMD=BT/CN=Alice/" }) {
			ORNameDialog dlg = new ORNameDialog(shell(), name);
			dlg.setBlockOnOpen(false);
			dlg.open();
			click(button(dlg.getShell(), "OK"));
			assertEquals(name, dlg.getORNameString());
		}
		for (String bad: new String[] { "cn=Alice", "/C=GB/;not a DN", "/C=Germany/;cn=Alice" })
			assertThrows(BadValueException.class, () -> new ORNameDialog(shell(), bad), bad);

		for (String gdi: new String[] { "/C=GB/ADMD= /PRMD=Example/", "/C=GB/ADMD=/", "/C=234/ADMD=BT/" })
			assertEquals(gdi, new GlobalDomainIdDialog(shell(), gdi).getGlobalDomainId());
		// The GDI dialog reports bad input as BadSyntaxException, not BadValueException.
		for (String bad: new String[] { "C=GB/ADMD=BT/", "/C=GB/ADMD=BT/O=Example/", "/C=GB/ADMD=BT/PRMD=/", "/C=United Kingdom/ADMD=BT/" })
			assertThrows(BadSyntaxException.class, () -> new GlobalDomainIdDialog(shell(), bad), bad);

		// a value typed that its attribute does not take is flagged and not taken
		ORAddressDialog dlg = open(new ORAddressDialog(shell(), "/C=GB/ADMD=BT/S=Smith/"));
		Shell s = dlg.getShell();
		// Each bad value turns its field red and disables OK; a good value is then typed so that
		// the next row starts from a valid form: DE for the country, Jones for the surname and
		// nothing for the initials.
		for (String[] typed: new String[][] { { "Country", "Germany" }, { "Surname", "Smith;Jones" }, { "Initials", "ABCDEF" } }) {
			Text t = field(s, typed[0]);
			type(t, typed[1]);
			assertEquals(s.getDisplay().getSystemColor(SWT.COLOR_RED), t.getBackground(), typed[1]);
			assertFalse(button(s, "OK").isEnabled(), typed[1]);
			type(t, typed[0].equals("Initials") ? "" : "Country".equals(typed[0]) ? "DE" : "Jones");
		}
		click(button(s, "OK"));
		assertEquals("/C=DE/ADMD=BT/S=Jones/", dlg.getORAddress());

		// so is one typed into a later organizational unit whose earlier units are filled
		dlg = open(new ORAddressDialog(shell(), "/C=GB/ADMD=BT/OU1=Sales/OU2=North/"));
		// OU1 and OU2 are filled, so OU3 is the next unit open to input, and it is checked like
		// the fields above.
		Text ou3 = field(dlg.getShell(), "Organizational Unit 3");
		type(ou3, "East;West");
		assertEquals(ou3.getDisplay().getSystemColor(SWT.COLOR_RED), ou3.getBackground());
		assertFalse(button(dlg.getShell(), "OK").isEnabled());
		dlg.close();
	}
}
