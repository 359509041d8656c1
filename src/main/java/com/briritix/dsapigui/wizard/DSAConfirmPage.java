/*
 * A summary page that renders the template's settings into a StyledBrowser and runs the final
 * checks that decide whether the wizard may finish. Both templateUpdate and portcheckUpdate
 * rebuild the whole summary, but only once a template has arrived and the control exists.
 * createControl builds it once as well, showing a placeholder if no template is set yet. The
 * template label appears only when no master DN is given. Supplier authentication and naming
 * contexts appear only for a shadow that is not a failover. Any error-level check sets the error
 * flag, which, together with the page being current, decides completeness.
 */
package com.briritix.dsapigui.wizard;

import static com.briritix.swt.StyledBrowser.SBOpt.ALIGN_CENTER;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.config.DSACreationTemplate.NamingContext;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapigui.wizard.DSASetupWizard.PortState;
import com.briritix.swt.StyledBrowser;
import com.briritix.swt.icons.Icon;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DSAConfirmPage extends WizardPage implements DSASetupWizard.ITemplateListener {
	static public final String pageName = DSAConfirmPage.class.getSimpleName();
	static private Image warnIcon = Icon.get("common/warning_triangle_16.png");
	static private Image errorIcon = Icon.get("common/error_triangle_16.png");

	private final IUpdateTemplate wiz;
	private DSACreationTemplate ct;
	private Composite top;
	private StyledBrowser browser;
	/**
	 * Recomputed on every rebuild; only error-level check lines set it, while warnings leave it
	 * false.
	 */
	private boolean error;
	/**
	 * Null means a DSA is created from a template; non-null means a shadow of this supplier is
	 * being created.
	 */
	private DN masterDN;
	private boolean isFailover;

	public DSAConfirmPage(IUpdateTemplate wiz, DN masterDN, boolean isFailover) {
		super(pageName);
		this.wiz = wiz;
		this.masterDN = masterDN;
		this.isFailover = isFailover;
		setTitle("Confirm Details");
		setDescription("Check the details below before creating the DSA");
	}

	/* ITemplateListener */

	@Override public void templateUpdate(DSACreationTemplate ct) {
		this.ct = ct;
		updateToGUI();
	}
	@Override public void portcheckUpdate() {
		updateToGUI();
	}

	/* /ITemplateListener */

	private void updateToGUI() {
		// A null top means createControl has not run yet, so there is no browser to draw into.
		if (ct == null || top == null)
			return;

		recreateSummary();
	}

	@Override public void createControl(Composite parent) {
		top = new Composite(parent, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		top.setLayout(new GridLayout(1, false));

		setControl(top);

		browser = new StyledBrowser(top, SWT.V_SCROLL);
		browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		recreateSummary();
	}

	private void recreateSummary() {
		StyledBrowser.BrowseItem point;

		// Each rebuild starts from an empty browser, so repeated updates don't pile up content.
		browser.deleteAll();
		if (ct == null) {
			browser.addItalic("(no template loaded)");
			browser.display();
			return;
		}

		if (masterDN == null) {
			browser.addBold("Create DSA from template");
			browser.addNL();
			browser.addIndent(1);
			browser.addText("" + ct.label);
			browser.addNL();
			browser.addHalfNL();
		}

		browser.addBold("DSA address");
		browser.addNL();
		browser.addIndent(1);
		if (ct.pa != null)
			browser.addText("" + ct.pa.getDisplayString());
		else
			browser.addText("");
		browser.addNL();
		browser.addHalfNL();

		browser.addBold("DSA DN");
		browser.addNL();
		browser.addIndent(1);
		// The same relocated DN is used in the bind-profile check below, so the DN shown is the DN
		// checked.
		browser.addText("" + ct.relocateDN(ct.dsa_dn));
		browser.addNL();
		browser.addHalfNL();

		browser.addBold("Bind profile name");
		browser.addNL();
		browser.addIndent(1);
		browser.addText("" + ct.bp_label);
		browser.addNL();
		browser.addHalfNL();

		// don't show this in the failover case
		if (masterDN != null && !isFailover) {
			browser.addBold("Authentication with supplier");
			browser.addNL();
			browser.addIndent(1);
			browser.addText("Authentication will be configured as " + ct.shadowAuthData.getAuthModeISend().userFriendlyStr() + ". " + DSASetupWizard.USE_D3M_STR);
			browser.addNL();
			browser.addHalfNL();

			// Selected contexts are counted first, so that either the heading or the warning can
			// be chosen before listing them.
			int cnt = 0;
			for (NamingContext nc : ct.consumedNClist) {
				if (nc.selected)
					cnt++;
			}

			if (cnt == 0) {
				browser.addImage(warnIcon, ALIGN_CENTER);
				browser.addText(" No naming contexts to shadow");
				browser.addNL();
			} else {
				browser.addBold("Naming contexts to shadow");
				browser.addNL();
				for (NamingContext nc : ct.consumedNClist) {
					if (nc.selected) {
						browser.addIndent(1);
						browser.addText(nc.dn.toString());
						browser.addNL();
					}
				}
				browser.addHalfNL();
			}
		}

		browser.addBold("Password Hashing");
		browser.addNL();
		browser.addIndent(1);
		browser.addText("" + (ct.passwordHash == null ? "none" : ct.passwordHash.getShortName()));
		browser.addNL();
		browser.addHalfNL();

		error = false;
		// point marks the Checks heading; every check that writes a line clears it, so it survives
		// only if nothing was reported.
		point = browser.addBold("Checks\n");

		if (null != BriritixBindProfiles.getBindProfileList().getProfile(ct.relocateDN(ct.dsa_dn))) {
			point = null;
			browser.addHangIndent(1);
			browser.addImage(errorIcon, ALIGN_CENTER);
			browser.addText(" There is already a DSA with this DSA DN in the Bind Profile list");
			browser.addNL();
			error = true;
		}

		if (ct.pa == null || ct.pa.getNetworkAddresses().isEmpty()) {
			point = null;
			browser.addHangIndent(1);
			browser.addImage(errorIcon, ALIGN_CENTER);
			browser.addText(" No presentation address has been specified");
			browser.addNL();
			error = true;
		} else {
			Set<String> alreadyReported = new HashSet<>();

			for (NetworkAddress addr : ct.pa.getNetworkAddresses()) {
				String host = addr.getHost();
				int port = addr.getPort();
				// Addresses with no host or with a negative port can't be checked and are skipped.
				if (host == null || port < 0)
					continue;

				PortState state = wiz.checkHostPortState(host, port);
				// UNKNOWN and UNUSED produce no line and leave point untouched.
				if (state == PortState.UNKNOWN || state == PortState.UNUSED)
					continue;

				point = null;
				browser.addHangIndent(1);

				switch (state) {
				case INUSE:
					browser.addImage(errorIcon, ALIGN_CENTER);
					browser.addText(" A service is already listening on port " + port + " on " + host);
					error = true;
				break;

				case OTHERBP:
					browser.addImage(warnIcon, ALIGN_CENTER);
					browser.addText(" Another local DSA is configured to use port " + port + " on " + host);
				break;

				case UNRESOLVED:
					// HashSet.add returns false for a host already seen, so an unresolvable host
					// is reported once even when several addresses use it. For example, ports 389
					// and 636 on the same unresolved host give one line. The continue also skips
					// the newline.
					if (alreadyReported.add(host)) {
						browser.addImage(errorIcon, ALIGN_CENTER);
						browser.addText(" Hostname could not be resolved: " + host);
					} else
						continue;
					error = true;
				break;

				default:
				// Any other state skips the newline as well, so no empty line is left behind.
				continue;
				}

				browser.addNL();
			}
		}

		// If no check wrote anything, the Checks heading is deleted through to the end, so no
		// empty section is shown.
		if (point != null) {
			browser.setPoint(point);
			browser.deleteToEOF();
		}

		// Called only after error has its final value for this rebuild.
		setPageComplete(isPageComplete());

		browser.display();
	}

	@Override public boolean isPageComplete() {
		// Also requires this page to be current, so the wizard cannot finish until the user has
		// actually reached this summary.
		return !error && isCurrentPage();
	}
}
