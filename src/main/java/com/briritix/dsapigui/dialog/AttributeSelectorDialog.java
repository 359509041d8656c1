/*
 * Lets the user pick one attribute value from an AttributeSelectorBrowser fed by the given content
 * provider, and confirm it with Pick. JFace builds the dialog area before the button bar, so the
 * browser already exists when createButtonsForButtonBar sets Pick's initial enabled state. A
 * selection listener then keeps Pick enabled only while the browser reports a valid selection.
 * okPressed copies the browser's selection into attrValSelected, which getCurrentSelection returns
 * after the dialog closes.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapigui.widgets.AttributeSelectorBrowser;
import com.briritix.dsapigui.widgets.DSADITContentProvider;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AttributeSelectorDialog extends Dialog {

	private AttributeSelectorBrowser.AttributeDisplayInterface avDisplayImpl;
	private AttributeSelectorBrowser browser;
	private DSADITContentProvider contentProvider;
	private List<AttributeType> attrTypesToDisplay;
	private Button okBtn;
	private String title;
	private AttributeValue attrValSelected;

	public AttributeSelectorDialog(Shell parent, String title, DSADITContentProvider contentProvider,
			List<AttributeType> attrTypesToDisplay, AttributeSelectorBrowser.AttributeDisplayInterface avDisplayImpl) {
		super(parent);
		this.contentProvider = contentProvider;
		this.attrTypesToDisplay = attrTypesToDisplay;
		this.avDisplayImpl = avDisplayImpl;
		this.title = title;
		// SWT.RESIZE lets the user enlarge the window, and the browser's grab layout fills the
		// extra space.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	public AttributeValue getCurrentSelection() {
		// Only okPressed sets this, so after Cancel or closing the window it is still null.
		return attrValSelected;
	}
	
	@Override
	protected void okPressed() {
		attrValSelected = browser.getCurrentSelection();
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okBtn = createButton(parent, IDialogConstants.OK_ID, "Pick", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		okBtn.setEnabled(browser.isValidAttrValSelected());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		browser = new AttributeSelectorBrowser(composite,
				SWT.NONE, contentProvider, attrTypesToDisplay, avDisplayImpl);
		browser.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		browser.setSelectionChangeListener(new AttributeSelectorBrowser.AttrSelectionChangeInterface() {
			
			@Override
			public void selectionChanged() {
				// Guards against selection events that arrive before the button bar, and so okBtn,
				// has been created.
				if (okBtn != null) {
					okBtn.setEnabled(browser.isValidAttrValSelected());
				}
			}
		});
		return composite;
	}

	@Override
	protected Point getInitialSize() {
		int width = convertWidthInCharsToPixels(80);
		// The height also uses a character-width conversion, so it is 90 average character widths
		// tall, not 90 lines.
		int height = convertWidthInCharsToPixels(90);
		return getShell().computeSize(width, height);
	}
}
