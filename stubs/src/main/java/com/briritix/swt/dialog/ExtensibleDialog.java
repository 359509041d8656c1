/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import com.briritix.swt.SWTUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog made of the {@link DialogExtension}s handed to it, laid out one
 * below the other in the order they were made. Extensions report the state of
 * their fields with {@link #updateError}; OK is enabled only while none is in
 * error. On OK each extension's {@link DialogExtension#okayPressed()} runs
 * first, and the dialog stays open if that brings an error to light. The
 * extensions keep the values entered, to be read after OK.
 */
public class ExtensibleDialog extends Dialog {

	/** One part of an {@link ExtensibleDialog}: its widgets, and the value they give. */
	public abstract static class DialogExtension {

		protected ExtensibleDialog dialog;

		protected DialogExtension(ExtensibleDialog dialog) {
			this.dialog = dialog;
			dialog.extensions.add(this);
		}

		public abstract void createWidgets(Composite parent);

		/** Called when OK is pressed, before the dialog closes: checks input not yet checked. */
		public void okayPressed() {
		}
	}

	private final String title;
	private final List<DialogExtension> extensions = new ArrayList<DialogExtension>();
	/** The fields in error, or whatever else an extension reports under; null for an extension as a whole. */
	private final Map<Object, Boolean> errors = new HashMap<Object, Boolean>();
	private boolean autoResize;

	public ExtensibleDialog(Shell parent, String title) {
		super(parent);
		this.title = title;
	}

	public void setResizable(boolean resizable) {
		setShellStyle(resizable ? getShellStyle() | SWT.RESIZE : getShellStyle() & ~SWT.RESIZE);
	}

	/** @param autoResize true to fit the dialog to its contents each time an extension reports */
	public void setAutoResize(boolean autoResize) {
		this.autoResize = autoResize;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		for (DialogExtension x: extensions)
			x.createWidgets(area);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setEnabled(!errors.containsValue(true));
	}

	/**
	 * Reports the state of a field.
	 * @param field the field, coloured to show its state if it is a control; null for an extension's state as a whole
	 * @param isError true if the value entered cannot be accepted: OK is disabled
	 * @param isWarning true if the value is accepted with a warning
	 */
	public void updateError(Object field, boolean isError, boolean isWarning) {
		errors.put(field, isError);
		if (field instanceof Control)
			SWTUtil.showErrorColors((Control) field, isError, isWarning);
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null && !ok.isDisposed())
			ok.setEnabled(!errors.containsValue(true));
		Shell shell = getShell();
		if (autoResize && shell != null && !shell.isDisposed() && ok != null)
			shell.setSize(shell.computeSize(shell.getSize().x, SWT.DEFAULT));
	}

	@Override
	protected void okPressed() {
		for (DialogExtension x: extensions)
			x.okayPressed();
		if (!errors.containsValue(true))
			super.okPressed();
	}
}
