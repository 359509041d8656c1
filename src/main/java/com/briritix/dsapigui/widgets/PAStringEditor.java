package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Widget for editing PA strings; given and returns an briritix.dsapi.syntax.PresentationAddress.
 */
public class PAStringEditor extends Composite {
	
	/**
	 * Options are read once in the constructor. Read-only makes the text field SWT.READ_ONLY and
	 * drops "Edit" and "paste" from the prompt.
	 */
	public static class PASEOptions {
		private boolean isReadOnly = false;
		/**
		 * Set all of the 'look and feel' options to be read only. Default: false.
		 *
		 * @param isReadOnly True if editing is not allowed.
		 */
		public void setReadOnly(boolean isReadOnly) {
			this.isReadOnly = isReadOnly;
		}
		/**
		 * Get all of the 'look and feel' options to be read only.
		 *
		 * @return isReadOnly True if editing is not allowed.
		 */
		public boolean getReadOnly() {
			return isReadOnly;
		}
	}


	/**
	 * The last address parsed successfully from the text, or null after a failed parse.
	 */
	private PresentationAddress pa;
	private Text paText;

	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();


	public PAStringEditor (Composite composite, int SWTopts) {
		this(composite, SWTopts, null, null);
	}
	public PAStringEditor (Composite composite, int SWTopts, PresentationAddress initialPA) {
		this(composite, SWTopts, initialPA, null);
	}
	public PAStringEditor (Composite composite, int SWTopts, PASEOptions options) {
		this(composite, SWTopts, null, options);
	}
	public PAStringEditor (Composite composite, int SWTopts, PresentationAddress initialPA, PASEOptions options) {
		super(composite, SWTopts);

		this.setLayout(new GridLayout());

		this.pa = initialPA;

		if (options == null) options = new PASEOptions();

		Composite top = new Composite(this, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		SWTUtil.setGridLayout(top, 1);

		VLabel label = new VLabel(top, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label.setText((options.isReadOnly ? "Copy" : "Edit, copy or paste") + " the string representation of the presentation address :");

		paText = new Text(top, SWT.BORDER | (options.isReadOnly ? SWT.READ_ONLY : SWT.NONE));
		paText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The text is set before the modify listener is attached, so this does not trigger
		// validate. The explicit call at the end of the constructor covers it.
		if (initialPA != null) paText.setText(initialPA.toString());

		paText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		// Re-parses the shown text, so pa becomes a newly parsed address rather than the object
		// passed in. No listeners exist yet, so this only sets the colours, the tooltip and pa.
		validate();
	}

	private void validate() {

		boolean isValid = true;

		// Clear the error colours first, so a previous failure does not stay visible once the text
		// parses.
		SWTUtil.showErrorColors(paText, false, false);

		try {
			pa = new PresentationAddress(paText.getText());
			paText.setToolTipText("Presentation address string representation");
	 	} catch (DSAPIException de) {
	 		// Cleared so that getPresentationAddress never returns an address that no longer
	 		// matches the text.
	 		pa = null;
			isValid = false;
			paText.setToolTipText(de.getLocalizedMessage());
			SWTUtil.showErrorColors(paText, true, false);
	 	}

		// Runs on every modification, whether or not validity changed. Null entries are skipped.
		for (UpdateListener listener : listenerList) {
			if (listener != null) listener.updated(isValid);
		}

	}

	/**
	 * Returns the presentation address expressed by the widget.
	 *
	 * @return The canonical presentation address expressed by the widget, or null if non is entered/valid.
	 */
	public PresentationAddress getPresentationAddress() {
		return pa;
	}

	/**
	 * Returns a string representing the presentation address shown in the widget.
	 *
	 * @return The string representation of the presentation address expressed by the widget.
	 */
	@Override
	public String toString() {
		// Gives an empty string, not null, when the text does not parse.
		if (pa == null) return "";
		return pa.toString();
	}


	/**
	 * Adds a notification to be called when the presentation address expressed by the widget is updated.
	 * The listener is called with a single <code>boolean</code>, signifying the a valid presentation address is 
	 * expressed by the widget, or not.
	 * <p>
	 * <b>NOTE</b>: This will be called EVERY TIME the presentation address is entered; even if it is the same text
	 * as before; the address will be re-created.
	 * <p>
	 * To remove the notification, see {@link #removeUpdateListener(UpdateListener) removeUpdateListener}.
	 *
	 * @param listener listener to add, which takes params as given.
	 */
	public void addUpdateListener(UpdateListener listener) {
		listenerList.add(listener);
	}

	/**
	 * Removes the listener to changes to the presentation address expressed by the widget.
	 *
	 * @param listener listener to remove.
	 */
	public void removeUpdateListener(UpdateListener listener) {
		listenerList.remove(listener);
	}

}
