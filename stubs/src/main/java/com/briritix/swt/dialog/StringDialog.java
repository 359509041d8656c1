/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a string. Each change of the text is checked by {@link #validate()},
 * which subclasses override to set {@link #is_error} and {@link #result}; OK is
 * enabled while there is no error.
 */
public class StringDialog extends Dialog {

	protected Text text;
	protected boolean is_error;
	protected String result;
	private final String title, info, label, init;

	/**
	 * @param info a text shown above the field, or null
	 * @param label a label before the field, or null
	 * @param init the text the field starts with, or null
	 */
	public StringDialog(Shell parent, String title, String info, String label, String init) {
		super(parent);
		this.title = title;
		this.info = info;
		this.label = label;
		this.init = init;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(label == null ? 1 : 2, false));
		if (info != null) {
			Label l = new Label(area, SWT.WRAP);
			l.setText(info);
			l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, label == null ? 1 : 2, 1));
		}
		if (label != null)
			new Label(area, SWT.NONE).setText(label);
		text = new Text(area, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.setText(init == null ? "" : init);
		text.addModifyListener(e -> check());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		check();
	}

	private void check() {
		is_error = false;
		validate();
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(!is_error);
	}

	/** Checks the text; by default any text is taken. */
	public void validate() {
		result = text.getText();
	}

	/** @return the string accepted */
	public String getString() {
		return result;
	}
}
