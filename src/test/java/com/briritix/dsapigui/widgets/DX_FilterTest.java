/*
 * Tests DX_Filter, the search dialog that builds an LDAP filter either from a simple search text
 * or from an attribute, a rule and a value on an advanced tab, or takes a filter typed out in
 * full. Filter special characters in values are escaped as hex, and OK is enabled only for a
 * non-empty, well-formed filter.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class DX_FilterTest {

	private static ExtensibleDialog open(DX_Filter[] dx) {
		ExtensibleDialog dlg = new ExtensibleDialog(shell(), "Search");
		dx[0] = new DX_Filter(dlg);
		dlg.setBlockOnOpen(false);
		dlg.open();
		return dlg;
	}

	@Test
	void buildsTheFilterOfASimpleSearch() {
		DX_Filter[] dx = new DX_Filter[1];
		ExtensibleDialog dlg = open(dx);
		// Text 0 is the search text and Text 1 shows the filter built from it.
		Text search = find(dlg.getShell(), Text.class).get(0);
		type(search, "");
		assertFalse(button(dlg.getShell(), "OK").isEnabled());
		type(search, "a(b)*");
		// The simple search ORs an approximate match over six attributes, escaping '(' as \28, ')'
		// as \29 and '*' as \2a, so "a(b)*" becomes "a\28b\29\2a".
		assertEquals("(|(cn~=a\\28b\\29\\2a)(mail~=a\\28b\\29\\2a)(o~=a\\28b\\29\\2a)(ou~=a\\28b\\29\\2a)(sn~=a\\28b\\29\\2a)"
				+ "(uid~=a\\28b\\29\\2a))", find(dlg.getShell(), Text.class).get(1).getText());
		type(search, "Smith");
		click(button(dlg.getShell(), "OK"));
		assertEquals("(|(cn~=Smith)(mail~=Smith)(o~=Smith)(ou~=Smith)(sn~=Smith)(uid~=Smith))", dx[0].getFilter());
	}

	@Test
	void advancedSearchBuildsAndChecksFilters() {
		DX_Filter[] dx = new DX_Filter[1];
		ExtensibleDialog dlg = open(dx);
		TabFolder tabs = find(dlg.getShell(), TabFolder.class).get(0);
		// In SWT, setSelection does not send a Selection event, so one is sent by hand to switch
		// to the advanced tab.
		tabs.setSelection(1);
		tabs.notifyListeners(SWT.Selection, new Event());
		Combo attr = find(dlg.getShell(), Combo.class).get(0), rule = find(dlg.getShell(), Combo.class).get(1);
		attr.setText("sn");
		choose(rule, "starts with");
		// Text 2 holds the value and Text 3 the filter; "starts with" escapes the value and
		// appends a bare '*', so "a*(b)" gives "(sn=a\2a\28b\29*)".
		Text value = find(dlg.getShell(), Text.class).get(2), filter = find(dlg.getShell(), Text.class).get(3);
		type(value, "a*(b)");
		assertEquals("(sn=a\\2a\\28b\\29*)", filter.getText());
		// A trailing space on a name with no completion is trimmed, and the name is used as typed.
		attr.setText("employeeBadge ");
		assertEquals("employeeBadge", attr.getText());
		assertEquals("(employeeBadge=a\\2a\\28b\\29*)", filter.getText(), "space with no completion leaves the name as typed");
		attr.setText("sn");
		type(value, "");
		assertFalse(button(dlg.getShell(), "OK").isEnabled());

		// A filter typed by hand is checked: the incomplete "(cn=" disables OK, and a complete one
		// disables the value field and is returned exactly as typed.
		type(filter, "(cn=");
		assertFalse(button(dlg.getShell(), "OK").isEnabled());
		type(filter, "(&(sn=Jones)(!(cn=Bob*)))");
		assertFalse(value.isEnabled());
		click(button(dlg.getShell(), "OK"));
		assertEquals("(&(sn=Jones)(!(cn=Bob*)))", dx[0].getFilter());
	}
}
