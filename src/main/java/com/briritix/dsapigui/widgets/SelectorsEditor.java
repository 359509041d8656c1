package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapi.syntax.Selector;
import com.briritix.dsapigui.widgets.SelectorEditor.SEOptions;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple widget giving ability for editing of a set of selectors, P, S and T. Convenient wrapper for the 
 * {@link SelectorEditor SelectorEditor} widget.
 * <p>
 * Creation accepts three existing selectors (P, S, T); these can be null and it will still give you the expected widget.
 * <p>
 * To get one of these selectors expressed by the current state of the widget, see {@link #getPSelector() getPSelector()},
 * {@link #getSSelector() getSSelector()} and {@link #getTSelector() getTSelector()}.
 *
 * @see SelectorEditor
 */
public class SelectorsEditor extends Composite {

	private Selector pSelector;
	private Selector sSelector;
	private Selector tSelector;

	/**
	 * These start true and change only when a child editor reports. Each child's own
	 * construction-time check runs before these listeners are attached.
	 */
	private boolean pSelValid = true, sSelValid = true, tSelValid = true;

	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();

	public SelectorsEditor(Composite composite, int SWTopts, Selector initialPS, Selector initialSS, Selector initialTS, SEOptions options) {
	
		super(composite, SWTopts);

		// Two columns per row: a heading label and its selector editor.
		this.setLayout(new GridLayout(2, false));

		// Kept as given until the matching child editor reports a change. After that, the child's
		// parsed selector replaces it.
		this.pSelector = initialPS;
		this.sSelector = initialSS;
		this.tSelector = initialTS;

		// Rows are created in P, S, T order, top to bottom.
		final SelectorEditor pSelEditor = createSelectorRow("Presentation", initialPS, options);				
	
		pSelEditor.addUpdateListener(new UpdateListener() {
			public void updated(boolean status) {
				pSelValid = status;
				pSelector = pSelEditor.getSelector();
				validate();
			}
		});

		final SelectorEditor sSelEditor = createSelectorRow("Session", initialSS, options);				
	
		sSelEditor.addUpdateListener(new UpdateListener() {
			public void updated(boolean status) {
				sSelValid = status;
				sSelector = sSelEditor.getSelector();
				validate();
			}
		});

		final SelectorEditor tSelEditor = createSelectorRow("Transport", initialTS, options);				
	
		tSelEditor.addUpdateListener(new UpdateListener() {
			public void updated(boolean status) {
				tSelValid = status;
				tSelector = tSelEditor.getSelector();
				validate();
			}
		});

		// No listeners are registered during construction, so this notifies nobody.
		validate();

	}

	private SelectorEditor createSelectorRow(String headingStr, Selector initialSel, SEOptions options) {

		VLabel formattedLabel = new VLabel(this, SWT.NONE);
		formattedLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		formattedLabel.setText(headingStr + " : ");

		// The same options object goes to all three editors. An editor may mark IA5 allowed in it
		// when no type is allowed.
		SelectorEditor selectorEditor = new SelectorEditor(this, SWT.NONE, initialSel, options);
		selectorEditor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		return selectorEditor;

	}

	private void validate() {
		for (UpdateListener listener : listenerList) {
			// Valid only when all three are. An empty selector counts as valid, so a getter may
			// still return null.
			if (listener != null) listener.updated(pSelValid & sSelValid & tSelValid);
		}
	}

	/**
	 * Returns the P selector expressed by the widget.
	 *
	 * @return The P selector expressed by the widget, or null if none is specified/valid.
	 */
	public Selector getPSelector() {
		return pSelector;
	}

	/**
	 * Returns the S selector expressed by the widget.
	 *
	 * @return The S selector expressed by the widget, or null if none is specified/valid.
	 */
	public Selector getSSelector() {
		return sSelector;
	}

	/**
	 * Returns the T selector expressed by the widget.
	 *
	 * @return The T selector expressed by the widget, or null if none is specified/valid.
	 */
	public Selector getTSelector() {
		return tSelector;
	}

	/**
	 * Returns a string representing the selectors expressed by the widget.
	 *
	 * @return The string representation of the selectors expressed by the widget.
	 */
	@Override
	public String toString() {
		// Null selectors are passed to getSelectorDisplay as they are.
		return PresentationAddress.getSelectorDisplay(pSelector, sSelector, tSelector);
	}

	/**
	 * Adds a notification to be called when the selectors expressed by the widget are updated.
	 * The listener is called with a single <code>boolean</code>, signifying the a valid set of selectors is 
	 * expressed by the widget, or not.
	 * <p>
	 * <b>NOTE</b>: This will be called EVERY TIME a selector changes; even if it is the same text
	 * as before; the selector will be re-created.
	 * <p>
	 * To remove the notification, see {@link #removeUpdateListener(UpdateListener) removeUpdateListener}.
	 *
	 * @param listener listener to add, which takes params as given.
	 */
	public void addUpdateListener(UpdateListener listener) {
		listenerList.add(listener);
	}

	/**
	 * Removes the listener to changes to the selectors expressed by the widget.
	 *
	 * @param listener listener to remove.
	 */
	public void removeUpdateListener(UpdateListener listener) {
		listenerList.remove(listener);
	}

}
