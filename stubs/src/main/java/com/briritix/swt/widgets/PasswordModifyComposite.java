/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import com.briritix.swt.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Fields for a new password, typed twice where asked, with a button that generates one where a generator is given. */
public class PasswordModifyComposite extends Composite {

	/** Makes a new password. */
	public static interface PasswordGeneratorIf {

		String generatePassphrase();
	}

	private final Text password, confirm;
	private final Button generate;
	private ModifyListener listener;

	/**
	 * @param readOnly true if the password is shown and not edited
	 * @param confirmed true to have the password typed twice
	 * @param canGenerate true to offer the generator's passwords
	 */
	public PasswordModifyComposite(Composite parent, String label, boolean readOnly, boolean confirmed, boolean canGenerate,
			final PasswordGeneratorIf generator) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout(3, false));
		new Label(this, SWT.NONE).setText(label + ":");
		password = field(readOnly);
		generate = canGenerate && generator != null ? new Button(this, SWT.PUSH) : null;
		if (generate != null) {
			generate.setText("Generate");
			generate.addListener(SWT.Selection, e -> setDefaultPasswordValue(generator.generatePassphrase()));
		} else {
			new Label(this, SWT.NONE);
		}
		if (confirmed) {
			new Label(this, SWT.NONE).setText("Confirm " + label.toLowerCase() + ":");
			confirm = field(readOnly);
			new Label(this, SWT.NONE);
		} else {
			confirm = null;
		}
	}

	private Text field(boolean readOnly) {
		Text t = new Text(this, SWT.BORDER | SWT.PASSWORD | (readOnly ? SWT.READ_ONLY : 0));
		t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		t.addModifyListener(e -> {
			if (listener != null)
				listener.modifyText(e);
		});
		return t;
	}

	/** @param listener told of each change of the password, or null */
	public void setModifyPasswordListener(ModifyListener listener) {
		this.listener = listener;
	}

	public void setDefaultPasswordValue(String value) {
		if (confirm != null)
			confirm.setText(value);
		password.setText(value);
	}

	/** @return the password typed, or null while it is not typed the same twice */
	public String getNewPassword() {
		return isComplete() ? password.getText() : null;
	}

	/** @return true once a password is typed, the same twice where asked */
	public boolean isComplete() {
		return !password.getText().isEmpty() && (confirm == null || confirm.getText().equals(password.getText()));
	}

	public void setWidgetsEnabled(boolean enabled) {
		password.setEnabled(enabled);
		if (confirm != null)
			confirm.setEnabled(enabled);
		if (generate != null)
			generate.setEnabled(enabled);
	}

	/** Lets the password be typed, or not, leaving the generator as it is. */
	public void setPasswordTextEnabled(boolean enabled) {
		password.setEnabled(enabled);
		if (confirm != null)
			confirm.setEnabled(enabled);
	}

	/** Colours the fields to show an error, with its tooltip, or the normal tooltip. */
	public void showColorsOnText(boolean isError, String errorTip, String normalTip) {
		for (Text t: confirm == null ? new Text[] { password } : new Text[] { password, confirm })
			SWTUtil.showErrorColors(t, isError, false, normalTip, errorTip, null);
	}
}
