/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.swt.IPasswordProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Lines for choosing an identity: a PKCS#12 file and the passphrase that
 * opens it. The identity is the file opened with the passphrase; each change
 * of either is told to the listener. Where a password provider is given, its
 * password is offered as the passphrase.
 */
public class IdentityLine extends Composite {

	/** Hears each change of the identity chosen. */
	public static interface IIdentityChangeListener {

		void identityChanged(IdentityLine identityLine);
	}

	private final boolean required;
	private final IIdentityChangeListener listener;
	private final Text file, passphrase;
	private CertWithKeyObject selected;
	private boolean enabled = true;

	/**
	 * @param description what the identity is for, shown above the lines
	 * @param required true if an identity must be chosen for the line to be complete
	 * @param columns the columns of the parent's grid the lines span
	 * @param identity the identity chosen at first, or null
	 * @param pkcs12Passphrase its passphrase, or null to offer the provider's password
	 * @param provider gives a default passphrase, or null
	 */
	public IdentityLine(Composite parent, String description, boolean required, int columns, CertWithKeyObject identity,
			String pkcs12Passphrase, final IPasswordProvider provider, IIdentityChangeListener listener) {
		super(parent, SWT.NONE);
		this.required = required;
		this.listener = listener;
		this.selected = identity;
		if (parent.getLayout() instanceof GridLayout)
			setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, columns, 1));
		setLayout(new GridLayout(3, false));
		VLabel info = new VLabel(this, SWT.WRAP);
		info.setText(description);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		gd.widthHint = 300;
		info.setLayoutData(gd);

		new Label(this, SWT.NONE).setText("PKCS#12 file:");
		file = new Text(this, SWT.BORDER);
		file.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (identity instanceof PKCS12Reader)
			file.setText(((PKCS12Reader) identity).getFilename());
		Button browse = new Button(this, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			FileDialog d = new FileDialog(getShell(), SWT.OPEN);
			d.setFilterExtensions(new String[] {"*.p12;*.pfx", "*"});
			String chosen = d.open();
			if (chosen != null)
				file.setText(chosen);
		});

		new Label(this, SWT.NONE).setText("Passphrase:");
		passphrase = new Text(this, SWT.BORDER | SWT.PASSWORD);
		passphrase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, provider == null ? 2 : 1, 1));
		String pass = pkcs12Passphrase == null && provider != null ? provider.getPassword(this) : pkcs12Passphrase;
		passphrase.setText(pass == null ? "" : pass);
		if (provider != null) {
			Button use = new Button(this, SWT.PUSH);
			use.setText("Use " + provider.getPasswordDescription());
			use.addListener(SWT.Selection, e -> {
				String p = provider.getPassword(this);
				if (p == null && provider.setPassword(getShell(), this))
					p = provider.getPassword(this);
				if (p != null)
					passphrase.setText(p);
			});
		}
		file.addModifyListener(e -> identityEdited());
		passphrase.addModifyListener(e -> identityEdited());
	}

	/** Opens the file with the passphrase, marks the file if that fails, and tells the listener. */
	private void identityEdited() {
		selected = null;
		String error = null;
		if (file.getText().length() > 0) {
			try {
				selected = new PKCS12Reader(file.getText(), passphrase.getText());
			} catch (IOException | GeneralSecurityException e) {
				error = "Unable to open " + file.getText() + " with this passphrase: " + e.getMessage();
			}
		}
		SWTUtil.showErrorColors(file, error != null, false);
		file.setToolTipText(error);
		if (listener != null)
			listener.identityChanged(this);
	}

	public void enableIdentityLine(boolean enable) {
		enabled = enable;
		for (Control c: getChildren())
			c.setEnabled(enable);
	}

	public boolean isIdentityLineEnabled() {
		return enabled;
	}

	/** @return the identity the file and passphrase open, or null */
	public CertWithKeyObject getSelectedItem() {
		return selected;
	}

	/** @return the passphrase typed, or null if none */
	public String getPKCS12Passphrase() {
		return passphrase.getText().length() == 0 ? null : passphrase.getText();
	}

	/** @return true if an identity is chosen, or none is given where none is needed */
	public boolean isComplete() {
		return selected != null || (!required || !enabled) && file.getText().length() == 0;
	}
}
