/*
 * Tests AttributeSelectorDialog on the in-process directory. The user expands the tree down to an
 * entry, sees its values of the types asked for, and picks one. MailDisplay decides which values
 * may be picked, so Pick stays disabled until a value it accepts is selected.
 */
package com.briritix.dsapigui.dialog;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapigui.widgets.AttributeSelectorBrowser;
import com.briritix.dsapigui.widgets.DSADITContentProvider;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class AttributeSelectorDialogTest {

	/** The calling program's part: only e-mail addresses at example.com may be picked. */
	private static class MailDisplay implements AttributeSelectorBrowser.AttributeDisplayInterface {
		/**
		 * Only a value whose text ends in the given domain can be picked.
		 */
		public boolean isCorrectAttrSelected(AttributeValue av) {
			return av.toString().endsWith("@example.com");
		}

		public void viewAttribute(AttributeValue av) {
		}

		public Image getImage(AttributeValue av) {
			return null;
		}

		public String getString(AttributeValue av) {
			return null;
		}
	}

	@Test
	void picksAValueOfTheTypesAskedFor() throws Exception {
		AttributeSelectorDialog dlg = new AttributeSelectorDialog(shell(), "Pick a mail address",
				new DSADITContentProvider(bind(), null, null, null),
				List.of(new AttributeType("mail"), new AttributeType("telephoneNumber")), new MailDisplay());
		// Without blocking, open returns at once, so the test can drive the dialog's widgets.
		dlg.setBlockOnOpen(false);
		dlg.open();
		Tree dit = find(dlg.getShell(), Tree.class).get(0);
		// Each level is expanded through an Expand event, as a user would do it, before its items
		// are looked up; then the second entry under ou=People is selected.
		select(dit, expand(expand(expand(expand(dit.getItems(), "<World>").getItems(), "c=GB").getItems(), "o=Example").getItems(), "ou=People")
				.getItems()[1]);
		// The values appear in a second Tree once the entry has been read, and waiting for "mail"
		// as its first item makes sure they have loaded.
		waitUntil(() -> find(dlg.getShell(), Tree.class).size() == 2
				&& find(dlg.getShell(), Tree.class).get(1).getItems()[0].getText().equals("mail"));
		Tree values = find(dlg.getShell(), Tree.class).get(1);
		TreeItem[] types = values.getItems();
		// A type the entry lacks is shown as a placeholder item, so the types keep the order they
		// were asked for in.
		assertEquals("< This entry contains no \"telephoneNumber\" >", types[1].getText());
		assertFalse(button(dlg.getShell(), "Pick").isEnabled());
		// Selecting the first mail value enables Pick, because MailDisplay accepts it.
		select(values, types[0].getItems()[0]);
		assertTrue(button(dlg.getShell(), "Pick").isEnabled());
		dlg.getShell().traverse(SWT.TRAVERSE_RETURN); // Enter picks, as Pick does
		// The shell becomes null once the dialog has closed.
		waitUntil(() -> dlg.getShell() == null);

		assertEquals(Window.OK, dlg.getReturnCode());
		assertEquals("bob@example.com", dlg.getCurrentSelection().toString());
	}
}
