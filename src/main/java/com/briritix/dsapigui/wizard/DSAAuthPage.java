/*
 * A wizard page where the user chooses how the supplier DSA authenticates to the new DSA. The
 * choices are the modes allowed for the DISP protocol, minus strong authentication. The wizard
 * hands its template in through templateUpdate. Each edit in the auth editor stores a new
 * PeerAuthData in the template's shadowAuthData when the editor's input is valid, then tells the
 * wizard and recomputes completeness. templateUpdate must run before the user edits anything,
 * because updateFromGUI writes into ct.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.config.ConfigUtil;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapi.config.Protocol;
import com.briritix.dsapigui.widgets.AuthModesComposite;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DSAAuthPage extends WizardPage implements DSASetupWizard.ITemplateListener {
	static public final String pageName = DSAAuthPage.class.getSimpleName();

	/**
	 * Callback used to tell the wizard that the template has changed.
	 */
	private final IUpdateTemplate wiz;
	private DSACreationTemplate ct;
	private AuthModesComposite dispEditor;

	public DSAAuthPage(IUpdateTemplate wiz) {
		super(pageName);
		this.wiz = wiz;
		setTitle("Shadow authentication");
		setDescription("Specify how the supplier DSA will authenticate with the new DSA");
	}

	/* ITemplateListener */

	@Override public void templateUpdate(DSACreationTemplate ct) {
		// Only stores the template, since this page shows nothing from it that would need
		// redrawing.
		this.ct = ct;
	}
	@Override public void portcheckUpdate() {}

	/* /ITemplateListener */

	private void updateFromGUI() {
		// Invalid input keeps the previous shadowAuthData, but the wizard is still notified and
		// the page reports itself incomplete.
		if (dispEditor.isValid())
			ct.shadowAuthData = new PeerAuthData(dispEditor.getPeerAuthMode(), dispEditor.getSimpleBindPassword());
		wiz.updateTemplate();
		setPageComplete(isPageComplete());
	}

	@Override public void createControl(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		top.setLayout(new GridLayout());

		setControl(top);

		// don't allow strong authentication
		List<PeerAuthMode> allowedModes = ConfigUtil.getAllowedModes(Protocol.DISP);
		// Strong is taken out before the list reaches the editor, so it is never offered as a
		// choice.
		allowedModes.remove(PeerAuthMode.Strong);

		dispEditor = new AuthModesComposite(top, SWT.NONE, "Password", "Bind password to use for authentication against the new DSA", allowedModes, "Configure shadow authentication");
		dispEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		dispEditor.setUpdateListener(new IChangeListener() {
			@Override public void updateOccurred() {
				updateFromGUI();
			}
		});

		VLabel field = new VLabel(top, SWT.WRAP);
		field.setText("Once both DSAs have X.509 identities, you can use the \"Peer DSAs\" tab in M-Vault Console to configure strong authentication.");
		field.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	/**
	 * Depends on dispEditor, so createControl must have run before this is called.
	 */
	@Override public boolean isPageComplete() {
		return dispEditor.isValid();
	}
}
