/*
 * Tells the user that another application has changed the bind profile file, and records which of
 * Reload, Overwrite or Cancel they chose. The constructor stores the message details and the two
 * option flags. JFace then calls configureShell, createDialogArea and createButtonsForButtonBar to
 * build the window. buttonPressed maps the pressed button onto a BIND_PROFILE_MODIFY_ACTION before
 * closing. Callers read getAction after the dialog closes; if no button set it, such as when the
 * window is closed directly, it stays at its initial DO_NOTHING.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.profile.BindProfileModifyWatcher;
import com.briritix.swt.widgets.VLabel;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to present options to user on finding the bind profile file has been modified.
 */
public class ActionOnModifyBindProfileDialog extends Dialog {

	/**
	 * Action to take user selects option.
	 */
	private BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION action = BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
	/**
	 * Description of other module that is responsible for the modification.
	 */
	private String appThatModified;
	/**
	 * Time the modification took place (or was detected taking place).
	 */
	private Date lastModified;
	/**
	 * Description of this application.
	 */
	private String currentAppname;
	/**
	 * True if another application changed the passphrase.
	 */
	private boolean isBpPassphraseModified;
	
	/**
	 * If true the dialog offers "Reload", "Overwrite" (unless isBpPassphraseModified is true) and "Cancel";
	 * otherwise it only offers "OK".
	 */
	private boolean displayOverWriteReloadOptions = true;
	
	/**
	 * These option paragraphs are appended by createDialogArea. Each starts with a blank line so
	 * every option reads as its own paragraph after the main message.
	 */
	private static final String chooseReloadStr = "\n\nChoose \"Reload\" to discard all your current bind profile information, and reload all bind profiles " +
		"from the file as written by the other application.";
	private static final String chooseCancelStr = "\n\nChoose \"Cancel\" to continue using your current bind profiles, without saving or loading them to the file.";
	private static final String chooseOverWriteStr = "\n\nChoose \"Overwrite\" to save your current bind profile information to the file using your current " +
			"bind profile passphrase, in which case changes made by the other application will be lost.";

	/**
	 * Convenience form that always shows the Reload/Cancel choices, plus Overwrite when the
	 * passphrase is unchanged.
	 */
	public ActionOnModifyBindProfileDialog(Shell parent, final String currentAppname, String appThatModified, Date lastModified, 
			boolean isBpPassphraseModified) {
		this(parent,  currentAppname,  appThatModified,  lastModified, isBpPassphraseModified,true);
	}
	
	public ActionOnModifyBindProfileDialog(Shell parent, final String currentAppname, String appThatModified, Date lastModified, 
			boolean isBpPassphraseModified, boolean displayOverWriteReloadOptions) {
		super(parent);
		// Reapplies the inherited shell style unchanged, so no extra bits such as SWT.RESIZE are
		// added.
		setShellStyle(getShellStyle());
		this.appThatModified = appThatModified;
		this.lastModified = lastModified;
		this.currentAppname = currentAppname;
		this.isBpPassphraseModified = isBpPassphraseModified;
		this.displayOverWriteReloadOptions = displayOverWriteReloadOptions;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Bind Profile Modified");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Reload takes OK_ID. Overwrite takes the custom id CLIENT_ID + 1, which buttonPressed
		// must match exactly. Overwrite is left out when the passphrase was changed, in step with
		// the text built in createDialogArea.
		if (displayOverWriteReloadOptions) {
			createButton(parent, IDialogConstants.OK_ID, "Reload", true);
			if (!isBpPassphraseModified) {
				createButton(parent, IDialogConstants.CLIENT_ID + 1, "Overwrite", false);
			}
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
		} else {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// In the single-OK form every press yields DO_NOTHING and closes with OK_ID, whatever id
		// arrived.
		if (!displayOverWriteReloadOptions) {
			action = BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
			super.buttonPressed(IDialogConstants.OK_ID);
			return;
		}
		// Reload and Overwrite both close with OK_ID, so the return code alone cannot tell them
		// apart and callers must use getAction. Any other id, including Cancel, closes with
		// CANCEL_ID.
		if (buttonId == IDialogConstants.OK_ID) { // "Reload"
			action  = BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION.RELOAD;
			super.buttonPressed(IDialogConstants.OK_ID);
		} else if (buttonId == IDialogConstants.CLIENT_ID + 1) { // "Overwrite"
			action = BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION.OVERWRITE;
			super.buttonPressed(IDialogConstants.OK_ID);
		} else { // "Cancel"
			action = BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION.DO_NOTHING;
			super.buttonPressed(IDialogConstants.CANCEL_ID);
		} 
	}
	
	/**
	 * Action to take if user just ignores the dialog or selects an option.
	 */
	public BindProfileModifyWatcher.BIND_PROFILE_MODIFY_ACTION getAction() {
		return action;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = new GridLayout();
		composite.setLayout(layout);

		// The label wraps, and FILL_HORIZONTAL stretches it to the dialog width, so the long
		// message breaks into lines instead of widening the window.
		Label label = new VLabel(composite, SWT.WRAP);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		label.setLayoutData(gd);
		// lastModified is joined in through Date.toString. For example, when the passphrase was
		// changed and options are shown, the text continues with the Reload paragraph plus the
		// new-passphrase note, then the Cancel paragraph. Without a passphrase change, the
		// Overwrite paragraph comes first.
		String defaultLabelText = 
			"You are attempting to make changes to the bind profile file.\n\n" + 
			currentAppname + " has detected that someone else (using \"" 
			+ appThatModified + "\", " + lastModified + ")" + " has also made changes to the bind profile file" 
			+ (isBpPassphraseModified ?  ", including changing the passphrase used to encrypt it. " : ". ");
		
		// "Overwrite" is only offered if the other application did not change the passphrase.
		String optionsText = (isBpPassphraseModified ? "" : chooseOverWriteStr)
				+ chooseReloadStr +  (isBpPassphraseModified ? " If you do this you will need to enter the new passphrase." : "")
				+ chooseCancelStr;
		// Used in place of the option paragraphs when only OK is offered.
		String noOptionsText =  currentAppname + " will continue to use your current bind profiles " + 
		"but any changes you have made will not be saved.";
		label.setText(defaultLabelText + (displayOverWriteReloadOptions ? optionsText : noOptionsText));

		return composite;
	}

	@Override
	protected Point getInitialSize() {
		// Fixes the width at 80 average characters and passes SWT.DEFAULT for the height, so the
		// shell computes the height the wrapped label needs at that width.
		int width = convertWidthInCharsToPixels(80);
		return getShell().computeSize(width, SWT.DEFAULT);
	}
}
