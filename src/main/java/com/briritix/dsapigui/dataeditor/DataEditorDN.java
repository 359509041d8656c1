/*
 * Checks the edited text by constructing a DN from it; when that throws BadDNException, the
 * exception message is added to the caller's error list.
 */
package com.briritix.dsapigui.dataeditor;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.dataeditor.DataEditor;
import com.briritix.swt.dataeditor.DataEditorException;
import com.briritix.swt.dataeditor.DataEditorText;
import com.briritix.util.data.DataException;
import com.briritix.util.data.DataNode;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Text editor for DNs, reporting values that cannot be parsed as a DN as errors.
 */
public class DataEditorDN extends DataEditorText {

	public DataEditorDN(final Composite parent, final DataEditor context, final DataNode current) throws DataException, DataEditorException {
		super(parent, context, current);
	}

	@Override
	public List<String> getErrors(final List<String> errors) {
		final String value = this.getValue();
		try {
			// The DN is discarded, because building it only tests whether the text parses.
			new DN(value);
		} catch (BadDNException e) {
			errors.add(e.getMessage());
		}

		return errors;
	}
}
