/*
 * Modal dialog that edits an X.400 GlobalDomainIdentifier through three text fields: country name,
 * administrative domain (ADMD) and private domain (PRMD). Every edit is written straight into the
 * held identifier, with an empty field mapped to null, and updateOKButtonAndErrors then enables OK
 * only while the identifier reports itself valid and colours the country and ADMD fields that fail
 * on their own. Two mutually exclusive check boxes set the ADMD to a single space or a zero-length
 * string, values a blank field cannot express. Values parsed from an initial string are loaded
 * into the widgets by fillGdiValues.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.mhs.GlobalDomainIdentifier;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to allow the User to enter a GlobalDomainIdentifier according to 
 * X.400. It will force the OK button to be disabled until the GDI is valid.  
 */
public class GlobalDomainIdDialog extends Dialog {

	/**
	 * Model edited in place by each listener; getGlobalDomainId reads it directly.
	 */
	private GlobalDomainIdentifier globalDomainId;

	private Text admdTxt;

	private Text prmdTxt;

	private Text countryNameTxt;

	private Button emptyButton;

	private Button spaceButton;

	/**
	 * Last ADMD text typed by the user, kept so that unticking Space or Zero Length can restore
	 * it.
	 */
	private String admdTxtValue = "";

	public GlobalDomainIdDialog(Shell parentShell) {
		super(parentShell);
		globalDomainId = new GlobalDomainIdentifier();
	}

	/**
	 * Parses gdiStringVal; a bad value or syntax exception propagates to the caller and no dialog
	 * is built.
	 */
	public GlobalDomainIdDialog(Shell parentShell, String gdiStringVal)  throws BadValueException, BadSyntaxException {
		super(parentShell);
		setShellStyle(SWT.RESIZE | getShellStyle());
		globalDomainId = new GlobalDomainIdentifier(gdiStringVal);
	}

	/**
	 * Returns the global domain id as a special formatted string.
	 *
	 * @return The global domain id as a string.
	 */
	public String getGlobalDomainId()  {
		return globalDomainId.toString();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		setShellStyle(SWT.RESIZE | getShellStyle());
		newShell.setText("GlobalDomainIdentifier Editor");
	}

	protected Control createContents(Composite parent) {
		// The button bar exists only after super.createContents, so this is the first call that
		// can set the OK state; calls made while fillGdiValues fills the fields find no button
		// yet.
		Control contents = super.createContents(parent);
		// enable / disable the OK button and colour GDI components depending on
		// validity
		updateOKButtonAndErrors();
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// lay the widgets out in four columns
		GridLayout gridLayout = new GridLayout(4, false);
		composite.setLayout(gridLayout);

		VLabel countryNameLabel = new VLabel(composite, SWT.NONE);
		countryNameLabel.setText("Country Name");

		countryNameTxt = new Text(composite, SWT.BORDER);
		// Spans three columns so the country field lines up with the ADMD text plus its two check
		// boxes.
		GridData gd = new GridData(GridData.FILL,GridData.CENTER,true,false,3,1);
		countryNameTxt.setLayoutData(gd);
		countryNameTxt.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (!countryNameTxt.getText().equals("")) {
					// An empty field means the component is absent, so null is stored, not an
					// empty string.
					globalDomainId.setCountry(countryNameTxt.getText());
				} else {
					globalDomainId.setCountry(null);
				}
				updateOKButtonAndErrors();
			}
		});

		VLabel admdLabel = new VLabel(composite, SWT.NONE);
		admdLabel.setText("Administrative Domain");

		admdTxt = new Text(composite, SWT.BORDER);
		gd = new GridData(GridData.FILL,GridData.CENTER,true,false);
		admdTxt.setLayoutData(gd);
		admdTxt.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (!admdTxt.getText().equals("")) {
					globalDomainId.setADMD(admdTxt.getText());
				} else {
					globalDomainId.setADMD(null);
				}
				updateOKButtonAndErrors();
			}
		});

		spaceButton = new Button(composite, SWT.CHECK);
		spaceButton.setText("Space");
		spaceButton.setToolTipText("Set ADMD to be a single space \" \"");
		spaceButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (spaceButton.getSelection()) {
					if (!emptyButton.getSelection()) {
						// The typed text is saved only if Zero Length was not already ticked,
						// since the field then holds a forced value. Example: type ABC, tick Zero
						// Length (saves ABC), then tick Space: ABC is kept and comes back when
						// Space is unticked.
						admdTxtValue = admdTxt.getText();
					}
					admdTxt.setText(" ");
					globalDomainId.setADMD(" ");
				} else {
					// Restoring the saved text fires the ADMD listener, which updates the model,
					// to null if the saved text is empty.
					admdTxt.setText(admdTxtValue);
				}
				admdTxt.setEnabled(!spaceButton.getSelection());
				// Unticking the other box keeps the two options exclusive.
				emptyButton.setSelection(false);
				updateOKButtonAndErrors();
			}
		});

		emptyButton = new Button(composite, SWT.CHECK);
		emptyButton.setText("Zero Length ADMD");
		emptyButton.setToolTipText("Set ADMD to be a zero length string \"\"");
		emptyButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (emptyButton.getSelection()) {
					if (!spaceButton.getSelection()) {
						admdTxtValue = admdTxt.getText();
					}
					admdTxt.setText("");
					// Must follow setText: the ADMD listener maps empty text to null, so this
					// restores the zero-length ADMD.
					globalDomainId.setADMD("");
				} else {
					admdTxt.setText(admdTxtValue);
				}
				admdTxt.setEnabled(!emptyButton.getSelection());
				spaceButton.setSelection(false);
				updateOKButtonAndErrors();
			}
		});

		VLabel prmdLabel = new VLabel(composite, SWT.NONE);
		prmdLabel.setText("Private Domain Identifier");

		prmdTxt = new Text(composite, SWT.BORDER);
		gd = new GridData(GridData.FILL,GridData.CENTER,true,false,3,1);
		prmdTxt.setLayoutData(gd);
		prmdTxt.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				if (!prmdTxt.getText().equals("")) {
					globalDomainId.setPRMD(prmdTxt.getText());
				} else {
					globalDomainId.setPRMD(null);
				}
				updateOKButtonAndErrors();
			}
		});

		// fill in any initial values for fields
		fillGdiValues();

		return composite;
	}

	@Override
	protected Point getInitialSize() {

		// default the width to be at least 80 chars
		Point pack = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT,true);
		// Uses the larger of the packed width and 80 characters, then lets the height follow.
		// Example: packed 500 and 80 characters 640 gives width 640.
		int width = convertWidthInCharsToPixels(80);
		if (pack.x > width) {
			width = pack.x;
		}
		return getShell().computeSize(width, SWT.DEFAULT);
	}

	/**
	 * If any initial values exist, fill them into appropriate text fields.
	 */
	private void fillGdiValues() {
		if (globalDomainId.getCountry() != null) {
			countryNameTxt.setText(globalDomainId.getCountry());
		}
		if (globalDomainId.getADMD() != null) {
			// A zero-length or single-space ADMD is shown by ticking its box and disabling the
			// field, not by putting the value in the field.
			if (globalDomainId.getADMD().equals("")) {
				emptyButton.setSelection(true);
				admdTxt.setEnabled(false);
			} else if (globalDomainId.getADMD().equals(" ")) {
				spaceButton.setSelection(true);
				admdTxt.setEnabled(false);
			} else {
				admdTxt.setText(globalDomainId.getADMD());
			}
		}
		if (globalDomainId.getPRMD() != null) {
			prmdTxt.setText(globalDomainId.getPRMD());
		}
	}

	/**
	 * Enable the OK button only when the GDI is valid, and show errors.
	 */
	private void updateOKButtonAndErrors() {
		// getButton returns null until the button bar has been created.
		Button okButton = getButton(IDialogConstants.OK_ID);
		if (okButton != null) {
			okButton.setEnabled(globalDomainId.isValid());
		}
		showErrors();
	}

	/**
	 * Show the appropriate errors on each of the GDI components
	 */
	private void showErrors() {
		// turn all the error colours off
		SWTUtil.showErrorColors(countryNameTxt, false, false);
		SWTUtil.showErrorColors(admdTxt, false, false);
		// turn on the appropriate error colors
		if (!globalDomainId.isValid()) {
			// Each component is tested alone in a scratch identifier paired with fixed values for
			// the other, so a field is coloured only when it fails by itself.
			GlobalDomainIdentifier tempGdi = new GlobalDomainIdentifier();
			// possible country name problem
			tempGdi.setCountry(countryNameTxt.getText());
			// ADMD is fixed to a single space so the result depends on the country text only.
			tempGdi.setADMD(" ");
			if (!tempGdi.isValid()) {
				SWTUtil.showErrorColors(countryNameTxt, true, false);
			}

			// possible ADMD problem for zero length or a single space
			tempGdi.setCountry("UK");
			// The ADMD is rebuilt by the widgets' own rules: a ticked box wins, otherwise
			// non-empty text, otherwise it stays null.
			tempGdi.setADMD(null);
			if (emptyButton.getSelection()) {
				tempGdi.setADMD("");
			} else if (spaceButton.getSelection()) {
				tempGdi.setADMD(" ");
			} else {
				if (!admdTxt.getText().equals("")) {
					tempGdi.setADMD(admdTxt.getText());
				}
			}
			if (!tempGdi.isValid()) {
				SWTUtil.showErrorColors(admdTxt, true, false);
			}
		}
	}
}
