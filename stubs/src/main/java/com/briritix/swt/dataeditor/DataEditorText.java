/* Stand-in for the maker's library com.briritix.swt.dataeditor (see README). */
package com.briritix.swt.dataeditor;

import com.briritix.swt.SWTUtil;
import com.briritix.util.data.DataException;
import com.briritix.util.data.DataNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a data node's value as text. Subclasses check the text in
 * {@link #getErrors(List)}; the node takes the text only while there are none.
 */
public class DataEditorText extends Composite {

	private final Text text;

	public DataEditorText(Composite parent, DataEditor context, final DataNode current) throws DataException, DataEditorException {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, SWT.BORDER);
		text.setText(current.getValue());
		text.addModifyListener(e -> {
			List<String> errors = getErrors(new ArrayList<String>());
			SWTUtil.showErrorColors(text, !errors.isEmpty(), false, null, String.join("\n", errors), null);
			if (errors.isEmpty())
				current.setValue(getValue());
		});
	}

	public String getValue() {
		return text.getText();
	}

	/** @return the errors list, with the faults of the value added */
	public List<String> getErrors(List<String> errors) {
		return errors;
	}
}
