package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.widgets.NAEditor.NAEOptions;
import com.briritix.dsapigui.widgets.PAEditor.PAEOptions;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.ExtensibleDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Simple presentation address widget; allows you to enter details of basic address and specify complex things such as
 * selectors (P, S, or T) by separate simple dialog. Useful in a composite with other 
 * fields if you just want to give the user the option of a few complex address details.
 * <p>
 * Creation accepts an existing presentation address; this can be null and it will still give you the expected widget.
 * <p>
 * To get the presentation address expressed by the current state of the widget, see {@link #getPresentationAddress() getPresentationAddress()}.
 *
 * @see PAEditor
 */

public class PAWrapper extends Composite {

	/**
	 * Class to help configuration of the PAWrapper. Instances are passed to the constructor at creation, 
	 * and changes do not affect any already-created widget.
	 */
	public static class PAWOptions {

		/**
		 * Passed to the inline editor. Null is passed through as is.
		 */
		private PAEOptions paeOptionsWrap = null;
		/**
		 * Passed to the editor inside the details dialog.
		 */
		private PAEOptions paeOptions = null;

		/**
		 * Look and feel options on the top-level PA editor widget.
		 *
		 * @param paeOptionsWrap paeOptionsWrap to set; see {@link PAEditor PAEditor}.
		 */
		public void setPAEOptionsWrap(PAEOptions paeOptionsWrap) {
			this.paeOptionsWrap = paeOptionsWrap;
		}
		/**
		 * Get the current options that will be used to configure the top-level PA editor widget.
		 * 
		 * @return The current paeOptionsWrap, maybe be null.
		 */
		public PAEOptions getPAEOptionsWrap() {
			return paeOptionsWrap;
		}

		/**
		 * Look and feel options for the details PA editor widget.
		 *
		 * @param paeOptions paeOptions to set; see {@link PAEditor PAEditor}.
		 */
		public void setPAEOptions(PAEOptions paeOptions) {
			this.paeOptions = paeOptions;
		}
		/**
		 * Get the current options that will be used to configure the details PA editor widget.
		 * 
		 * @return The current paeOptions, may be null.
		 */
		public PAEOptions getPAEOptions() {
			return paeOptions;
		}
	}

	private PresentationAddress pa = null;

	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();


	public PAWrapper (Composite composite, int SWTopts) {
		this(composite, SWTopts, null, null);
	}
	public PAWrapper (Composite composite, int SWTopts, PresentationAddress initialPA) {
		this(composite, SWTopts, initialPA, null);
	}
	public PAWrapper (Composite composite, int SWTopts, PAWOptions options) {
		this(composite, SWTopts, null, options);
	}
	public PAWrapper (Composite composite, int SWTopts, PresentationAddress initialPA, PAWOptions options) {
		super(composite, SWTopts);

		this.pa = initialPA;

		// Defaults are built only when no options are given. They configure the details editor
		// only, so the inline editor gets null options.
		if (options == null) {
			NAEOptions naeo = new NAEOptions();
			naeo.setHost("localhost");
			naeo.setOther("URI+0000+URL+itot://localhost");			
			PAEOptions paeo = new PAEOptions();
			paeo.setNAEOptions(naeo);
			options = new PAWOptions();
			options.setPAEOptions(paeo);
		}

		SWTUtil.setGridLayout(this, 1);

		createWidgets(options);
	}

	/**
	 * Called again after each confirmed details dialog to rebuild the inline editor and button
	 * around the new pa. The wrapper's own listener list is kept across rebuilds.
	 */
	private void createWidgets(final PAWOptions pawOptions) {

		final Button detailsButton;
		// Built from the current pa, so after a rebuild it shows the address returned by the
		// dialog.
		final PAEditor pae = new PAEditor(this, SWT.NONE, pa, pawOptions.paeOptionsWrap);
	
		pae.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		detailsButton = new Button(this, SWT.CENTER);
		detailsButton.setText("Details");
		detailsButton.setToolTipText("Click to view the details");
		detailsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				ExtensibleDialog extDialog = new ExtensibleDialog(null, "Presentation Address") {
					protected Point getInitialSize() {		
						// The initial width is 90 average characters. The height is whatever the
						// content needs at that width.
						int w = convertWidthInCharsToPixels(90);
						return getShell().computeSize(w, SWT.DEFAULT);
					}
				};
				extDialog.setResizable(true);
				extDialog.setAutoResize(true);

				DX_PresentationAddress dx = new DX_PresentationAddress(extDialog, pa, pawOptions.paeOptions);
		
				// Cancelling leaves pa and the current widgets untouched.
				if (extDialog.open() != Window.OK) return;
	
				// The old widgets are disposed first, so the composite does not hold two editors
				// once createWidgets adds new ones.
				detailsButton.dispose();
				pae.dispose();

				// Must be set before createWidgets, which seeds the new editor from pa.
				pa = dx.getPresentationAddress();

				createWidgets(pawOptions);
			}
		});

		pae.addUpdateListener(new UpdateListener() {
			public void updated(boolean status) {
				pa = pae.getPresentationAddress();
				validate(detailsButton);
			}
		});
	
		// On a rebuild this notifies the wrapper's listeners of the dialog result. During
		// construction none are registered yet.
		validate(detailsButton);

		// Lays out the parent so that rebuilt children are sized and shown.
		this.getParent().layout();

	}

	/**
	 * The Details button is enabled only while pa is non-null. Listeners are told the address is
	 * valid exactly when pa is non-null.
	 */
	private void validate(Button button) {

		boolean isValid = true;

		if (pa == null) {
			isValid = false;
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
		}

		for (UpdateListener listener : listenerList) {
			if (listener != null) listener.updated(isValid);
		}

	}

	/**
	 * Returns the presentation address expressed by the widget, considering all of the possible fields expressed by the widget.
	 *
	 * @return The canonical presentation address expressed by the widget, or null if non is entered/valid.
	 */
 	public PresentationAddress getPresentationAddress() {
		return this.pa;
	}

	/**
	 * Returns a string representing the presentation address shown in the widget.
	 *
	 * @return The string representation of the presentation address expressed by the widget, or null if no address is entered.
	 */
	@Override
	public String toString() {
		// Returns null, not an empty string, when no address is held.
		return (pa == null ? null : pa.toString());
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
