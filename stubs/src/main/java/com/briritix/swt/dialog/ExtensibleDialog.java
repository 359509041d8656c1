/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog made of the {@link DialogExtension}s handed to it, laid out one
 * below the other in the order they were made. An extension reports its state
 * with {@link #updateError}; OK is enabled only while none reports an error.
 * The extensions keep the values entered, to be read after OK.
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
	}

	private final String title;
	private final List<DialogExtension> extensions = new ArrayList<DialogExtension>();
	private boolean autoResize;
	private boolean isError;
	private String message;
	private Label messageLabel;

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
		messageLabel = new Label(area, SWT.WRAP);
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateError(message, isError, false);
	}

	/**
	 * Reports the state of an extension.
	 * @param message the text to show, or null for none
	 * @param isError true if the value entered cannot be accepted: OK is disabled
	 * @param isWarning true if the message is a warning only
	 */
	public void updateError(String message, boolean isError, boolean isWarning) {
		this.message = message;
		this.isError = isError;
		if (messageLabel != null && !messageLabel.isDisposed())
			messageLabel.setText(message == null ? "" : message);
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null && !ok.isDisposed())
			ok.setEnabled(!isError);
		Shell shell = getShell();
		if (autoResize && shell != null && !shell.isDisposed() && ok != null)
			shell.setSize(shell.computeSize(shell.getSize().x, SWT.DEFAULT));
	}
}
