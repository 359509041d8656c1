package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.NetworkAddress.Format;
import com.briritix.dsapi.syntax.NetworkAddress.Type;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.SWTUtil;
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
 * This widget allows editing of a <code>NetworkAddress</code> object.
 * The available types are labelled, and an appropriate network address editor is built.
 */
public class NAEditor extends Composite {
	private NAEOptions naeOptions;

	private NetworkAddress na;
	private String errorStr;
	
	private Composite detailsComposite;

	private Composite otherComposite;
	private StackLayout stackLayout;
	private AddressEditor ae;
	private Text otherText;

	/** The currently selected NetworkAddress type */
	private NetworkAddress.Type type;
	/** The host part of the NetworkAddress (for if the type changes) */
	private String hostStr;
	/** An array of port numbers for the different NetworkAddress types */
	private int port[];
	/** The "other" part of the NetworkAddress (for if the type changes) */
	private String otherStr;
	
	/**
	 * Index i of the type combo shows comboToStack[i]. Its length equals the number of allowed
	 * types.
	 */
	private NetworkAddress.Type[] comboToStack; // Maps combo index to address type
	
	/**
	 * This class provides options for <code>NAEditor</code>
	 *
	 */
	public static class NAEOptions {
		private boolean isReadOnly = false;
		private boolean displayType = true;
		private boolean displayPort = true;
		private Type type;
		private String hostStr = "";
		private String otherStr = "";
		private int port[];
		private String[] typeLabel;
		private boolean[] isTypeAllowed;

		/**
		 * Constructor - initialises every type that is supported by
		 * {@link NetworkAddress.Type}.
		 * Port numbers are set to the defaults 
		 * ({@link NetworkAddress.Type#getDefaultPort}).
		 * All of these types are enabled by default, 
		 * except {@link NetworkAddress.Type#IDM}.
		 */
		public NAEOptions() {
			port = new int[Type.values().length];
			typeLabel = new String[Type.values().length];
			isTypeAllowed = new boolean[Type.values().length];
			for (Type t : Type.values()) {
				setAllow(t, true);
				this.setPort(t, t.getDefaultPort());
				this.setTypeLabel(t, t.toString());
			}
			// The IDM item is not offered.
			setAllow(Type.IDM, false);
			type = Type.ITOT;
		}

		/**
		 * Sets the <code>isReadOnly</code> flag.
		 * If set, this widget does not allow the user to edit its content.
		 * @param isReadOnly New value of the flag
		 */
		public void setReadOnly(boolean isReadOnly) {
			this.isReadOnly = isReadOnly;
		}


		/**
		 * Gets the <code>isReadOnly</code> flag.
		 * @return The current value of the boolean flag.
		 */
		public boolean getReadOnly() {
			return isReadOnly;
		}


		/**
		 * Sets the <code>displayType</code> flag.
		 * @param displayType New value of the flag
		 */
		public void setDisplayType(boolean displayType) {
			this.displayType = displayType;
		}

		/**
		 * Gets the <code>displayType</code> flag.
		 * @return The current value of the boolean flag.
		 */
		public boolean getDisplayType() {
			return displayType;
		}

		/**
		 * Sets the <code>displayPort</code> flag.
		 * @param displayPort New value of the flag
		 */
		public void setDisplayPort(boolean displayPort) {
			this.displayPort = displayPort;
		}

		/**
		 * Gets the <code>displayPort</code> flag.
		 * @return The current value of the boolean flag.
		 */
		public boolean getDisplayPort() {
			return displayPort;
		}
		
		/**
		 * Sets the type of address (e.g. {@link NetworkAddress.Type#ITOT ITOT})
		 * Note that this value is not used, if the address given to
		 * {@link NAEditor} is of a different type.
		 * @param type - A valid type.
		 */
		public void setType(Type type) {
			// A null type is ignored and the previous type is kept.
			if (type != null) this.type = type;
		}

		/**
		 * @return type The type of address.
		 */
		public Type getType() {
			return type;
		}

		/**
		 * Sets the address host string.
		 * @param hostStr - The host string
		 */
		public void setHost(String hostStr) {
			// A null string is ignored and the previous host is kept.
			if (hostStr != null) this.hostStr = hostStr;
		}

		/**
		 * Returns the host string used for building a network address.
		 * @return hostStr The host string
		 */
		public String getHost() {
			return hostStr;
		}
		
		/**
		 * Sets the address string, used when building an "Other" address.
		 * @param otherStr - The address string
		 */
		public void setOther(String otherStr) {
			if (otherStr != null) this.otherStr = otherStr;
		}

		/**
		 * Returns the address string, used when building an "Other" address.
		 * @return otherStr The address string
		 */
		public String getOther() {
			return otherStr;
		}

		/**
		 * Sets a port number for a NetworkAddress type.
		 * @param t The NetworkAddress type.
		 * @param port A port number.
		 * This is saved for later, and may be displayed in the GUI at a later stage.
		 * As such, it has no inherent validation.
		 */
		public void setPort(Type t, int port) {
			// t.ordinal() indexes arrays sized to Type.values(), so t must not be null here.
			this.port[t.ordinal()] = port;
		}

		/**
		 * Returns the port number for a NetworkAddress type, which may be set to the 
		 * default port or user displayed in the GUI at a later stage.
		 * @param t The different types of NetworkAddress supported
		 * by the {@link NetworkAddress.Type}
		 * @return The port number set for the given type.
		 */
		public int getPort(Type t) {
			return port[t.ordinal()];
		}

		/**
		 * Sets the label to be used in the GUI for a NetworkAddress type.
		 * @param t The NetworkAddress type
		 * @param label The label string
		 */
		public void setTypeLabel (Type t, String label) {
			this.typeLabel[t.ordinal()] = label;
		}

		/**
		 * Returns the label for a NetworkAddress type.
		 * @param  t The NetworkAddress type
		 * @return The label set for the given type
		 */
		public String getTypeLabel (Type t) {
			return typeLabel[t.ordinal()];
		}

		/**
		 * Permit or disallow an NetworkAddress type to be selected.
		 * By default, all types are permitted,
		 * except for {@link NetworkAddress.Type#IDM}, which cannot be changed.
		 * @param t The type that is to be enabled or disabled.
		 * @param isAllowed Set to true if the type is to be enabled.
		 */
		public void setAllow(Type t, boolean isAllowed) {
			// IDM can never be changed through this method, and null is ignored.
			if (t!=null && t!=Type.IDM) {
				this.isTypeAllowed[t.ordinal()] = isAllowed;
			}
		}

		/**
		 * Check whether a NetworkAddress type is permitted.
		 * @param t The NetworkAddress type
		 * @return True if the type is permitted.
		 */
		public boolean getAllow(Type t) {
			return isTypeAllowed[t.ordinal()];
		}
	}

	/**
	 * A list of the <code>UpdateListener</code> objects that want to be notified of the change of output.
	 */
	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();

	/**
	 * Constructor. 
	 * The default combo view offers all types,
	 * except {@link NetworkAddress.Type#IDM}.
	 * Default for new objects will be {@link Type#ITOT ITOT})
	 * @param parent The parent composite.
	 * @param style The style of the composite.
	 */
	public NAEditor(final Composite parent, final int style) {
		this(parent, style, null, null);
	}

	/**
	 * Constructor. 
	 * The default combo view offers all types,
	 * except {@link NetworkAddress.Type#IDM}.
	 * Default for new objects will be {@link Type#ITOT ITOT})
	 * @param parent The parent composite.
	 * @param style The style of the composite.
	 * @param na The {@link NetworkAddress} to display.
	 * If na's type is not allowed,
	 * the type for new objects will be other.
	 * If <code>na</code> is <code>null</code>,
	 * a new NA will be built using the naeOptions.
	 */
	public NAEditor(final Composite parent, final int style, final NetworkAddress na) {
		this(parent, style, na, null);
	}

	/**
	 * Constructor. 
	 * @param parent The parent composite.
	 * @param style The style of the composite.
	 * @param naeOptions The options set by the calling program.
	 */
	public NAEditor(final Composite parent, final int style, final NAEOptions naeOptions) {
		this(parent, style, null, naeOptions);
	}

	/**
	 * Constructor. 
	 * @param parent The parent composite.
	 * @param style The style of the composite.
	 * @param na The initial NetworkAddress value of this widget.
	 * If given, the options' type, host and other address
	 * are overridden by <code>na</code>.
	 * @param naeOptions The options set by the calling program.
	 * Note that the <b>default combo view</b> offers all types,
	 * except {@link NetworkAddress.Type#IDM}.
	 */
	public NAEditor(final Composite parent, final int style, final NetworkAddress na, final NAEOptions naeOptions) {
		super(parent, style);
		setLayout(new GridLayout());
		this.na = na;
		this.naeOptions = naeOptions;
		if (this.naeOptions == null) {
			this.naeOptions = new NAEOptions();
		}
		// This editor shares the options' port array, so port edits here also appear in
		// naeOptions.getPort().
		this.port = this.naeOptions.port;
		
		// Style for the address text field when read-only
		int readOnlyStyle = SWT.NONE;
		if (this.naeOptions.isReadOnly) {
			readOnlyStyle = SWT.READ_ONLY;
		}

		// On failure an error dialog is shown, and the constructor returns before any child widget
		// is created.
		try {
			setInitialNetworkAddress();
		} catch (BadValueException e) {
			MessageDialog.openError(getShell(), "Error", "Network address type "+type+" is not supported");
			return;
		}

		Composite topComposite = new Composite(this, SWT.NONE);
		topComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		SWTUtil.setGridLayout(topComposite, 3);

		if (this.naeOptions.displayType) {
			VLabel typeLabel = new VLabel(topComposite, SWT.NONE);
			typeLabel.setText("Type:");
			typeLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
			
			final Combo typeCombo = new Combo(topComposite, SWT.READ_ONLY);
			typeCombo.setToolTipText("Select the kind of network address you require.");
			typeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false,false));
			setupCombo(typeCombo);
			// Selects the item whose mapped type is the current type. No item is selected if that
			// type is not in the combo.
			for (int i = 0; i < comboToStack.length; ++i) {
				if (comboToStack[i] == type) {
					typeCombo.select(i);
				}
			}
			
			typeCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent se) {
					// Choose new combo item, switch address type
					type = comboToStack[typeCombo.getSelectionIndex()];
					handleType();
				}
			});
			if (this.naeOptions.isReadOnly) {
				typeCombo.setEnabled(false);
			}
		}
		
		detailsComposite = new Composite(topComposite, SWT.NONE);
		stackLayout = new StackLayout();
		detailsComposite.setLayout(stackLayout);
		detailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		AddressEditor.AEOptions options = new AddressEditor.AEOptions();
		options.setDisplayPort(this.naeOptions.displayPort);
		options.setReadOnly(this.naeOptions.isReadOnly);
		options.setHost(hostStr);
		options.setPort(port[type.ordinal()]);
		ae = new AddressEditor(detailsComposite, SWT.NONE, options);
		ae.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		// Host and port are copied only from valid input, so the last valid values survive a bad
		// edit.
		ae.addUpdateListener(new UpdateListener() {
			public void updated(final boolean isStateValid) {
				if (isStateValid) {
					hostStr = ae.getHost();
					port[type.ordinal()] = ae.getPort();
				}
				validate(isStateValid);
			}});
		
		otherComposite = new Composite(detailsComposite, SWT.NONE);
		otherComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		SWTUtil.setGridLayout(otherComposite, 2);
		(new VLabel(otherComposite, SWT.NONE)).setText("Address:");
		otherText = new Text(otherComposite, SWT.BORDER | readOnlyStyle);
		AddressEditor.setupTextField(otherText, otherStr, -5);
		otherText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		otherText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e) {
				otherStr = otherText.getText();
				validate(true);
			}
		});
		
		// Called last because it needs ae, otherComposite and detailsComposite to exist.
		handleType();
	}

	/**
	 * Set initial value based on data and preferences.
	 * @throws BadValueException If no supported network address type is available.
	 */
	private void setInitialNetworkAddress() throws BadValueException {
		// Work out the types that are to be offered, and create mapping for combo box
		int count = 0;
		for (Type t : NetworkAddress.Type.values()) {
			if (naeOptions.isTypeAllowed[t.ordinal()]) {
				count++;
			}
		}
		// If no type is allowed, OTHER is switched on directly in the options array so the combo
		// has at least one item.
		if (count == 0) { // Force use of OTHER
			naeOptions.isTypeAllowed[Type.OTHER.ordinal()] = true;
			count = 1;
		}
		comboToStack = new Type[count];

		// Set default values
		hostStr = naeOptions.hostStr;
		otherStr = naeOptions.otherStr;
		type = naeOptions.type;
		if (!naeOptions.isTypeAllowed[type.ordinal()]) {
			// Fall back to OTHER, or if that is not allowed, to the first allowed type
			type = Type.OTHER;
			// This loop keeps the first allowed type in values() order, because once type holds an
			// allowed type the condition stays false.
			for (Type t : NetworkAddress.Type.values()) {
				if (!naeOptions.isTypeAllowed[type.ordinal()] && naeOptions.isTypeAllowed[t.ordinal()]) {
					type = t;
				}
			}
			if (!naeOptions.isTypeAllowed[type.ordinal()]) {
				throw new BadValueException("");
			}
		}
		
		// Process provided address
		if (na == null) {
			return;
		}
		
		type = na.getType();
		// When OTHER is allowed, an address of a disallowed type becomes an OTHER address holding
		// its string form.
		if (!naeOptions.isTypeAllowed[type.ordinal()] && naeOptions.isTypeAllowed[Type.OTHER.ordinal()]) {
			otherStr = na.toString();
			na = new NetworkAddress(Type.OTHER, otherStr);
			type = Type.OTHER;
			return;
		}
		
		// A port of -1 means none. OTHER-format addresses and addresses without a port get the
		// type's standard port.
		int localPort = -1;
		if (na.getFormat() == Format.OTHER) {
			otherStr = na.getOtherStr();
		} else {
			hostStr = na.getHost();
			localPort = na.getPort();
		}
		if (localPort == -1) {
			localPort = type.getStandardPort();
		}
		// This is written into the shared port array, so it also reaches naeOptions.
		port[type.ordinal()] = localPort;
		return;
	}
	

	/**
	 * Initialise the type combo box with the labels of the allowed types,
	 * and fill the combo index to type mapping.
	 * @param combo The combo box to set up.
	 */
	private void setupCombo(Combo combo) {
		// Set up the type combo box
		int comboIndex = 0;
		// Uses the same order and filter as the count in setInitialNetworkAddress, so comboToStack
		// is filled exactly.
		for (Type t : NetworkAddress.Type.values()) {
			if (naeOptions.isTypeAllowed[t.ordinal()]) {
				combo.add(naeOptions.typeLabel[t.ordinal()]);
				comboToStack[comboIndex] = t;
				comboIndex++;
			}
		}
	}	

	/**
	 * Brings the panel for the current type to the front:
	 * the "other" address panel for {@link Type#OTHER},
	 * otherwise the host and port address editor.
	 */
	private void handleType() {
		// hostStr, otherStr and port[] are kept across type switches. Returning to a type shows
		// its earlier port, while the host is shared by all host types.
		if (type == Type.OTHER) {
			stackLayout.topControl = otherComposite;
			validate(true);
		}
		else {
			stackLayout.topControl = ae;
			ae.setPort(port[type.ordinal()]);
			ae.setPortToolTip("The TCP port the server is listening on.\n" +
					"The default is " + type.getStandardPort() +".");
		}
		detailsComposite.layout();
	}

	/**
	 * Validates the data displayed in the GUI,
	 * setting <code>na</code> and <code>errorStr</code>,
	 * and notifies the listeners.
	 * @param valid Whether the data in the view is valid.
	 */
	private void validate(boolean valid) {
		// na and errorStr are cleared first, so each call leaves either a new address or an error.
		SWTUtil.showErrorColors(otherText, false, false);
		otherText.setToolTipText("Network address");
		errorStr = null;
		na = null;

		if (valid) {
			switch (type) {
			case ITOT: case ITOTS: case LDAP: case LDAPS:
				try {
					na = NetworkAddress.createNetworkAddress(type,
							hostStr, port[type.ordinal()]);
				} catch (BadValueException e) {
					valid = updateError(e.getLocalizedMessage());
				}
				break;
			case OTHER:
				try {
					PresentationAddress pa = new PresentationAddress(otherStr);
					// An OTHER address is accepted only as a single bare network address: no
					// presentation, session or transport selector, and no leading '/'.
					if (pa.getPresentationSelector() == null &&
							pa.getSessionSelector() == null &&
							pa.getTransportSelector() == null &&
							pa.getNetworkAddresses().size() == 1 &&
							!otherStr.startsWith("/")) {
						na = new NetworkAddress(type, otherStr);
					}
					else {
						valid = updateError("Invalid network address");
						SWTUtil.showErrorColors(otherText, true, false);
						otherText.setToolTipText("Invalid network address");
					}
				}
				catch (BadValueException e) {
					valid = updateError("Invalid network address");
					SWTUtil.showErrorColors(otherText, true, false);
					otherText.setToolTipText("Invalid network address");
				}
				catch (BadSyntaxException e) {
					valid = updateError(e.getLocalizedMessage());
					SWTUtil.showErrorColors(otherText, true, false);
					otherText.setToolTipText(e.getLocalizedMessage());
				}
				break;
			default:
				break;
			}
		}
		else { // Address editor reported invalid input
			// In this case the error text comes from the address editor.
			valid = updateError(ae.getErrorStr());
		}
		
		// Null entries are skipped, and every listener receives the same result.
		for (UpdateListener listener : listenerList) {
			if (listener != null) {
				listener.updated(valid);
			}
		}
	}

	/**
	 * Updates the error string value, invalidates everything else.
	 * @param errorStr The new error string.
	 * @return Always <code>false</code>.
	 */
	private boolean updateError(String errorStr) {
		// Returns false so that callers can write valid = updateError(...) in one step.
		na = null;
		this.errorStr = errorStr;
		return false;
	}
	
	/**
	 * Returns the {@link NetworkAddress} object, or <code>null</code> if invalid.
	 * @return The network address.
	 */
	public NetworkAddress getNetworkAddress() {
		return na;
	}

	/**
	 * Returns the error string, or <code>null</code> if valid.
	 * @return The error string
	 */
	public String getErrorStr() {
		return errorStr;
	}
	
	/**
	 * Returns a string representation of the network address.
	 * @return The string representation, or <code>null</code> if invalid.
	 */
	public String toString() {
		if (na == null) {
			return null;
		}
		else {
			return na.toString();
		}
	}

	/* -----------------------------------------------------------------
	 * Listeners' maintenance methods
	 */

	/**
	 * Adds listener for output changes.
	 * @param l The object to add
	 */
	public void addUpdateListener(UpdateListener l) {
		listenerList.add(l);
	}

	/**
	 * Removes listener for output changes.
	 * @param l The object to remove.
	 */
	public void removeUpdateListener(UpdateListener l) {
		listenerList.remove(l);
	}
}
