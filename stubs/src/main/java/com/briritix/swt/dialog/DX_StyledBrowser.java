/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.dialog;

import com.briritix.swt.SWTUtil;
import com.briritix.swt.StyledBrowser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/** A {@link StyledBrowser} in an {@link ExtensibleDialog}, filled by {@link #init(StyledBrowser)}. */
public abstract class DX_StyledBrowser extends ExtensibleDialog.DialogExtension {

	protected StyledBrowser browser;
	private final int lines;
	private final boolean border;

	/**
	 * @param lines the height of the browser, in lines of text
	 * @param border true to draw a border round the browser
	 */
	public DX_StyledBrowser(ExtensibleDialog dialog, int lines, boolean border) {
		super(dialog);
		this.lines = lines;
		this.border = border;
	}

	@Override
	public void createWidgets(Composite parent) {
		browser = new StyledBrowser(parent, border ? SWT.BORDER : SWT.NONE);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.heightHint = lines * browser.getLineHeight();
		gd.widthHint = SWTUtil.convertWidthInCharsToPixels(browser, 60);
		browser.setLayoutData(gd);
		init(browser);
	}

	/** Fills the browser, just made, with what it shows, and displays it. */
	public abstract void init(StyledBrowser browser);
}
