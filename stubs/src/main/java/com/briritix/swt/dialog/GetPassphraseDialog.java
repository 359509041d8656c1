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
 * Asks for a passphrase: the current one, or a new one typed twice, and with
 * it, where one is being changed, the old one.
 */
public class GetPassphraseDialog extends Dialog {

	private final String title, message;
	private final boolean askOld, isNew;
	private Text oldText, text, confirmText;
	private String oldPassphrase, passphrase;

	/**
	 * @param askOld true to ask for the passphrase in use too
	 * @param isNew true for a new passphrase, typed twice
	 */
	public GetPassphraseDialog(Shell parent, String title, String message, boolean askOld, boolean isNew) {
		super(parent);
		this.title = title;
		this.message = message;
		this.askOld = askOld;
		this.isNew = isNew;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		Label l = new Label(area, SWT.WRAP);
		l.setText(message);
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if (askOld)
			oldText = field(area, "Old passphrase:");
		text = field(area, isNew ? "New passphrase:" : "Passphrase:");
		if (isNew)
			confirmText = field(area, "Confirm passphrase:");
		return area;
	}

	private Text field(Composite area, String label) {
		new Label(area, SWT.NONE).setText(label);
		Text t = new Text(area, SWT.BORDER | SWT.PASSWORD);
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		t.addModifyListener(e -> check());
		return t;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		check();
	}

	/** OK is enabled once a passphrase is typed, and typed the same twice where it is new. */
	private void check() {
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(text.getText().length() > 0
					&& (confirmText == null || confirmText.getText().equals(text.getText())));
	}

	@Override
	protected void okPressed() {
		oldPassphrase = oldText == null ? null : oldText.getText();
		passphrase = text.getText();
		super.okPressed();
	}

	/** @return the passphrase typed, or null if the dialog was cancelled */
	public String getPassphrase() {
		return passphrase;
	}

	/** @return the old passphrase typed, or null if none was asked for */
	public String getOldPassphrase() {
		return oldPassphrase;
	}
}
