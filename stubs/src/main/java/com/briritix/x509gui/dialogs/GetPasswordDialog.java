/* Stand-in for the maker's library com.briritix.x509gui.dialogs (see README). */
package com.briritix.x509gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Asks for a password, under the message given; its title is "Enter Password". */
public class GetPasswordDialog extends Dialog {

	private final String message;
	private Text text;
	private String password;

	public GetPasswordDialog(Shell parent, String message) {
		super(parent);
		this.message = message;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Enter Password");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label l = new Label(area, SWT.WRAP);
		l.setText(message);
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(area, SWT.NONE).setText("Password:");
		text = new Text(area, SWT.BORDER | SWT.PASSWORD);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void okPressed() {
		password = text.getText();
		super.okPressed();
	}

	/** @return the password typed, or null if the dialog was cancelled */
	public String getPassword() {
		return password;
	}
}
