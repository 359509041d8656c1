/*
 * Wraps a SelectorsEditor as an ExtensibleDialog extension that edits three selectors together.
 * The constructor stores the starting selectors and options, and createWidgets builds the editor.
 * On every update, all three selectors are copied back into the fields and the dialog is told its
 * error state. The getters and toString report the latest edited values, valid or not.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapi.syntax.Selector;
import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_Selectors extends ExtensibleDialog.DialogExtension {

	private Selector pSelector;
	private Selector sSelector;
	private Selector tSelector;
	private SelectorEditor.SEOptions seOptions;
	
	public DX_Selectors(ExtensibleDialog dialog, Selector pSelector,
			Selector sSelector, Selector tSelector, SelectorEditor.SEOptions seOptions) {
		super(dialog);
		this.pSelector = pSelector;
		this.sSelector = sSelector;
		this.tSelector = tSelector;
		this.seOptions = seOptions;
	}

	public void createWidgets(Composite parent) {
		final SelectorsEditor se = new SelectorsEditor(parent, SWT.BORDER,
				pSelector, sSelector, tSelector, seOptions);
		se.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		se.addUpdateListener(new UpdateListener() {
			public void updated(boolean valid) {
				pSelector = se.getPSelector();
				sSelector = se.getSSelector();
				tSelector = se.getTSelector();
				// Passing !valid raises the dialog's error state exactly when the editor reports
				// invalid input.
				dialog.updateError(null, !valid, false);
			}
		});
	}

	/**
	 * @return the pSelector
	 */
	public Selector getPSelector() {
		return pSelector;
	}

	/**
	 * @return the sSelector
	 */
	public Selector getSSelector() {
		return sSelector;
	}


	/**
	 * @return the tSelector
	 */
	public Selector getTSelector() {
		return tSelector;
	}

	@Override
	public String toString() {
		return PresentationAddress
				.getSelectorDisplay(pSelector, sSelector, tSelector);
	}

}
