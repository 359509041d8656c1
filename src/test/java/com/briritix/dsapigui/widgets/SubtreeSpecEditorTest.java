/*
 * Tests SubtreeSpecEditor against a subentry read through DSADITContentProvider from the directory
 * that bind() connects to. The first test edits the stored specification in the dialog, then
 * checks both the regenerated string and the text that addSpecSummary writes. The second opens the
 * editor on string values. Good values must survive OK unchanged, bad ones must make the
 * constructor throw BadValueException, and invalid input in a field must leave the dialog open
 * with OK disabled and an error tooltip.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.StyledBrowser;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class SubtreeSpecEditorTest {

	/** The sample subentry; its administrative point is o=Example,c=GB. */
	private static final String SUBENTRY = "cn=People Policy,o=Example,c=GB";
	/**
	 * The value the subentry is expected to hold. Its base and chop DNs are relative, and the
	 * dialog shows them expanded against the administrative point.
	 */
	private static final String SPEC = "{ base \"ou=People\", specificExclusions { chopBefore:\"cn=Bob Jones\" }, minimum 1, "
			+ "specificationFilter and:{ item:person, not:item:device } }";

	@Test
	void editsTheSpecificationOfASubentryAndSummarisesIt() throws Exception {
		Selection sel = new Selection();
		// Adds subtreeSpecification to the selection the provider uses, for the entry read just
		// below.
		sel.selectAttributeType(DSAttrType.subtreeSpecification);
		DSADITContentProvider dcp = new DSADITContentProvider(bind(), sel, null, null);
		AttributeValue value = dcp.getNodeInfo(new DN(SUBENTRY)).getGenericEntry()
				.getAttribute(DSAttrType.subtreeSpecification).getValue(0);
		assertEquals(SPEC, value.toString());

		SubtreeSpecEditor ed = new SubtreeSpecEditor(shell(), dcp, value, value, new DN(SUBENTRY));
		ed.setBlockOnOpen(false);
		ed.open();
		List<Text> texts = find(ed.getShell(), Text.class);
		// The fields in order: the base DN with o=Example,c=GB appended, the minimum, the maximum
		// (empty when the value has none), and the filter rendered with AND and NOT.
		assertEquals("ou=People,o=Example,c=GB", texts.get(0).getText());
		assertEquals("1", texts.get(1).getText());
		assertEquals("", texts.get(2).getText());
		assertEquals("(person AND NOT device)", texts.get(3).getText());
		StyledBrowser exclusions = find(ed.getShell(), StyledBrowser.class).get(0);
		assertTrue(exclusions.getText().startsWith("Chop-before: cn=Bob Jones,ou=People,o=Example,c=GB"));

		// Sets maximum 3. The exclusion dialog is answered by the handler registered here, before
		// the link that opens it is clicked.
		type(texts.get(2), "3");
		onShell("Edit Exclusion", d -> {
			Button after = button(d, "After");
			// Switches the chop type from Before to After and clicks After, so that the dialog is
			// told of the change.
			button(d, "Before").setSelection(false);
			after.setSelection(true);
			click(after);
			// The chop DN is typed in full; the stored result keeps only its RDN below the base.
			type(find(d, Text.class).get(0), "cn=Alice Smith,ou=People,o=Example,c=GB");
			click(button(d, "OK"));
		});
		clickLink(exclusions, "Add new chop-point");
		assertTrue(exclusions.getText().contains("Chop-after: cn=Alice Smith,ou=People,o=Example,c=GB"));
		click(button(ed.getShell(), "OK"));

		assertEquals(Window.OK, ed.getReturnCode());
		AttributeValue result = ed.getResult();
		// The new chopAfter is appended after the existing chopBefore, and maximum 3 is placed
		// between minimum and the filter.
		assertEquals("{ base \"ou=People\", specificExclusions { chopBefore:\"cn=Bob Jones\", chopAfter:\"cn=Alice Smith\" }, "
				+ "minimum 1, maximum 3, specificationFilter and:{ item:person, not:item:device } }", result.toString());

		StyledBrowser summary = new StyledBrowser(shell(), SWT.NONE);
		// Summarises the edited value for the subentry; as in the dialog, the chop DNs are
		// expanded against the base.
		SubtreeSpecEditor.addSpecSummary(summary, 0, result, new DN(SUBENTRY), true);
		summary.display();
		assertEquals("Applies to subtree with DN: ou=People,o=Example,c=GB\n"
				+ "excluding immediate subentries\n"
				+ "from minimum depth: 1\n"
				+ "to maximum depth: 3\n"
				+ "excluding subtree, chop-before: cn=Bob Jones,ou=People,o=Example,c=GB\n"
				+ "excluding subtree, chop-after: cn=Alice Smith,ou=People,o=Example,c=GB\n"
				+ "matching objectclass filter:\n"
				+ "(person AND NOT device)\n", summary.getText());
		summary.dispose();
	}

	@Test
	void readsAndWritesTheGenericStringFormAndRejectsBadInput() throws Exception {
		DSADITContentProvider dcp = new DSADITContentProvider(bind(), null, null, null);
		DN subentry = new DN(SUBENTRY);
		// Each good value, opened with a null original and accepted unchanged, must come back as
		// the same string. This includes the empty spec "{ }" and minimum 2 with maximum 0.
		for (String good: new String[] { "{ }", SPEC, "{ minimum 2, maximum 0 }",
				"{ base \"ou=Groups\", specificExclusions { chopAfter:\"cn=Administrators\", chopBefore:\"cn=x\" } }",
				"{ specificationFilter or:{ item:organizationalUnit, and:{ item:person, not:item:device } } }" }) {
			SubtreeSpecEditor ed = new SubtreeSpecEditor(shell(), dcp, null, value(good), subentry);
			ed.setBlockOnOpen(false);
			ed.open();
			click(button(ed.getShell(), "OK"));
			assertEquals(Window.OK, ed.getReturnCode(), good);
			assertEquals(good, ed.getResult().toString());
		}

		// Each bad value fails in the constructor, before any dialog exists. The cases are empty
		// text, a negative minimum, fields out of order, a missing closing brace, a base that is
		// not a DN, trailing text, an unknown keyword, an unknown chop type and an unknown filter
		// operator.
		for (String bad: new String[] { "", "{ minimum -1 }", "{ maximum 3, minimum 1 }", "{ base \"ou=People\" ",
				"{ base \"not a DN\" }", "{ minimum 1 } x", "{ depth 1 }",
				"{ specificExclusions { chopAround:\"cn=x\" } }", "{ specificationFilter maybe:item:person }" })
			assertThrows(BadValueException.class, () -> new SubtreeSpecEditor(shell(), dcp, null, value(bad), subentry), bad);

		AttributeValue value = value(SPEC);
		SubtreeSpecEditor ed = new SubtreeSpecEditor(shell(), dcp, value, value, subentry);
		ed.setBlockOnOpen(false);
		ed.open();
		List<Text> texts = find(ed.getShell(), Text.class);
		// After each field is shown to be rejected, it is set back to a valid value before the
		// next field is tried, so only one field is in error at a time.
		assertRejected(ed, texts.get(0), "ou=Elsewhere,c=GB", "DN must be within the subtree: o=Example,c=GB");
		assertRejected(ed, texts.get(0), "not a DN", "Invalid DN");
		type(texts.get(0), "ou=People,o=Example,c=GB");
		assertRejected(ed, texts.get(1), "-1", "negative values are not allowed");
		assertRejected(ed, texts.get(1), "one", "invalid integer value");
		type(texts.get(1), "1");
		assertRejected(ed, texts.get(3), "person AND", "Invalid filter: AND operator must be followed by an expression");
		assertRejected(ed, texts.get(3), "(person OR device", "Invalid filter: Unclosed parentheses at end of text");
		assertRejected(ed, texts.get(3), "person OR nosuchclass", "Invalid filter: Objectclass not known: nosuchclass");
		assertRejected(ed, texts.get(3), "person device", "Invalid filter: Expressions must be separated by AND or OR operators");
		// A filter equivalent to SPEC's, written with & and !, leaves the specification unchanged,
		// and getResult then returns the very value object that was passed in.
		type(texts.get(3), "person & !device");
		click(button(ed.getShell(), "OK"));
		assertEquals(Window.OK, ed.getReturnCode());
		assertSame(value, ed.getResult());
	}

	private static AttributeValue value(String s) {
		return new AttributeValue(s, DSAttrType.subtreeSpecification);
	}

	/** Enters the text in the field and presses OK, which must leave the dialog open with the field in error. */
	private static void assertRejected(SubtreeSpecEditor ed, Text field, String input, String error) {
		type(field, input);
		click(button(ed.getShell(), "OK"));
		// A dialog that had closed would have a null shell.
		assertNotNull(ed.getShell(), input);
		assertFalse(button(ed.getShell(), "OK").isEnabled(), input);
		assertEquals(error, field.getToolTipText());
	}

	/** Clicks the link with this text, as a user would. */
	private static void clickLink(StyledBrowser browser, String link) {
		// Finds the top-left corner of the link's first character and moves 2 pixels in, so the
		// MouseUp falls inside the link rather than on its edge.
		Point p = browser.getLocationAtOffset(browser.getText().indexOf(link));
		Event e = new Event();
		e.button = 1;
		e.x = p.x + 2;
		e.y = p.y + 2;
		browser.notifyListeners(SWT.MouseUp, e);
	}
}
