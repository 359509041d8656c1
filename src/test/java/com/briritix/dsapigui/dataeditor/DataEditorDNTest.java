/*
 * Checks that once DataEditorDSAPIGUIClasses.register() has run, a DataEditor on a DN node shows a
 * DataEditorDN. Its text field rejects text that is not a DN, keeping the old value and reporting
 * an error, and it writes a valid DN into the node.
 */
package com.briritix.dsapigui.dataeditor;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.swt.dataeditor.DataEditor;
import com.briritix.util.data.DataNode;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class DataEditorDNTest {

	@Test
	void editsADNValueOnceRegistered() throws Exception {
		DataEditorDSAPIGUIClasses.register();
		DataNode node = new DataNode("dn", "cn=Alice Smith,o=Example,c=GB");
		DataEditor editor = new DataEditor(shell(), node);
		assertEquals(1, find(editor, DataEditorDN.class).size());
		Text text = find(editor, Text.class).get(0);

		// A failed parse leaves the node's value as it was; the next valid value both clears the
		// errors and is stored.
		type(text, "not a DN");
		assertFalse(editor.getErrors().isEmpty());
		assertEquals("cn=Alice Smith,o=Example,c=GB", node.getValue());
		type(text, "cn=Bob Jones,o=Example,c=GB");
		assertTrue(editor.getErrors().isEmpty());
		assertEquals("cn=Bob Jones,o=Example,c=GB", node.getValue());
		editor.dispose();
	}
}
