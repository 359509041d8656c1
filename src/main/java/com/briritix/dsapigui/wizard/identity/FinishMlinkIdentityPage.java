/*
 * Shows the final page for creating a server's PKCS#12 identity. It lets the user choose whether
 * to keep a copy on disk and where to save it. The checkbox updates `isSaveSelected`, and the
 * Browse button updates `saveLocation` and the read-only path field. `getSaveLocation` combines
 * the two and returns null when saving is off.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FinishMlinkIdentityPage extends CIWizPage {

	private Group saveComposite;

	/**
	 * Saving is on by default, and the checkbox is initialised from this value.
	 */
	private boolean isSaveSelected = true;

	/**
	 * Default path, built by appending the file name to the string from `getUserWorkingDir`.
	 */
	private String saveLocation = Briritix.getUserWorkingDir() + "tlsId.p12";

	public FinishMlinkIdentityPage() {
		super(FinishMlinkIdentityPage.class.getSimpleName());
		setTitle("Finish MLink Server's Identity creation");
		setDescription("Confirm the MLink Server's identity creation");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.None);
		container.setLayout(new GridLayout());
		setControl(container);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label infoLabel = new VLabel(container, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		infoLabel
				.setText("A PKCS#12 Identity encrypted with the specified passphrase will be created for the MLink Server.");

		Label hintLabel = new VLabel(container, SWT.WRAP);
		hintLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		hintLabel
				.setText("You can save a copy of this PKCS#12 on disk if you wish to use the same identity on other cluster nodes");

		final Button selectSave = new Button(container, SWT.CHECK);
		selectSave.setText("Save a copy of generated PKCS#12 file on disk");
		selectSave.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				isSaveSelected = selectSave.getSelection();
			}
		});
		selectSave.setSelection(isSaveSelected);

		saveComposite = new Group(container, SWT.None);
		saveComposite.setText("Save PKCS#12 as");
		saveComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		saveComposite.setLayout(new GridLayout(2, false));

		// The field is read-only, so the path changes only through Browse.
		final Text fileText = new Text(saveComposite, SWT.BORDER | SWT.READ_ONLY);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileText.setText(saveLocation);
		
		Button browseButton = new Button(saveComposite, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.setToolTipText("Browse the file system to select a filename for saving PKCS#12 Identity");
		browseButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens in the directory of the current save location. A null result,
				// when the user cancels, leaves the path unchanged.
				String file = SWTUtil
						.showFileDialog("Select file to save PKCS#12 Identity",
								"tlsId.p12", new File(saveLocation).getParent(),
								new String[]{"p12"}, getShell(), true);
				if (file != null) {
					saveLocation = file;
					fileText.setText(saveLocation);
				}
			}
		});
	}

	@Override
	public boolean isPageComplete() {
		// Reports complete only while this page is current.
		return isCurrentPage();
	}

	/**
	 * Returns null when the user unchecked saving; otherwise it returns the chosen path, which may
	 * still be the default.
	 */
	public String getSaveLocation() {
		if (!isSaveSelected) {
			return null;
		} else {
			return saveLocation;
		}
	}
}
