package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.Selector;
import com.briritix.dsapi.syntax.Selector.SelectorType;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Simple widget for putting together a simple selector.
 * <p>
 * Creation accepts an existing Selector; this can be null and it will still give you the expected widget.
 * <p>
 * To get the <code>Selector</code> expressed by the current state of the widget, see {@link #getSelector() getSelector()}.
 *
 * @see Selector
 */
public class SelectorEditor extends Composite {

	/**
	 * Class to help config of SelectorEditor. Instances are passed to the constructor at creation and do 
	 * not affect any already-created widget.
	 */
	public static class SEOptions {

		private boolean isReadOnly = false;
		private SelectorType type;
		/**
		 * Indexed by SelectorType ordinal, with one slot per enum constant.
		 */
		private boolean[] isTypeAllowed = new boolean[SelectorType.values().length];

		/**
		 * Initialise options and set the following defaults:
		 * <UL>  
		 *		<LI> Type: {@link SelectorType#IA5 IA5} </LI>
		 *		<LI> Allow all types </LI>
		 *		<LI> isReadOnly: false </LI>
		 * </UL>
		 */
		public SEOptions() {
			// Every type starts allowed.
			for (SelectorType st : SelectorType.values()) setAllow(st, true);
			type = SelectorType.IA5;
		}

		/**
		 * Set all of the 'look and feel' options to be read only, including the selector type.
		 *
		 * @param isReadOnly True if editing is not allowed.
		 */
		public void setReadOnly(boolean isReadOnly) {
			this.isReadOnly = isReadOnly;
		}
		/**
		 * Get if all of the 'look and feel' options to be read only.
		 *
		 * @return isReadOnly True if editing is not allowed.
		 */
		public boolean getReadOnly() {
			return isReadOnly;
		}
		/**
		 * Set the initial selector type for the widget and to be used in the case of a null <code>selector</code>
		 * in the constructor. If this selector type is not an {@link #setAllow(SelectorType, boolean) allowed}
		 * type, an error is shown when the widget is created.
		 *
		 * @param type selector type to use, the default is {@link SelectorType#IA5 IA5}.
		 */
		public void setType(SelectorType type) {
			// A null type is ignored and the previous one is kept.
			if (type != null) this.type = type;
		}
		/**
		 * Get the in-use selector type for the widget and to be used in the case of a null <code>selector</code>
		 * in the constructor.
		 *
		 * @return The initial selector type for the widget and the to be used in the case of a null <code>selector</code>
		 * in the constructor.
		 */
		public SelectorType getType() {
			return type;
		}
		/**
		 * Set the whether a given type is allowed. If all types are declared to not be allowed, the default
		 * of IA5 will be allowed; try to avoid doing this!
		 *
		 * @param type the SelectorType to set if it is allowed.
		 * @param allow true if the type is to be allowed, false if not.
		 */
		public void setAllow(SelectorType type, boolean allow) {
			// A null type is ignored.
			if (type != null) isTypeAllowed[type.ordinal()] = allow;
		}
		/**
		 * Get the whether a given type is allowed or not.
		 *
		 * @param type the SelectorType to query.
		 * @return true if the type is allowed, false if not.
		 */
		public boolean getAllow(SelectorType type) {
			// The type must be non-null, since ordinal() is called on it directly.
			return isTypeAllowed[type.ordinal()];
		}
	}

	private Selector selector;
	private String valueStr;
	private SelectorType type;

	private Composite valueComposite;
	private StackLayout stackLayout;

	private Composite ia5Composite;
	private Composite hexComposite;
	private Text ia5Text;
	private Text hexText;
	/**
	 * Whichever of ia5Text or hexText is on top of the stack. Both modify listeners read from this
	 * field, not from their own text.
	 */
	private Text selectedText;

	private VLabel errorImageVLabel;

	/**
	 * Maps a combo index to its SelectorType. Only allowed types have entries, in enum order.
	 */
	private SelectorType[] comboToStack;

	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();

	public SelectorEditor(Composite composite, int SWTopts) {	
		this(composite, SWTopts, null, null);
	}
	public SelectorEditor(Composite composite, int SWTopts, SEOptions options) {	
		this(composite, SWTopts, null, options);
	}
	public SelectorEditor(Composite composite, int SWTopts, Selector initialSelector) {
		this(composite, SWTopts, initialSelector, null);
	}


	public SelectorEditor(Composite composite, int SWTopts, Selector initialSelector, SEOptions options) {
		super(composite, SWTopts);

		this.setLayout(new GridLayout());

		this.selector = initialSelector;

		if (options == null) options = new SEOptions();

		// Applied to both value fields. The combo is disabled separately further down.
		int internalSWTopts = (options.isReadOnly ? SWT.READ_ONLY : SWT.NONE);
	
		Composite topComposite = new Composite(this, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		SWTUtil.setGridLayout(topComposite, 4);

		errorImageVLabel = new VLabel(topComposite, SWT.NONE);
		errorImageVLabel.setImage(Icon.get("common/error_triangle_16.png"));

		// SWT.READ_ONLY here only stops free text in the combo, so a type can come only from the
		// list.
		Combo selectorCombo = new Combo(topComposite, SWT.READ_ONLY);
		selectorCombo.setToolTipText("Select the kind of selector you require");
		selectorCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
	
		// setupCombo may mark IA5 allowed in options, so it must run before the allowed-type check
		// below.
		setupCombo(selectorCombo, options);

		selectorCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The value string is kept, so switching type re-checks the same text under the
				// new type's rules.
				type = comboToStack[selectorCombo.getSelectionIndex()];
				handleType();
				validate();
			}
		});

		valueComposite = new Composite(topComposite, SWT.NONE);
		stackLayout = new StackLayout();
		valueComposite.setLayout(stackLayout);
		valueComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Both value panels are built up front. The StackLayout shows one at a time.
		createSelectorComposite(true, internalSWTopts);
		createSelectorComposite(false, internalSWTopts);

		// Initial type and value
		setInitialSelector(options);

		// The initial type comes from the selector when one is given, so it can be a type the
		// options do not allow. Returning here skips combo selection, handleType and validation,
		// so no value panel is on top.
		if (!options.isTypeAllowed[type.ordinal()]) {												
			MessageDialog.openError(getShell(), "Error", "Selector type " + type + " is not supported");
			return;
		}

		for (int i = 0; i < comboToStack.length; i++) {
			if (comboToStack[i] == type) {
				selectorCombo.select(i);
				break;
			}
		}

		// Must come before validate, which reads selectedText.
		handleType();

		if (options.isReadOnly) {
			selectorCombo.setEnabled(false);
		}

		// No listeners exist yet, so this only sets the error marker, the colours and the
		// selector.
		validate();	
	}

	private void createSelectorComposite(boolean asIA5, int internalSWTopts) {
					
		Composite mainComposite = new Composite(valueComposite, SWT.NONE);
		mainComposite.setLayout(new GridLayout(3, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		VLabel openBracket = new VLabel(mainComposite, SWT.NONE);
		openBracket.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// IA5 values are shown between double quotes, and hex values as '...'H.
		openBracket.setText((asIA5 ? "\"" : "'"));

		Text textField = new Text(mainComposite, SWT.BORDER | internalSWTopts);
		AddressEditor.setupTextField(textField, "", -5);
		textField.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Reads selectedText rather than the field that fired. The setText in handleType
				// on the newly selected field also fires this.
				valueStr = selectedText.getText();
				validate();
			}
		});

		VLabel closeBracket = new VLabel(mainComposite, SWT.NONE);
		closeBracket.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		closeBracket.setText((asIA5 ? "\"" : "'H"));

		if (asIA5) {
			ia5Composite = mainComposite;
			ia5Text = textField;
		} else {
			hexComposite = mainComposite;
			hexText = textField;
		}

	}

	private void handleType() {
		if (type == SelectorType.IA5) {
			stackLayout.topControl = ia5Composite;
			selectedText = ia5Text;
		} else {
			stackLayout.topControl = hexComposite;
			selectedText = hexText;
		}
		// Carries the current value across a type switch. Setting the text fires the modify
		// listener, which re-reads the value and validates.
		selectedText.setText(valueStr);
		// Needed for the new topControl to be displayed.
		valueComposite.layout();
	}

	private void setupCombo(Combo combo, SEOptions eso) {

		int allowedCount = 0;
		for (SelectorType st : SelectorType.values()) {		// Work out how many we're going to allow 
			if (eso.isTypeAllowed[st.ordinal()]) allowedCount++;
		}

		// This changes the caller's SEOptions object, so later editors given the same options also
		// see IA5 allowed.
		if (allowedCount == 0) {								// If the developer set none then allow IA5 by default;
			eso.isTypeAllowed[SelectorType.IA5.ordinal()] = true;		// try to avoid allowing the selector widget to give none!
			allowedCount++;
		}

		comboToStack = new SelectorType[allowedCount];				// Maps combo indices to selector types
		int t = 0;
		// This second pass fills the combo and the map in the same order, so combo index i and
		// comboToStack[i] match.
		for (SelectorType st : SelectorType.values()) {
			if (eso.isTypeAllowed[st.ordinal()]) {
				combo.add(st.toString());
				comboToStack[t++] = st;
			}
		}

	}

	private void setInitialSelector(SEOptions eso) {
		if (selector == null) {
			// Never null, since setType ignores null and the default is IA5.
			type = eso.type;
			valueStr = "";
		} else {
			type = selector.getType();
			valueStr = selector.getValue();
		}
	}

	private void validate() {

		boolean isValid = true;

		// Reset the marker, the colours and the tooltip before parsing, so only the current
		// failure is shown.
		errorImageVLabel.setVisible(false);
		SWTUtil.showErrorColors(selectedText, false, false);
		selectedText.setToolTipText("Selector value");

		try {
			selector = new Selector(type, valueStr);
	 	} catch (BadValueException e) {
	 		// An empty value leaves selector null yet still reports valid, so a valid status does
	 		// not mean getSelector() is non-null.
	 		selector = null;
	 		if (valueStr.length() != 0) {						// An empty value is not reported as an error
				isValid = false;
				errorImageVLabel.setVisible(true);
				errorImageVLabel.setToolTipText(e.getLocalizedMessage());
				selectedText.setToolTipText(e.getLocalizedMessage());
				SWTUtil.showErrorColors(selectedText, true, false);
			}
	 	}

		for (UpdateListener listener : listenerList) {
			if (listener != null) listener.updated(isValid);
		}

	}

	/**
	 * Returns the <code>selector</code> expressed by the widget.
	 *
	 * @return The selector explressed by the widget, or null if none is specified/valid.
	 */
	public Selector getSelector() {
		return selector;
	}

	/**
	 * Returns a string representing the <code>selector</code> expressed by the widget.
	 *
	 * @return The string representation of the <code>selector</code>.
	 */
	@Override
	public String toString() {
		if (selector == null) return "";
		return selector.toString();
	}

	/**
	 * Adds a notification to be called when the <code>selector</code> expressed by the widget is updated.
	 * The listener is called with a single <code>boolean</code>, signifying the a valid <code>selector</code> is 
	 * expressed by the widget, or not.
	 * <p>
	 * <b>NOTE</b>: This will be called EVERY TIME the <code>selector</code> is entered; even if it is the same text
	 * as before; the <code>selector</code> will be re-created.
	 * <p>
	 * To remove the notification, see {@link #removeUpdateListener(UpdateListener) removeUpdateListener}.
	 *
	 * @param listener listener to add, which takes params as given.
	 */
	public void addUpdateListener(UpdateListener listener) {
		listenerList.add(listener);
	}

	/**
	 * Removes the listener to changes to the <code>selector</code> expressed by the widget.
	 *
	 * @param listener listener to remove.
	 */
	public void removeUpdateListener(UpdateListener listener) {
		listenerList.remove(listener);
	}
						
}
