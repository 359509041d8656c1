/* Stand-in for the maker's library com.briritix.swt.dataeditor (see README). */
package com.briritix.swt.dataeditor;

import com.briritix.util.data.DataNode;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

/** Makes the editor of a data node from the class registered for its type; plain text where none is. */
public class DataEditorFactory {

	private static final Map<String, Class<? extends DataEditorText>> editors = new HashMap<String, Class<? extends DataEditorText>>();

	public static synchronized void put(String type, Class<? extends DataEditorText> editor) {
		editors.put(type, editor);
	}

	public static synchronized DataEditorText create(Composite parent, DataEditor context, DataNode node)
			throws DataEditorException {
		Class<? extends DataEditorText> editor = editors.get(node.getType());
		try {
			if (editor == null)
				return new DataEditorText(parent, context, node);
			return editor.getConstructor(Composite.class, DataEditor.class, DataNode.class).newInstance(parent, context, node);
		} catch (InvocationTargetException e) {
			throw new DataEditorException("Cannot edit the " + node.getType() + " node", e.getCause());
		} catch (ReflectiveOperationException | com.briritix.util.data.DataException e) {
			throw new DataEditorException("Cannot edit the " + node.getType() + " node", e);
		}
	}
}
