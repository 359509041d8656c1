/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import com.briritix.swt.SWTUtil;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A line of text in an {@link ExtensibleDialog}, such as a heading for the parts below it. */
public class DX_Label extends ExtensibleDialog.DialogExtension {

	private final String text;
	private final boolean wrap;
	private final boolean bold;

	/**
	 * @param wrap true to wrap the text to the dialog's width
	 * @param bold true to show the text in bold
	 */
	public DX_Label(ExtensibleDialog dialog, String text, boolean wrap, boolean bold) {
		super(dialog);
		this.text = text;
		this.wrap = wrap;
		this.bold = bold;
	}

	@Override
	public void createWidgets(Composite parent) {
		Label l = new Label(parent, wrap ? SWT.WRAP : SWT.NONE);
		l.setText(text);
		GridData gd = new GridData(GridData.FILL, GridData.CENTER, true, false);
		if (wrap)
			gd.widthHint = SWTUtil.convertWidthInCharsToPixels(l, 60);
		l.setLayoutData(gd);
		if (bold)
			l.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
	}
}
