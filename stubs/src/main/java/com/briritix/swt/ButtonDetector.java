/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

/** A wizard told of the buttons pressed in its {@link com.briritix.swt.dialog.BriritixWizardDialog}. */
public interface ButtonDetector {

	/** Called before the dialog handles the button. */
	void buttonPressed(int buttonId);

	/** Called after the dialog handled the button. */
	void postButtonPressed(int buttonId);
}
