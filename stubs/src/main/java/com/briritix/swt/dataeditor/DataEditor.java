/* Stand-in for the maker's library com.briritix.swt.dataeditor (see README). */
package com.briritix.swt.dataeditor;

import com.briritix.util.data.DataNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/** The generic data editor: edits a data node with the editor that the factory gives for its type. */
public class DataEditor extends Composite {

	private final DataEditorText editor;

	public DataEditor(Composite parent, DataNode node) throws DataEditorException {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		editor = DataEditorFactory.create(this, this, node);
	}

	/** @return the faults of the value being edited */
	public List<String> getErrors() {
		return editor.getErrors(new ArrayList<String>());
	}
}
