/*
 * Shows the last page of a wizard that installs a pending identity either for TLS or for X.509.
 * The page offers a checkbox to also install the identity for the other use. On the non-TLS page
 * it may also offer a checkbox for enabling the SASL EXTERNAL mechanism.
 * `updateAlternateInstallOpts` reads the parent wizard's `activeIdentity` key to decide whether
 * that checkbox is usable and what its default is. It runs when the controls are created and again
 * whenever the active identity changes. The wizard reads the results through
 * `isAlternateInstallSelected` and `isEnableSaslExternalSelected`.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES;
import com.briritix.crypto.x509.SSLKey;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class FinishDsaIdentityWizPage extends CIWizPage {

	/**
	 * When true, the other use offered is X.509; when false, it is TLS.
	 */
	private boolean isPageForTls;

	private Composite container = null;

	private VLabel infoLabel;

	private Button otherInstallOptButton;

	private boolean isAlternateInstallSelected;

	/**
	 * Key types that already have an installed identity; they decide the default state of the
	 * alternate-install checkbox.
	 */
	private Collection<BRIRITIX_SUPPORTED_KEY_TYPES> identitiesAlreadyInstalled;

	private Button enableSaslExternalButton;

	private boolean isEnableSaslExternalSelected;

	/**
	 * When false, the SASL composite and button are never created and stay null.
	 */
	private boolean showOptForSaslExtEnabling;

	private Composite showSaslExtOPtComposite;
	
	public static final String pageName = FinishDsaIdentityWizPage.class.getSimpleName();

	public FinishDsaIdentityWizPage(boolean isPageForTls,
			Collection<BRIRITIX_SUPPORTED_KEY_TYPES> identitiesAlreadyInstalled, boolean showOptForSaslExtEnabling) {
		super(pageName);
		this.isPageForTls = isPageForTls;
		this.identitiesAlreadyInstalled = identitiesAlreadyInstalled;
		this.showOptForSaslExtEnabling = showOptForSaslExtEnabling;
		setTitle("Finish directory server's Identity creation");
		setDescription("Confirm the directory server's identity creation");
	}
	
	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.None);
		container.setLayout(new GridLayout());
		setControl(container);

		infoLabel = new VLabel(container, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		infoLabel.setText("Press \"Finish\" to configure this as the Directory Server's " +
				(isPageForTls ? "TLS" : "an X.509") + " Identity");
		
		otherInstallOptButton = new Button(container, SWT.CHECK);
		otherInstallOptButton.setText(isPageForTls ? "Use this identity for X.509" :
			"Use this identity for TLS");
		otherInstallOptButton.setToolTipText(isPageForTls ? "Use this Identity for X.509 Strong Authentication" :
				"Use this Identity for TLS Authentication");
		otherInstallOptButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				isAlternateInstallSelected = otherInstallOptButton.getSelection();
				updateDisplayOfSaslExternalOpt();
			}
		});
		otherInstallOptButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		if (showOptForSaslExtEnabling) {
			showSaslExtOPtComposite = new Composite(container, SWT.None);
			SWTUtil.setGridLayout(showSaslExtOPtComposite, 1);
			showSaslExtOPtComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			Label saslInfoLabel = new VLabel(showSaslExtOPtComposite, SWT.WRAP);
			saslInfoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			saslInfoLabel.setText("LDAP clients using startTLS often use SASL EXTERNAL to authenticate, and will be unable to do so unless the mechanism is enabled.");

			enableSaslExternalButton = new Button(showSaslExtOPtComposite, SWT.CHECK);
			enableSaslExternalButton.setText("Enable \"EXTERNAL\" SASL mechanism");
			// The option is checked by default. The field is synced right after this, because the
			// listener fires only on clicks by the user.
			enableSaslExternalButton.setSelection(true);
			enableSaslExternalButton.setToolTipText("Enable SASL EXTERNAL mechanism for the directory server.");
			enableSaslExternalButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					isEnableSaslExternalSelected = enableSaslExternalButton.getSelection();
				}
			});
			enableSaslExternalButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			isEnableSaslExternalSelected = enableSaslExternalButton.getSelection();
		}
		
		// Runs only after the checkbox exists, so the defaults for the current identity are
		// applied at creation.
		updateAlternateInstallOpts();
	}

	void updateAlternateInstallOpts() {
		// The button is null until `createControl` has run.
		if (otherInstallOptButton == null) {
			return;
		}
		SSLKey csrKey = getParentWizard().activeIdentity == null ? null : getParentWizard().activeIdentity.getKey();
		// With no key, or with an algorithm other than RSA, DSA or ECDSA (compared ignoring case),
		// the alternate install is unchecked and disabled.
		if (csrKey == null || 
				(!(csrKey.getAlgorithm().equalsIgnoreCase("RSA") ||
					csrKey.getAlgorithm().equalsIgnoreCase("DSA") ||
					csrKey.getAlgorithm().equalsIgnoreCase("ECDSA")))) {
			if (csrKey != null) {
				if (isPageForTls) {
					otherInstallOptButton.setText("Use this identity for X.509");
				} else {
					otherInstallOptButton.setText("Use this identity for TLS (" + csrKey.getAlgorithm() + ")");
				}
			}
			otherInstallOptButton.setSelection(false);
			otherInstallOptButton.setEnabled(false);
			isAlternateInstallSelected = false;
		} else {
			otherInstallOptButton.setEnabled(true);
			if (!isPageForTls) {
				// On the non-TLS page the box starts checked unless an identity of the same
				// algorithm is already installed. For example, a key with algorithm "rsa" and
				// installed {RSA} gives unchecked, while installed {DSA} gives checked.
				otherInstallOptButton.setSelection(true);
				for (BRIRITIX_SUPPORTED_KEY_TYPES sup : this.identitiesAlreadyInstalled) {
					if (csrKey.getAlgorithm().equalsIgnoreCase(sup.name())) {
						otherInstallOptButton.setSelection(false);
						break;
					}
				}
			} else {
				// On the TLS page the box starts checked only when no identity is installed at all
				// (null or empty).
				otherInstallOptButton.setSelection(this.identitiesAlreadyInstalled == null || 
						this.identitiesAlreadyInstalled.size() == 0);
			}
			
			// For an RSA key on the non-TLS page, this yields "Also use this identity for TLS
			// (RSA), overwriting existing TLS (RSA) identity".
			String installName = (isPageForTls) ? "X.509" : "TLS (" + csrKey.getAlgorithm() + ")";
			otherInstallOptButton.setText("Also use this identity for " + installName + ", " +
					"overwriting existing " + installName + " identity");
			isAlternateInstallSelected = otherInstallOptButton.getSelection();
		}
		updateDisplayOfSaslExternalOpt();
	}

	public boolean isEnableSaslExternalSelected() {
		return isEnableSaslExternalSelected;
	}
	
	public boolean isAlternateInstallSelected() {
		return isAlternateInstallSelected;
	}
	
	@Override
	public boolean isPageComplete() {
		// Reports complete only while this page is current.
		return isCurrentPage();
	}
	
	@Override
	protected void nextButtonPressed() {
		PendingIdentity pendingIdentity = getParentWizard().activeIdentity;
		if (pendingIdentity != null) {
			// Rewrites the label; on the TLS page the key's algorithm is included in it.
			infoLabel.setText("Press \"Finish\" to configure this as the Directory Server's " +
					(isPageForTls ? "TLS (" + pendingIdentity.getKey().getAlgorithm() + ")" : "X.509") + " Identity");
			infoLabel.getParent().layout();
		}
	}
	
	@Override
	protected void activeIdentityChanged(PendingIdentity pendingIdentity) {
		super.activeIdentityChanged(pendingIdentity);
		if (otherInstallOptButton != null) {
			updateAlternateInstallOpts();
		}
	}
	
	private void updateDisplayOfSaslExternalOpt() {
		// Applies only on the non-TLS page, and only when the SASL composite exists. The SASL
		// option is shown only while the TLS install is checked, and its checkbox is set to match,
		// so unchecking the TLS install also turns off SASL EXTERNAL enabling.
		if (!isPageForTls && SWTUtil.isWidgetThere(showSaslExtOPtComposite)) {
			this.showSaslExtOPtComposite.setVisible(this.isAlternateInstallSelected);
			
		this.enableSaslExternalButton.setSelection(this.isAlternateInstallSelected); // updating default
		this.isEnableSaslExternalSelected = this.enableSaslExternalButton.getSelection();
		}
	}
	
}
