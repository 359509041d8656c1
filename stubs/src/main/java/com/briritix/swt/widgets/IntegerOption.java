/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import com.briritix.swt.events.DecimalVerifyListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** A whole-number option within bounds, edited in a text field; an optional one may be left empty. */
public class IntegerOption extends OptionGroup.Option {

	private Integer value;
	private final int min, max;

	/**
	 * @param value the value, or null for none
	 * @param defaultValue the value shown when there is none, or null
	 * @param optional true if the option may be left without a value
	 */
	public IntegerOption(OptionGroup group, Integer value, Integer defaultValue, int min, int max, boolean optional,
			String label, String tooltip) {
		super(group, label, tooltip);
		this.value = value != null || optional ? value : defaultValue;
		this.min = min;
		this.max = max;
	}

	@Override
	void createControl(Composite parent) {
		new Label(parent, SWT.NONE).setText(label + ":");
		Text t = new Text(parent, SWT.BORDER);
		t.setToolTipText(tooltip);
		t.setText(value == null ? "" : value.toString());
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		t.addVerifyListener(new DecimalVerifyListener(min, max));
		t.addModifyListener(e -> value = t.getText().isEmpty() ? null : Integer.valueOf(t.getText()));
	}

	public boolean isSet() {
		return value != null;
	}

	public int intValue() {
		return value;
	}
}
