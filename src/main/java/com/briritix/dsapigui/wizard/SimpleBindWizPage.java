/*
 * Builds and runs the options for a simple bind: a bind DN field with an optional directory-tree
 * picker, a password field, a verify field when an encrypted profile is being edited, and TLS
 * identity controls chosen by connection type. Widget listeners write the inherited bindDN,
 * password, certificate and passphrase fields and recompute completeness. An anonymous OptionsPane
 * subclass reads those fields back and decides whether the pane is complete. setDefaultsSimple
 * preloads the values that createOptions copies into the widgets. updateDsaInfo may arrive before
 * or after the widgets exist; either way it decides whether the Pick button is enabled.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.profile.BindProfile.BindType;
import com.briritix.dsapi.syntax.BindProfileAddress.AddressType;
import com.briritix.dsapigui.dialog.DITBrowserDialog;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.IdentityLine;
import com.briritix.x509gui.widgets.IdentityLine.IIdentityChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This is the wizard page for SIMPLE bind. 
 */

public class SimpleBindWizPage extends BaseAuthTypeWizPage {

	// Constructor
	protected SimpleBindWizPage() {
		super(pageName);

		setTitle("Simple Bind");
		setDescription("Bind to a directory server using password based authentication");
	}

	// Member fields
	private Text simpleBindDNText;
	private Button pickBindDNButton;
	/**
	 * Stays null until updateDsaInfo supplies a provider; while it is null the Pick button is
	 * disabled and does nothing.
	 */
	private DSADITContentProvider dsaDitContentProvider = null;

	/**
	 * SelectAuthTypePage.getNextPage uses this name to reach this page.
	 */
	static final String pageName = SimpleBindWizPage.class.getSimpleName();

	private static final String ttbindDN = "Distinguished Name for authentication";
	private static final String infoSimpleBindNoPassword = "\nYour profile file is not encrypted, and so no password can be stored in the bind profile. You will need to enter the password when you use this profile to make a connection";
	private static final String infoSimpleBindPassword = "Leave the password blank to be prompted for it on connection, or for a \"name only\" bind.";

	@Override
	protected OptionsPane createOptions(final Composite parent) {
		// Three columns: label, field and Pick button. Rows without a button give their field a
		// horizontal span of 2.
		final int span = 3;
		Composite optionsComposite = SWTUtil.createCompositeWithScrollBars(parent, span);

		new VLabel(optionsComposite, SWT.NONE).setText("Bind DN :");
		simpleBindDNText = new Text(optionsComposite, SWT.BORDER);
		simpleBindDNText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				// A blank DN clears bindDN without error colours. Text that fails to parse also
				// clears it but is marked invalid; for example "   " gives null with no error,
				// while text that throws BadDNException gives null with an error.
				boolean invalidDn = false;
				try {
					if (simpleBindDNText.getText().trim().equals("")) {
						bindDN = null;
					} else {
						bindDN = new DN(simpleBindDNText.getText());
					}
				} catch (BadDNException e) {
					bindDN = null;
					invalidDn = true;
				}
				simpleBindDNText.setToolTipText(invalidDn ? ttInvalidDN : ttbindDN);
				SWTUtil.showErrorColors(simpleBindDNText, invalidDn, false);
				setPageComplete(isPageComplete());
			}
		});

		{
			simpleBindDNText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			simpleBindDNText.setToolTipText(ttbindDN);
			pickBindDNButton = new Button(optionsComposite, SWT.NONE);
			pickBindDNButton.setText("Pick...");
			pickBindDNButton.setToolTipText("Pick a DN by browsing the directory tree");
			pickBindDNButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (dsaDitContentProvider == null) {
						return;
					}
					// The previous cursor is restored in the finally block, even when the dialog
					// is cancelled or returns nothing.
					Cursor cursor = SWTUtil.setBusyCursor(getShell(), true);
					try {
						DN dn = null;
						// If the current text is not a valid DN, dn stays null and the browser
						// opens with nothing preselected.
						try {
							dn = new DN(simpleBindDNText.getText());
						} catch (DSAPIException ex) {
							// not a valid DN; browse without an initial selection
						}
						DITBrowserDialog dlg = new DITBrowserDialog(getShell(), "Pick an entry to use for the bind DN", null, dsaDitContentProvider, null, dn);
						int res = dlg.open();
						if (res == org.eclipse.jface.window.Window.CANCEL) {
							return;
						}
						DN sel[] = dlg.getSelection();
						// An empty selection or the root DN leaves the field as it is. Otherwise
						// setText fires the modify listener, which parses and stores bindDN.
						if (sel == null || sel.length == 0 || sel[0].isRootDN()) {
							return;
						}
						simpleBindDNText.setText(sel[0].toString());
					} finally {
						SWTUtil.setCursor(getShell(), cursor);
					}
				}
			});
			// A provider may already be present if updateDsaInfo ran before the widgets were
			// built.
			pickBindDNButton.setEnabled(dsaDitContentProvider != null);
		}

		new VLabel(optionsComposite, SWT.NONE).setText("Password :");
		int passwordStyle = SWT.BORDER;
		// Input is masked only for connection-only use or an encrypted profile. In the unencrypted
		// case the field shows readable placeholder text instead.
		if (parentWizard.isConnectionOnly() || parentWizard.profileEncrypted) {
			passwordStyle |= SWT.PASSWORD;
		}
		final Text simpleBindPasswordText = new Text(optionsComposite, passwordStyle);
		simpleBindPasswordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				// A password of only whitespace counts as none; any other text is stored exactly
				// as typed, without trimming.
				if (simpleBindPasswordText.getText().trim().length() == 0) {
					password = null;
				} else {

					password = simpleBindPasswordText.getText();
				}
				SimpleBindWizPage.this.setPageComplete(SimpleBindWizPage.this.isPageComplete());
			}
		});

		simpleBindPasswordText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		simpleBindPasswordText.setToolTipText("Password that corresponds with the bind DN");

		final Text simpleBindVerifyText;
		// Three cases: connection-only use gets the password field alone, an encrypted profile
		// adds a verify field, and an unencrypted profile disables the password field.
		if (!parentWizard.isConnectionOnly()) {
			if (parentWizard.profileEncrypted) {
				new VLabel(optionsComposite, SWT.NONE).setText("Verify Password :");
				simpleBindVerifyText = new Text(optionsComposite, SWT.BORDER | SWT.PASSWORD);
				simpleBindVerifyText.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent arg0) {
						SimpleBindWizPage.this.setPageComplete(SimpleBindWizPage.this.isPageComplete());
					}
				});

				simpleBindVerifyText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
				simpleBindVerifyText.setToolTipText("Enter the password again for verification");
			} else {
				simpleBindPasswordText.setText("Prompt when connecting");
				simpleBindPasswordText.setEnabled(false);
				simpleBindVerifyText = null;
				// The setText above fires the modify listener, which stores the placeholder as the
				// password, so it is reset to null here.
				password = null;
			}
		} else {
			simpleBindVerifyText = null;
		}
		if (!parentWizard.isConnectionOnly() && !parentWizard.profileEncrypted) {
			VLabel l = new VLabel(optionsComposite, SWT.WRAP);
			l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));
			l.setText(infoSimpleBindNoPassword);
		}

		// An empty full-width label used as a vertical spacer.
		new VLabel(optionsComposite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));

		VLabel whiteLabel = new VLabel(optionsComposite, SWT.WRAP);
		whiteLabel.setText(infoSimpleBindPassword);
		whiteLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));

		new VLabel(optionsComposite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, span, 1));

		boolean startTls = false;
		final IdentityLine identityLine;
		final Button startTLSButton;
		// The earlier startTls value is reused only when the bind type is SIMPLE; otherwise the
		// checkbox starts cleared.
		if (bindType == BindType.SIMPLE) {
			startTls = this.startTls;
		}

		// For LDAP, the Start TLS checkbox enables or disables the identity line. For LDAPS, the
		// identity line is always enabled. Other connection types get no TLS controls.
		if (connType == AddressType.LDAP) {
			startTLSButton = new Button(optionsComposite, SWT.CHECK);
			startTLSButton.setText("Start TLS");
			startTLSButton.setToolTipText("Establish Transport Layer Security in LDAP Session"); 
			startTLSButton.setSelection(startTls);
			startTLSButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));

			identityLine = new IdentityLine(optionsComposite, 
					optionalLdapIdentity, false, span,
					certWithKeyObject, pkcs12Passphrase, parentWizard.identityPasswordProvider,
					new IIdentityChangeListener() {

						// Copies the chosen certificate and passphrase into the page, rechecks
						// completeness and tells the wizard about the new identity.
						public void identityChanged(IdentityLine compositeIdentity) {
							certWithKeyObject = compositeIdentity.getSelectedItem();
							pkcs12Passphrase = compositeIdentity.getPKCS12Passphrase();
							SimpleBindWizPage.this.setPageComplete(SimpleBindWizPage.this.isPageComplete());
							parentWizard.identityModified(certWithKeyObject);
						}
					});
			identityLine.enableIdentityLine(startTls);

			startTLSButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					boolean enabled = startTLSButton.getSelection();
					identityLine.enableIdentityLine(enabled);
					SimpleBindWizPage.this.setPageComplete(SimpleBindWizPage.this.isPageComplete());
				}
			});
		} else if (connType == AddressType.LDAPS) {
			startTLSButton = null;
			identityLine = new IdentityLine(optionsComposite, 
					optionalLdapIdentity, false, span,
					certWithKeyObject, pkcs12Passphrase, parentWizard.identityPasswordProvider,
					new IIdentityChangeListener() {

						public void identityChanged(IdentityLine compositeIdentity) {
							certWithKeyObject = compositeIdentity.getSelectedItem();
							pkcs12Passphrase = compositeIdentity.getPKCS12Passphrase();
							SimpleBindWizPage.this.setPageComplete(SimpleBindWizPage.this.isPageComplete());
							parentWizard.identityModified(certWithKeyObject);
						}
					});
			identityLine.enableIdentityLine(true);
		} else {
			startTLSButton = null;
			identityLine = null;
		}

		// The pane wraps the parent of the options composite.
		OptionsPane pane = new OptionsPane(optionsComposite.getParent(), identityLine, startTLSButton) {
			@Override
			public DN getBindDN() {
				return bindDN;
			}

			@Override
			public String getSimplePassword() {
				return password;
			}

			@Override
			public boolean isPaneComplete() {
				// The pane needs a DN and a live password field. Connection-only use and
				// unencrypted profiles stop there; otherwise the verify text must match the
				// password under BriritixUtil.checkEqualsWhenNull.
				if (bindDN == null) {
					return false;
				}

				if (!SWTUtil.isWidgetThere(simpleBindPasswordText)) {
					return false;
				}
				if (parentWizard.isConnectionOnly() || !parentWizard.profileEncrypted) {
					return true;
				}
				if (!SWTUtil.isWidgetThere(simpleBindVerifyText)) {
					return false;
				}
				return BriritixUtil.checkEqualsWhenNull(simpleBindPasswordText.getText(), simpleBindVerifyText.getText());
			}			
		};
		// setText fires the DN modify listener, which parses the text back into bindDN.
		if (bindDN != null) {
			simpleBindDNText.setText(bindDN.toString());	
		}
		if (password != null) {
			simpleBindPasswordText.setText(password);
			if (simpleBindVerifyText != null) {
				simpleBindVerifyText.setText(password);
			}
			zapOnModify(simpleBindPasswordText, simpleBindVerifyText);
		}

		// The pane is stored on the parent composite under optionsPaneKey as well as being
		// returned.
		optionsComposite.getParent().setData(optionsPaneKey, pane);
		return pane;
	}

	/**
	 * Delegates to the pane's getBindDN, which returns the bindDN field that the listener keeps up
	 * to date.
	 */
	protected DN getBindDN() {
		return optionsPane.getBindDN();
	}

	protected String getPassword() {
		return optionsPane.getSimplePassword();
	}

	/**
	 * Only stores the values. They reach the widgets only if this runs before createOptions, which
	 * copies bindDN and password into the fields.
	 */
	public void setDefaultsSimple(DN bindDN, String password, CertWithKeyObject certWithKeyObject, String pkcs12Passphrase) {
		this.bindDN = bindDN;
		this.password = password;
		this.pkcs12Passphrase = pkcs12Passphrase;
		this.certWithKeyObject = certWithKeyObject;
	}

	@Override
	protected void updateDsaInfo(DSADITContentProvider dsaDitContentProvider) {
		this.dsaDitContentProvider = dsaDitContentProvider;
		if (SWTUtil.isWidgetThere(pickBindDNButton)) {
			pickBindDNButton.setEnabled(dsaDitContentProvider != null);
			pickBindDNButton.setData(dsaDitContentProvider);
		}		
	}

}
