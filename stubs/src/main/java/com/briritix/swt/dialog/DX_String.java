/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import com.briritix.swt.DelayCheck;
import com.briritix.swt.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A text field in an {@link ExtensibleDialog}, with an optional explanation
 * above it and an optional label before it. The text is checked by
 * {@link #validate()} shortly after each change and when OK is pressed, and
 * the dialog told whether it is in error.
 */
public class DX_String extends ExtensibleDialog.DialogExtension {

	/** The text entered, as last checked. */
	protected String result;
	protected Text text;
	/** Set by {@link #validate()} when the text cannot be accepted. */
	protected boolean is_error;
	private final String info;
	private final String label;
	private final String init;
	private DelayCheck dc;

	/**
	 * @param info a text shown above the field, or null
	 * @param label a label before the field, or null
	 * @param init the text the field starts with, or null
	 */
	public DX_String(ExtensibleDialog dialog, String info, String label, String init) {
		super(dialog);
		this.info = info;
		this.label = label;
		this.init = init;
	}

	@Override
	public void createWidgets(Composite parent) {
		if (info != null) {
			Label l = new Label(parent, SWT.WRAP);
			l.setText(info);
			GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
			gd.widthHint = SWTUtil.convertWidthInCharsToPixels(l, 60);
			l.setLayoutData(gd);
		}
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		GridLayout gl = new GridLayout(label == null ? 1 : 2, false);
		gl.marginWidth = 0;
		c.setLayout(gl);
		if (label != null)
			new Label(c, SWT.NONE).setText(label);
		text = new Text(c, SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		dc = new DelayCheck() {
			public void run() {
				if (!SWTUtil.isWidgetThere(text))
					return;
				is_error = false;
				validate();
				dialog.updateError(text, is_error, false);
			}
		};
		text.setText(init == null ? "" : init);
		text.addModifyListener(e -> dc.start());
		dc.start();
	}

	/** Checks the text, setting {@link #result} and {@link #is_error}. */
	public void validate() {
		result = text.getText();
	}

	@Override
	public void okayPressed() {
		dc.force();
	}
}
