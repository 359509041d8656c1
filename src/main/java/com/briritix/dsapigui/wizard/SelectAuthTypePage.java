/*
 * Shows the radio-button choice of how to authenticate (anonymous, simple, strong, or one button
 * per SASL mechanism) and picks the next wizard page from that choice. Each button's listener
 * records its bind type and calls setBindType, which clears every button in the group, reselects
 * the one matching the bind type, sets the explanatory text and recomputes completeness.
 * getNextPage routes on the same bindType field, fetching the target page by name from the parent
 * wizard. setAddressType hides the SASL buttons for connection types the wizard does not treat as
 * LDAP-like. createControl must run before getNextPage or setAddressType, because it is what sets
 * parentWizard.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.internal.SASLParameters;
import com.briritix.dsapi.profile.BindProfile.BindType;
import com.briritix.dsapi.syntax.BindProfileAddress.AddressType;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * The authentication type page wizard
 * 
 */
public class SelectAuthTypePage extends WizardPage {
	/**
	 * Name under which the parent wizard registers this page and looks it up with getPage.
	 */
	public final static String pageName = SelectAuthTypePage.class.getSimpleName();

	private Group authenticationTypeGroup;
	private Button anonymousRadioButton;
	/**
	 * Holds one radio button per SASLMechanism value; it is used to show, hide or reselect the
	 * SASL choices.
	 */
	private Map<SASLMechanism, Button> saslButtonMap = new HashMap<SASLMechanism, Button>();
	private Button simpleRadioButton;
	private Button strongRadioButton;
	private VLabel infoLabel;
	/**
	 * Created on the first SASL selection and then kept, even if a different mechanism button is
	 * clicked later.
	 */
	protected SASLParameters currentSelectedSaslParams;
	/**
	 * Can be null until the user chooses; while it is null the page is incomplete.
	 */
	private BindType bindType;
	private BindProfileWizard parentWizard;
	private static final String infoAnonBind = "An anonymous bind normally does not allow making changes to the directory, and often restricts read-rights to only certain entries and attributes.\n\nThe exact permissions granted depend on the directory's configuration.";
	private static final String infoSimpleBindPassword = "A simple bind allows authentication with the DSA using a DN and an optional password. "
			+ "\n\nThe permissions granted to read or write entries depend on the directory's configuration for the bind-DN.";

	private static final String infoStrongBind = "A strong bind allows authentication with the DSA using a DN and a secure private key.  See the M-Vault documentation for details on how to set this up."
			+ "\n\nIn order to perform signed operations, you must use a strong bind."
			+ "\n\nThe permissions granted to read or write entries depend on the directory's configuration.";

	/**
	 * The extra paragraph is added only when KerberosBindWizpage.canDisableSSO is true, and that
	 * is checked once, when the class is initialised.
	 */
	private static final String infoKerberos = "Kerberos uses a \"ticket\" to perform authentication to the directory, allowing \"Single sign-on\"."
			+ "\n\nA Kerberos connection is typically encrypted, with levels of security based on client and server capabilities."
			+ (KerberosBindWizpage.canDisableSSO
					? "\n\nA username and password may be specified to request a new ticket in preference to any that has already been granted to your process."
					: "");

	/**
	 * A null bindType is allowed here and is applied to the widgets later, in createControl.
	 */
	public SelectAuthTypePage(BindType bindType) {
		super(pageName);
		setTitle("Authentication Type");
		setDescription("Choose an authentication type for binding to the directory server");
		this.bindType = bindType;
	}

	public void createControl(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout());
		setControl(page);
		// The cast fails unless the page belongs to a BindProfileWizard.
		parentWizard = (BindProfileWizard) getWizard();

		authenticationTypeGroup = new Group(page, SWT.NONE);
		authenticationTypeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		authenticationTypeGroup.setText("Authentication Type");
		authenticationTypeGroup.setLayout(new GridLayout());

		anonymousRadioButton = new Button(authenticationTypeGroup, SWT.RADIO);
		anonymousRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (anonymousRadioButton.getSelection()) {
					bindType = BindType.ANONYMOUS;
					setBindType(bindType);
				}
			}
		});
		anonymousRadioButton.setToolTipText("Bind with no authentication");
		anonymousRadioButton.setText("Anonymous");

		simpleRadioButton = new Button(authenticationTypeGroup, SWT.RADIO);
		simpleRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (simpleRadioButton.getSelection()) {
					bindType = BindType.SIMPLE;
					setBindType(bindType);
				}
			}
		});
		simpleRadioButton.setToolTipText("Bind with simple DN/Password authentication");
		simpleRadioButton.setText("Simple");

		strongRadioButton = new Button(authenticationTypeGroup, SWT.RADIO);
		strongRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (strongRadioButton.getSelection()) {
					bindType = BindType.STRONG;
					setBindType(bindType);
				}
			}
		});
		strongRadioButton.setToolTipText("Bind with strong authentication");

		strongRadioButton.setText("Strong");

		// The SASL buttons go into the same group as the others, so the clearing loop in
		// setBindType also covers them.
		createSASLButtons(authenticationTypeGroup);

		Composite infoComposite = new Composite(page, SWT.NONE);
		infoComposite.setLayout(new GridLayout());
		infoComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		infoLabel = new VLabel(infoComposite, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Applies the initial bindType now that the widgets exist; infoLabel must already be
		// created, because setLabel writes to it.
		setBindType(bindType);
	}

	@Override
	public IWizardPage getNextPage() {
		// Anonymous is the fallback, so a null bindType also leads to the anonymous page.
		String pageName = AnonymousWizPage.pageName;
		if (bindType == BindType.SIMPLE) {
			pageName = SimpleBindWizPage.pageName;
		} else if (bindType == BindType.STRONG) {
			pageName = StrongBindWizPage.pageName;
		} else if (bindType == BindType.SASL) {
			pageName = KerberosBindWizpage.pageName;
		} else if (bindType == BindType.ANONYMOUS) {
			// For an anonymous bind on a connection type that is not LDAP-like, the anonymous page
			// is skipped and the page after it is returned.
			if (!parentWizard.isAddressTypeLdapLike(parentWizard.connType) ) {
				return parentWizard.getPage(AnonymousWizPage.pageName).getNextPage();
			}
		}			
		return parentWizard.getPage(pageName);
	}

	@Override
	public boolean isPageComplete() {
			// Any chosen bind type, of whatever kind, completes the page.
			return bindType != null;
	}


	public void setBindType(BindType bindType) {
		this.bindType = bindType;
		if(authenticationTypeGroup == null)
				return;
		// Selecting a radio button from code does not deselect its siblings in SWT, so every
		// button is cleared before one is set.
		for (Control child : authenticationTypeGroup.getChildren()) {
			if (! (child instanceof Button)) {
				// not something we are interested in
				continue;
			}
			((Button) child).setSelection(false);
		}
		setButtonsAsPerBindType();
		setLabel();
		setPageComplete(isPageComplete());
	}

	protected BindType getBindType() {
		return bindType;
	}

	private void createSASLButtons(Composite parent) {
		saslButtonMap.clear();
		for (SASLMechanism mech : SASLMechanism.values()) {
			final Button button = new Button(parent, SWT.RADIO);
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					if (button.getSelection()) {
						bindType = BindType.SASL;
						// FIXME this should be per-mechanism
						if (currentSelectedSaslParams == null)
							currentSelectedSaslParams = new SASLParameters(mech.saslMech);
						// setBindType then reselects a SASL button through setButtonsAsPerBindType
						// and shows the Kerberos text.
						setBindType(bindType);
					}
				}
			});
			button.setText(mech.getButtonName());
			button.setToolTipText(mech.getTooltip());
			saslButtonMap.put(mech, button);
		}
	}

	private void setButtonsAsPerBindType() {
		if (bindType != null) {
			switch (bindType) {
			case ANONYMOUS:
				anonymousRadioButton.setSelection(true);
				break;

			case SIMPLE:
				simpleRadioButton.setSelection(true);
				break;

			case STRONG:
				strongRadioButton.setSelection(true);
				break;

			case SASL:
				// Selects the button of the first mechanism, in enum order, whose button passes
				// SWTUtil.isWidgetThere, then stops.
				for (SASLMechanism mechanism : SASLMechanism.values()) {
					Button button = saslButtonMap.get(mechanism);
					if (SWTUtil.isWidgetThere(button)) {
						button.setSelection(true);
						break;
					}
				}
				break;

			default:
				// Reached for any BindType constant that has no case above.
				throw new IllegalArgumentException("Unrecognised bind type : " + bindType);
			}
		}
	}

	private void setLabel() {
		// Cleared first so that a null bindType leaves the label empty.
		infoLabel.setText("");
		if (bindType == BindType.ANONYMOUS) {
			infoLabel.setText(infoAnonBind);
		} else if (bindType == BindType.SIMPLE) {
			infoLabel.setText(infoSimpleBindPassword);
		} else if (bindType == BindType.STRONG) {
			infoLabel.setText(infoStrongBind);
		} else if (bindType == BindType.SASL) {
			infoLabel.setText(infoKerberos);
		}
		// Lays the parent out again so the wrapped text reflows to the new message's length.
		infoLabel.getParent().layout();
	}

	/**
	 * For a type that is not LDAP-like, each SASL button is deselected and hidden; otherwise the
	 * buttons are shown and their selection is left as it is. bindType itself is not changed.
	 */
	void setAddressType(AddressType type) {
		boolean addressTypeLdapLike = parentWizard.isAddressTypeLdapLike(type);
		for (Button button : saslButtonMap.values()) {
			if (! addressTypeLdapLike) {
				button.setSelection(false);
			}
			button.setVisible(addressTypeLdapLike);
		}
	}



}
