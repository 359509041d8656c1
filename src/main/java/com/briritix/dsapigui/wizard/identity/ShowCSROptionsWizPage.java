/*
 * Wizard page where the user edits the subject DN and chooses the key algorithm, size and curve
 * before keys are generated. The subject field is checked on each edit by parsing it as a DN. A
 * valid value is stored in subject, updates the wizard title and completes the page; an empty or
 * unparsable value clears subject and marks the page incomplete. The reset button is enabled only
 * when the subject or key options differ from their starting values. Pressing Next starts key
 * generation through the parent wizard.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.KeyOptionsBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ShowCSROptionsWizPage extends CIWizPage {

	public static final String pageName = "ShowCSROptionsWizPage";
	/**
	 * Starting DN from the constructor: the value checkIfDefault compares against and the value a
	 * reset restores.
	 */
	private String selectedDnStr; 
	/**
	 * Last valid subject DN text, or null when the field is blank or does not parse.
	 */
	private String subject;
	private Button resetToDefaultsButton;
    private KeyOptionsBrowser keyOptsBrowser;
    private Text subjectTxt;
	
	public ShowCSROptionsWizPage(String selectedDN) {
		super(pageName);
		this.selectedDnStr = selectedDN;
		setTitle("Set the Key parameters and edit Subject DN");
		setDescription("Set the parameters for generating the key and edit subject DN if required");
		// Incomplete until createControl checks the initial subject.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setLayout(new GridLayout());
		setControl(pageComposite);
		pageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite subjectComposite = new Composite(pageComposite, SWT.BORDER);
		subjectComposite.setLayout(new GridLayout(2, false));
		subjectComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		VLabel subjectLabel = new VLabel(subjectComposite, SWT.NONE);
		subjectLabel.setText("Subject DN");
		this.subject = selectedDnStr;
		subjectTxt = new Text(subjectComposite, SWT.BORDER);
		subjectTxt.setText(this.subject != null ? this.subject : "");
		subjectTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		subjectTxt.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				boolean error = false;
				String toolTipText = null;
				try {
					// Blank or whitespace-only text is rejected without trying to parse it.
					if (!subjectTxt.getText().trim().equals("")) {
						// Parsing validates the DN; throws BadDNException if invalid
						new DN(subjectTxt.getText());
						subject = subjectTxt.getText();
						toolTipText = "Set the subject of the Identity to " + subject;
						if (subject == null || subject.length() == 0){
							getParentWizard().setWindowTitle("Create New Identity");
						} else {
							getParentWizard().setWindowTitle("Create Identity for " + subject);
						}
						setPageComplete(true);
					} else {
						subject = null;
						error = true;
						toolTipText = "Invalid value for Subject DN";
						setPageComplete(false);
					}
				} catch (BadDNException ex) {
					subject = null;
					error = true;
					toolTipText = "Invalid value for Subject DN";
					setPageComplete(false);
				}
				// Error colours and the tooltip follow the outcome of the valid branch, the blank
				// branch and the parse failure alike.
				SWTUtil.showErrorColors(subjectTxt, error, false);
				subjectTxt.setToolTipText(toolTipText);
				checkIfDefault();
			}	
		});
		// The initial state checks only for a blank subject; the DN is not parsed until the user
		// edits the field.
		boolean error = subject == null || subject.trim().equals("");
		SWTUtil.showErrorColors(subjectTxt, error, false);
		if (error) {
			subjectTxt.setToolTipText("Invalid value for Subject DN");
		} else {
			subjectTxt.setToolTipText("Set the subject of the Identity to " + subject);
		}
		
		keyOptsBrowser = new KeyOptionsBrowser(pageComposite, SWT.NONE);
		keyOptsBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		ModifyListener keyOptsListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				checkIfDefault();
				
			}
		};
		keyOptsBrowser.addModifyListener(keyOptsListener);
		
		resetToDefaultsButton = new Button(pageComposite, SWT.PUSH);
		resetToDefaultsButton.setText("Reset to Defaults");
		resetToDefaultsButton.setToolTipText("Reset algorithm/key size to defaults");
		resetToDefaultsButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		resetToDefaultsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				resetToDefaultsSelected();
			}
		});
		
		checkIfDefault();
		keyOptsBrowser.setFocus();
		
		// Complete only when the starting DN is not blank, in step with the colours set above.
		setPageComplete(subject != null && !subject.trim().equals(""));
	}
	
    /**
     * Reset is disabled only when the subject matches the starting DN (via
     * BriritixUtil.checkEqualsWhenNull) and the key browser reports its defaults. For example,
     * starting from "CN=Bob" and editing to "CN=Bob,O=X" enables it.
     */
    private void checkIfDefault() {
    	if (BriritixUtil.checkEqualsWhenNull(selectedDnStr, subject) && keyOptsBrowser.areDefaultSelcted()) { 
     		resetToDefaultsButton.setEnabled(false);
     	} else {
     		resetToDefaultsButton.setEnabled(true);
     	}
    }
	
	int getKeySize() {
		return keyOptsBrowser.getKeySize();
	}
	
	String getAlgorithm() {
		return keyOptsBrowser.getAlgorithm();
	}
	
	public String getEcCurve() {
		return keyOptsBrowser.getEcCurve();
	}

	/**
	 * Null when the current field text is blank or not a valid DN.
	 */
	String getSubjectDn() {
		return subject;
	}
	
	/**
	 * Does nothing unless this page is showing; otherwise it asks the parent wizard to generate
	 * the keys.
	 */
	protected void nextButtonPressed() {
		if (!isCurrentPage()) {
			return;
		}
		getParentWizard().generateKeys();
	}

	/**
	 * Setting the text fires the subject modify listener, which revalidates and recomputes subject
	 * before the button is disabled here.
	 */
	private void resetToDefaultsSelected() {
		subjectTxt.setText(selectedDnStr != null ? selectedDnStr : "");
		keyOptsBrowser.resetToDefaultOptions();
		resetToDefaultsButton.setEnabled(false);
        keyOptsBrowser.setFocus();
	}
}
