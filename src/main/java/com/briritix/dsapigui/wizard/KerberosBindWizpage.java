/*
 * Builds the Kerberos (SASL GSSAPI) bind page of the profile wizard, and keeps the chosen security
 * layer, Active Directory flag and optional username and password in one SASLParameters object.
 * createOptions seeds its widgets from that object, so setDefaultsSASL has to run first for stored
 * defaults to appear. The widget listeners then write each change back into the same object and
 * re-check page completeness. The returned OptionsPane decides whether the page is complete and
 * hands the same SASLParameters to whoever reads the pane.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.dsapi.internal.SASLParameters;
import com.briritix.dsapi.internal.SASLParameters.SSF;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.IdentityLine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class KerberosBindWizpage extends BaseAuthTypeWizPage {
	private static final boolean SASL_WITH_SSL_SUPPORTED = false;
	static final String pageName = KerberosBindWizpage.class.getSimpleName();
	/**
	 * Single sign-on can only be switched off on Windows; elsewhere the checkbox and credential
	 * fields are never created.
	 */
	static final boolean canDisableSSO = Briritix.isWindows;
	private static final String ttADCompat =
			"Always set integrity when requesting confidentiality, " +
			"as required by Active Directory";
	private static final String ttKerberosUsername =
			"Username used to request a Kerberos ticket";
	private static final String ttKerberosPassword =
			"Password used when requesting Kerberos ticket";
	/**
	 * Starts as a GSSAPI parameter set and is replaced by setDefaultsSASL; each listener below
	 * reads this field, not a local copy.
	 */
	private SASLParameters saslParams = new SASLParameters(SASLMechanism.GSSAPI.saslMech);

	
	private Text saslUsernameText;

	/**
	 * Maps each combo label to a fixed SSF min/max pair, with lookups in both directions so a
	 * stored SSF can reselect its label.
	 */
	private enum KerberosSSF {
		BEST_AVAILABLE("Use most secure option available", new SSF(0, 65535)),
		CONFIDENTIALITY_REQUIRED("Data confidentiality Required", new SSF(2, 65535)),
		INTEGRITY_REQUIRED("Data integrity (without confidentiality) required", new SSF(1, 1)),
		NO_SECURITY_LAYER("Do not use security layer", new SSF(0, 0));

		private String label;
		private SSF ssf;

		private KerberosSSF(String label, SSF ssf) {
			this.label = label;
			this.ssf = ssf;
		}

		public String getLabel() {
			return this.label;
		}

		public SSF getSSF() {
			return this.ssf;
		}

		/**
		 * Needs an exact label match, so the appended custom entry and null both give null.
		 */
		public static KerberosSSF getKerberosSSF(String theLabel) {
			if (theLabel == null) return null;
			for (KerberosSSF option : values()) {
				if (theLabel.equals(option.label)) {
					return option;
				}
			}
			return null;
		}
		
		/**
		 * Matching relies on SSF.equals; a pair not in the table gives null, which createOptions
		 * shows as a custom entry.
		 */
		public static KerberosSSF getKerberosSSF(SSF theSSF) {
			if (theSSF == null) return null;
			for (KerberosSSF option : values()) {
				if (theSSF.equals(option.ssf)) {
					return option;					
				}
			}
			return null;
		}

	};


	protected KerberosBindWizpage() {
		super(pageName);
		this.setTitle("Kerberos Bind");
		this.setDescription("Bind to a directory server using a kerberos ticket");
	}

	@Override
	protected OptionsPane createOptions(Composite parentComp) {
		Composite ipComp = SWTUtil.createCompositeWithScrollBars(parentComp, 2);

		Button startTLSBtn = null;
		IdentityLine identLine = null;

		OptionsPane opts;

		String saslName = null;
		String saslPass = null;
		SSF saslSSF = null;
		if (saslParams != null) {
			saslName = saslParams.getCallbackParameter("SASL_CB_AUTHNAME");
			saslPass = saslParams.getCallbackParameter("SASL_CB_PASS");
			saslSSF = saslParams.getSSF();
		}
		if (saslName == null) {
			saslName = "";
		}
		if (saslPass == null) {
			saslPass = "";
		}
		// min and max of -1 mean no restriction was set
		if (saslSSF == null || saslSSF.getMin() == -1 && saslSSF.getMax() == -1) {
			saslSSF = KerberosSSF.BEST_AVAILABLE.getSSF();
		}

		// Security layer
		VLabel securityLayerLabel = new VLabel(ipComp, SWT.NONE);
		securityLayerLabel.setText("Security Layer :");

		final Combo securityLayerCombo = new Combo(ipComp, SWT.READ_ONLY);
		securityLayerCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		for (KerberosSSF option : KerberosSSF.values()) {
			securityLayerCombo.add(option.getLabel());
		}
		KerberosSSF knownSSF = KerberosSSF.getKerberosSSF(saslSSF);
		if (knownSSF != null) {
			// Items were added in values() order, so a constant's ordinal is its combo index, e.g.
			// INTEGRITY_REQUIRED is at index 2.
			securityLayerCombo.select(knownSSF.ordinal());
		} 
		else {
			// An unknown pair, e.g. min=1, max=56, is appended as a fifth item and stored under
			// "custom" so the listener can restore it, since its label matches no constant.
			securityLayerCombo.add("Custom security strength (min=" + saslSSF.getMin() + ", max="+saslSSF.getMax()+")");
			securityLayerCombo.select(securityLayerCombo.getItemCount()-1); // Select latest added item
			securityLayerCombo.setData("custom", saslSSF);
		}
		securityLayerCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String item = securityLayerCombo.getText();
				// Known labels set their fixed SSF; otherwise the stored custom SSF is restored,
				// and a warning is logged only if neither exists.
				KerberosSSF option = KerberosSSF.getKerberosSSF(item);
				if (option != null) {
					saslParams.setSSF(option.getSSF());
				}
				else {
					SSF custom = (SSF)securityLayerCombo.getData("custom");
					if (custom != null) {
						saslParams.setSSF(custom);
					}
					else {
						logger.warning("Unexpected combo selection : "+item);
					}
				}
			}
		});

		// Active Directory compatibility
		final Button adCompatBtn = new Button(ipComp, SWT.CHECK);
		adCompatBtn.setText("Active Directory compatibility");
		adCompatBtn.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		adCompatBtn.setSelection(saslParams.getADCompatibility());
		adCompatBtn.setToolTipText(ttADCompat);

		// If there is no specified username, then we default to using SSO.
		boolean defaultToSSO = saslName.length() == 0;

		// Single sign on
		Button ssoBtn = null;
		if (canDisableSSO) {
			ssoBtn = new Button(ipComp, SWT.CHECK);
			ssoBtn.setText("Single sign-on");
			ssoBtn.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
			ssoBtn.setSelection(defaultToSSO);
		} 

		// Username
		final Text passText;
		final Text verifyPasswordText;
		// Credential fields are offered only when SSO can be disabled and the wizard is
		// connection-only or the profile is encrypted. Otherwise the stored credentials are
		// cleared and SSO is forced on and locked.
		if (canDisableSSO && (parentWizard.isConnectionOnly() || parentWizard.profileEncrypted)) {
			VLabel usernameLabel = new VLabel(ipComp, SWT.NONE);
			usernameLabel.setText("Username :");

			saslUsernameText = new Text(ipComp, SWT.BORDER);
			saslUsernameText.setText(saslName);
			saslUsernameText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// A blank or all-space username removes the parameter; any other text is
					// stored untrimmed.
					if (saslUsernameText.getText().trim().equals("")) {
						saslParams.removeCallbackParameter("SASL_CB_AUTHNAME");
					}
					else {
						saslParams.setCallbackParameter("SASL_CB_AUTHNAME", saslUsernameText.getText());
					}
					saslUsernameText.setToolTipText(ttKerberosUsername);
					setPageComplete(isPageComplete());
				}
			});
			saslUsernameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));	
			saslUsernameText.setToolTipText(ttKerberosUsername);
			saslUsernameText.setEnabled(!defaultToSSO);

			// Password
			VLabel passLabel = new VLabel(ipComp, SWT.NONE);
			passLabel.setText("Password :");

			passText = new Text(ipComp, SWT.BORDER | SWT.PASSWORD);
			passText.setText(saslPass);
			passText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Same rule as the username: whitespace-only removes SASL_CB_PASS, anything
					// else is stored exactly as typed.
					if (passText.getText().trim().length() == 0) {
						saslParams.removeCallbackParameter("SASL_CB_PASS");
					}
					else {
						saslParams.setCallbackParameter("SASL_CB_PASS", passText.getText());
					}
					setPageComplete(isPageComplete());
				}
			});
			passText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));	
			passText.setToolTipText(ttKerberosPassword);
			passText.setEnabled(!defaultToSSO);

			// Verify Password
			VLabel verifyPasswordLabel = new VLabel(ipComp, SWT.NONE);
			verifyPasswordLabel.setText("Verify Password :");

			verifyPasswordText = new Text(ipComp, SWT.BORDER | SWT.PASSWORD);
			verifyPasswordText.setText(saslPass);
			verifyPasswordText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// The verify field is never stored; it only triggers a completeness check
					// against the password field.
					setPageComplete(isPageComplete());
				}
			});
			verifyPasswordText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));	
			verifyPasswordText.setToolTipText("Verify password");
			verifyPasswordText.setEnabled(!defaultToSSO);

		} 
		else {    		
			passText = null;
			verifyPasswordText = null;
			saslParams.setCallbackParameter("SASL_CB_AUTHNAME", null);
			saslParams.setCallbackParameter("SASL_CB_PASS", null);
			if (SWTUtil.isWidgetThere(ssoBtn)) {
				ssoBtn.setSelection(true);
				ssoBtn.setEnabled(false);
			}
		}

		if (ssoBtn != null) {
			// ssoBtn is assigned more than once, so it is not effectively final; the anonymous
			// listener needs this final copy.
			final Button ssoButton = ssoBtn;
			ssoButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {    				        			
					// Checking SSO disables the fields and drops both credentials. Unchecking
					// re-enables them and restores the credentials from the current field text,
					// even if that text is empty.
					if (ssoButton.getSelection()) {
						if (SWTUtil.isWidgetThere(saslUsernameText)) {
							saslUsernameText.setEnabled(false);
						}
						if (SWTUtil.isWidgetThere(passText)) {
							passText.setEnabled(false);
						}
						if (SWTUtil.isWidgetThere(verifyPasswordText)) {
							verifyPasswordText.setEnabled(false);
						}
						saslParams.removeCallbackParameter("SASL_CB_AUTHNAME");    					
						saslParams.removeCallbackParameter("SASL_CB_PASS");    					
					} else {
						if (SWTUtil.isWidgetThere(saslUsernameText)) {
							saslUsernameText.setEnabled(true);
							saslParams.setCallbackParameter("SASL_CB_AUTHNAME", saslUsernameText.getText());
						}
						if (SWTUtil.isWidgetThere(passText)) {
							passText.setEnabled(true);
							saslParams.setCallbackParameter("SASL_CB_PASS", passText.getText());
						}
						if (SWTUtil.isWidgetThere(verifyPasswordText)) {
							verifyPasswordText.setEnabled(true);
						}
					}
					setPageComplete(isPageComplete());
				}});    		
		}


		adCompatBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean selected = adCompatBtn.getSelection();
				saslParams.setADCompatibility(selected);
				setPageComplete(isPageComplete());
			}
		});

		final Button ssoButton = ssoBtn;
		// No identity line or StartTLS button is passed, so the pane's certificate getter returns
		// null and StartTLS reads as unselected.
		opts = new OptionsPane(ipComp.getParent(), identLine, startTLSBtn) {

			@Override
			public boolean isPaneComplete() {
				// Where SSO cannot be turned off, the page is always complete. In the forced-SSO
				// branch the checkbox stays selected, so the password fields are never read there.
				if (!canDisableSSO) return true;
				boolean isSSOSelected = SWTUtil.isWidgetThere(ssoButton) && ssoButton.getSelection();
				if (isSSOSelected) return true;
				// Reads the username from saslParams rather than the text field, so a blank
				// username that the listener removed counts as missing.
				String theUserName = saslParams.getCallbackParameter("SASL_CB_AUTHNAME");
				if (theUserName == null || theUserName.length() == 0) {
					return false;
				}
				// If SSO is unselected, then a user name must be supplied,
				// and the password must have been entered twice.
				return BriritixUtil.checkEqualsWhenNull(passText.getText(), verifyPasswordText.getText());    				
			}

			@Override
			public SASLParameters getSASLParameters() {
				return saslParams;
			}
		};

		// Reapplies the stored password after all listeners exist. setText fires the modify
		// listener, which re-stores SASL_CB_PASS (or removes it if blank) and re-checks
		// completeness.
		if (SWTUtil.isWidgetThere(passText)) {
			passText.setText(saslPass);
			if (verifyPasswordText != null) {
				verifyPasswordText.setText(saslPass);
			}
			zapOnModify(passText, verifyPasswordText);
		}

		// Stores the pane on the parent composite under optionsPaneKey so it can be found from the
		// widget tree.
		ipComp.getParent().setData(optionsPaneKey, opts);	
		return opts;
	}


	public void setDefaultsSASL(CertWithKeyObject certWithKey, String pkcs12Pass,
			SASLParameters sasl) {
		// A null argument is rejected through whatever logger.fatal returns, before any field
		// changes.
		if (sasl == null) {
			throw logger.fatal("setDefaultsSASL called with null SASLParameters");
		}
		// The page keeps a new SASLParameters built from the argument; the caller's own object is
		// not the one the listeners change.
		saslParams = new SASLParameters(sasl);
		this.pkcs12Passphrase = pkcs12Pass;
		this.certWithKeyObject = certWithKey;
	}
	
	/**
	 * Delegates to the options pane, whose override returns this page's saslParams field.
	 */
	protected SASLParameters getSASLParameters() {
        return optionsPane.getSASLParameters();	 
	}
	
	
}
