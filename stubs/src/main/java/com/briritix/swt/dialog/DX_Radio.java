/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A labelled choice of one of several options, as radio buttons, in an {@link ExtensibleDialog}. */
public class DX_Radio extends ExtensibleDialog.DialogExtension {

	private final String label;
	private final String[] options;
	private final boolean horizontal;
	private int result;

	/**
	 * @param selected the index of the option chosen at first
	 * @param horizontal true to set the buttons side by side, false one below the other
	 */
	public DX_Radio(ExtensibleDialog dialog, String label, String[] options, int selected, boolean horizontal) {
		super(dialog);
		this.label = label;
		this.options = options;
		this.result = selected;
		this.horizontal = horizontal;
	}

	@Override
	public void createWidgets(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		GridLayout gl = new GridLayout(horizontal ? options.length + 1 : 2, false);
		gl.marginWidth = 0;
		c.setLayout(gl);
		new Label(c, SWT.NONE).setText(label);
		for (int i = 0; i < options.length; i++) {
			if (!horizontal && i > 0)
				new Label(c, SWT.NONE);
			final int index = i;
			final Button b = new Button(c, SWT.RADIO);
			b.setText(options[i]);
			b.setSelection(i == result);
			b.addListener(SWT.Selection, e -> {
				if (b.getSelection())
					result = index;
			});
		}
	}

	/** @return the index of the option chosen; it stays readable after the dialog closes */
	public int getResult() {
		return result;
	}
}
