/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** An option that is on or off, edited by a check box. */
public class BooleanOption extends OptionGroup.Option {

	private boolean value;

	public BooleanOption(OptionGroup group, boolean value, String label, String tooltip) {
		super(group, label, tooltip);
		this.value = value;
	}

	@Override
	void createControl(Composite parent) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(label);
		b.setToolTipText(tooltip);
		b.setSelection(value);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		b.addListener(SWT.Selection, e -> value = b.getSelection());
	}

	public boolean booleanValue() {
		return value;
	}
}
