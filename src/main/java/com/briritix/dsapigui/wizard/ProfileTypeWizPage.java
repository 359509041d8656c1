/*
 * Lets the user choose whether a bind profile targets a managed or a known server, and keeps that
 * choice in the managed flag. When no existing profile was given, every change asks the wizard to
 * reset its profile for the new type. With an existing profile, the flag only affects isManaged
 * and isBindable.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.profile.BindProfile;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard page to specify the type of profile. This may be "Managed" or
 * "Known".
 */
public class ProfileTypeWizPage extends WizardPage {

	public static final String pageName = ProfileTypeWizPage.class.getSimpleName();

	private BindProfileWizard parentWizard;
	private BindProfile bp;
	private boolean managed = true;
	
	protected ProfileTypeWizPage(BindProfile bp) {
		super(pageName);
		this.setTitle("Bind profile type");
		this.setDescription("Select the type of DSA that this profile is for");
		this.bp = bp;
	}

	@Override
	public void createControl(Composite parent) {
		// The wizard is only available once the page is attached, so it is read here rather than
		// in the constructor.
		parentWizard = (BindProfileWizard)getWizard();

		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout top_layout = new GridLayout();
		content.setLayout(top_layout);
		setControl(content);
		
		final Button managed_btn = new Button(content, SWT.RADIO);
		managed_btn.setText("Managed server");
		managed_btn.setFont(SWTResourceManager.getBoldFont(managed_btn.getFont()));
		managed_btn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// SWT sends selection events to both radios in a group when the choice changes, so
				// both listeners end with the same managed value.
				managed = managed_btn.getSelection();
				if( bp == null ) {
					// The argument is true for a known server, the reverse of managed.
					parentWizard.resetBindProfile(!managed);
				}
			}
		});
		// A new profile defaults to managed, and the wizard's profile is reset once to match that
		// default.
		managed = bp == null ? true : bp.isManaged();
		managed_btn.setSelection(managed);
		if( bp == null ) {
			parentWizard.resetBindProfile(true);
		}
		
		VLabel label = new VLabel(content, SWT.WRAP);
		label.setText("Managed servers are servers that can be configured in M-Vault Console. User credentials which confer suitable permissions are required.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Button known_btn = new Button(content, SWT.RADIO);
		known_btn.setText("Known server");
		known_btn.setFont(SWTResourceManager.getBoldFont(known_btn.getFont()));
		known_btn.setSelection(!managed);
		known_btn.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				managed = !known_btn.getSelection();
				if (bp == null) {
					parentWizard.resetBindProfile(!managed);
				}
			}
		});
		
		label = new VLabel(content, SWT.WRAP);
		label.setText("Known servers are only communicated with at the system level, i.e. for chaining or for shadowing. Thus no client authentication information is required.");
		final GridData known_label_data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		label.setLayoutData(known_label_data);
		final Shell shell = getShell();
		shell.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				// Keeps the wrapping label as wide as the shell's client area minus the layout's
				// left and right margins, so the text rewraps on resize.
				known_label_data.widthHint = shell.getClientArea().width - 2*top_layout.marginWidth;
				shell.layout(true);
			}
		});
		setPageComplete(isPageComplete());
	}

	public boolean isManaged() {
		return managed;
	}

	public boolean isBindable() {
		if (bp != null) {
			// Managed servers are always bindable; for a known server the existing profile
			// decides. With no profile, the result is just the managed flag.
			return managed ? true : bp.isBindable();
		}
		return managed;
	}

}
