/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import com.briritix.swt.ButtonDetector;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/** A wizard dialog that tells a wizard that is a {@link ButtonDetector} of each button, before and after handling it. */
public class BriritixWizardDialog extends WizardDialog {

	public BriritixWizardDialog(Shell parent, IWizard wizard) {
		super(parent, wizard);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		ButtonDetector detector = getWizard() instanceof ButtonDetector ? (ButtonDetector) getWizard() : null;
		if (detector != null)
			detector.buttonPressed(buttonId);
		super.buttonPressed(buttonId);
		if (detector != null)
			detector.postButtonPressed(buttonId);
	}
}
