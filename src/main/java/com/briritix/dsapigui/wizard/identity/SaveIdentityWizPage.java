/*
 * Final wizard page that shows where the identity's PKCS#12 file will be written. When the parent
 * wizard allows it, it also offers a checkbox to load the certificate into the directory. A
 * StackLayout swaps between an empty panel and the checkbox panel. The checkbox keeps the
 * updateDirectory flag in step, and isUpdatingDirectory exposes that flag.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SaveIdentityWizPage extends CIWizPage {
	public static final String pageName = "SaveIdentityWizPage";
	private CreateIdentityWizard parentWizard;
	private VLabel writeP12Label = null;
	private Button importCertificateRadio = null;
	private Composite container = null;
	/**
	 * Starts false; updateLabels sets it true whenever a directory update is possible, and the
	 * checkbox listener then follows the user's choice.
	 */
	private boolean updateDirectory = false;
	/**
	 * Puts either updateDirEmptyComposite or updateDirComposite on top inside
	 * updateDirStackComposite.
	 */
	private StackLayout updateDirStackLayout = new StackLayout();
	private Composite updateDirStackComposite;
	private Composite updateDirEmptyComposite;
	private Composite updateDirComposite;

	public SaveIdentityWizPage(CreateIdentityWizard parentWiz) {
		super(pageName);
		parentWizard = parentWiz;
		setTitle("Save Identity information");
		setDescription("You are now ready to save the identity file to disk");
	}

	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);
		
		writeP12Label = new VLabel(container, SWT.WRAP);
		writeP12Label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		writeP12Label.setText("design time text");

		updateDirStackComposite = new Composite(container, SWT.NONE);
		updateDirStackComposite.setLayout(updateDirStackLayout);
		updateDirStackComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		updateDirEmptyComposite = new Composite(updateDirStackComposite, SWT.NONE);
		updateDirEmptyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		updateDirComposite = new Composite(updateDirStackComposite, SWT.NONE);
		updateDirComposite.setLayout(new GridLayout());
		updateDirComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		VLabel updateLabel = new VLabel(updateDirComposite, SWT.WRAP);
		updateLabel.setText("You can also load the certificate into the directory by checking the box below:");
		updateLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		importCertificateRadio = new Button(updateDirComposite, SWT.CHECK);
		importCertificateRadio.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		importCertificateRadio.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateDirectory = importCertificateRadio.getSelection();
			}
		});
		// Placeholder, replaced by updateLabels once the parent wizard has an active identity.
		importCertificateRadio.setText("Design time text: Update directory");
		
		updateLabels();
		
		setPageComplete(false);
	}
	
	/**
	 * Uses the widgets built in createControl, so it must run after it. Each call works out the
	 * file name, the checkbox text and which stack panel is on top from the parent wizard's
	 * current state.
	 */
	protected void updateLabels() {
		writeP12Label.setText("The identity encrypted with Profile passphrase will be written to\n  " + 
				parentWizard.determinePKCS12Filename());
		
		if (importCertificateRadio != null && parentWizard.getActiveIdentity() != null) {
			importCertificateRadio.setText(
						"Load certificate into the directory entry for \""+ parentWizard.getActiveIdentity().getDNString()+"\"");
		}
		// Whenever a directory update is possible the checkbox is ticked again, so each call
		// undoes a user's untick.
		if (parentWizard.canUpdateDirectory()) {
			updateDirStackLayout.topControl = updateDirComposite;
			updateDirComposite.layout();
			updateDirectory = true;
			importCertificateRadio.setSelection(updateDirectory);
		} else {
			updateDirStackLayout.topControl = updateDirEmptyComposite;
			updateDirEmptyComposite.layout();
		}
		updateDirStackComposite.layout();
		container.layout();
	}

	/**
	 * For someone else the default previous page is used; otherwise navigation goes straight back
	 * to ChooseSubjectTypeWizPage.
	 */
	public IWizardPage getPreviousPage() {
		if (parentWizard.isForSomeoneElse()) {
			return super.getPreviousPage();
		} else {
			return getParentWizard().getPage("ChooseSubjectTypeWizPage");
		}
	}
	protected boolean isUpdatingDirectory() {
		return updateDirectory;
	}
	/**
	 * Completion follows only whether this page is showing, not the flag passed to
	 * setPageComplete, so the page counts as complete once the user reaches it.
	 */
	public boolean isPageComplete() {
		return isCurrentPage();
	}

}
