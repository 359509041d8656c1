package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapi.syntax.URIData;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The GUI widget for curating a bind profile address.
 */

public class BPAEditor extends Composite {
    
    /**
     * Options read by BPAEditor when it is built. The editor copies the port array but may write
     * into isTypeAllowed and the PAE options of this same object.
     */
    public static class BPAEOptions {
        
        private boolean    isReadOnly = false;
        private BindProfileAddress.AddressType type;
        private String hostStr = "";
        /**
         * Indexed by AddressType ordinal. Types never passed to setAllow stay false.
         */
        private boolean [] isTypeAllowed = new boolean[BindProfileAddress.AddressType.values().length];
        
        private int [] port;
        
        private PAEditor.PAEOptions paeOptions;
        
        /**
         * A public constructor which creates new BPAE Options. The initial settings are:
         * OTHER, XMPP and MCONSOLE disabled, DAP selected. Read Only is set to false.
         * The default ports are set for the DAP, LDAP and LDAPS address types.
         * null PAEditor options.
         */
        public BPAEOptions() {
            // setAllow ignores OTHER, so OTHER keeps the array default of false and can never be
            // allowed.
            for (BindProfileAddress.AddressType type : BindProfileAddress.AddressType.values())
                    setAllow(type, true);
            setAllow(BindProfileAddress.AddressType.OTHER, false);
            setAllow(BindProfileAddress.AddressType.XMPP, false);
            setAllow(BindProfileAddress.AddressType.MCONSOLE, false);
            this.type = BindProfileAddress.AddressType.DAP;
            
            // Indexed by ordinal. Types other than DAP, LDAP and LDAPS start at 0.
            port = new int[BindProfileAddress.AddressType.values().length];
            setDapPort(BindProfileAddress.AddressType.DAP.getDefaultPort());
            setLdapPort(BindProfileAddress.AddressType.LDAP.getDefaultPort());
            setLdapsPort(BindProfileAddress.AddressType.LDAPS.getDefaultPort());
            
            paeOptions = null;
        }
        
        /**
         * Sets the Read Only flag.
         * @param isReadOnly if true then this means the BPAEditor will not change the initial BindProfileAddress.
         */
        public void setReadOnly(boolean isReadOnly){
            this.isReadOnly = isReadOnly;
        }
        
        /**
         * Returns the current Read Only value.
         * @return current value for Read Only
         */
        public boolean getReadOnly(){
            return isReadOnly;
        }
        
        /**
         * Sets the address type.
         * @param type must be non-null and must not be OTHER.
         */
        public void setType(BindProfileAddress.AddressType type) {
            // A null or OTHER type is ignored and the previous type is kept.
            if (type != null && type != BindProfileAddress.AddressType.OTHER)
                    this.type = type;
        }
        
        /**
         * Returns the address type.
         * @return current value.
         */
        public BindProfileAddress.AddressType getType(){
            return type;
        }
        
        /**
         * sets the host. A null value is ignored.
         */
        public void setHost(String host) {
            if (host != null)
                    this.hostStr = host;
        }
        /**
         * returns the host name or address.
         */
        public String getHost() {
            return hostStr;
        }
        
        /**
         * Sets whether this Address Type is allowed to be selected.
         * @param type must not be null or OTHER
         * @param isAllowed if true the type can be selected, otherwise not.
         */
        public void setAllow(BindProfileAddress.AddressType type, boolean isAllowed) {
            // A null or OTHER type is ignored, so OTHER always stays disallowed.
            if (type != null && type != BindProfileAddress.AddressType.OTHER)
                    this.isTypeAllowed[type.ordinal()] = isAllowed;
        }
        
        /**
         * returns whether this AddressType is allowed.
         * @param type must not be null or OTHER
         */
        public boolean getAllow(BindProfileAddress.AddressType type) {
            // Unlike setAllow, a null type throws NullPointerException here.
            return isTypeAllowed[type.ordinal()];
        }
        
        /**
         * Sets the current default port for the DAP address type
         */
        public void setDapPort(int port) {
            this.port[BindProfileAddress.AddressType.DAP.ordinal()] = port;
        }
        
        /**
         * Returns the current default port for the DAP address type
         * @return current value for the DAP Port
         */
        public int getDapPort() {
            return this.port[BindProfileAddress.AddressType.DAP.ordinal()];
        }
        
        /**
         * Sets the current default port for the LDAP address type
         */
        public void setLdapPort(int port) {
            this.port[BindProfileAddress.AddressType.LDAP.ordinal()] = port;
        }
        
        /**
         * Returns the current default port for the LDAP address type
         * @return current value for the LDAP Port
         */
        public int getLdapPort() {
            return this.port[BindProfileAddress.AddressType.LDAP.ordinal()];
        }
        /**
         * Sets the current default port for the LDAPS address type
         */
        public void setLdapsPort(int port) {
            this.port[BindProfileAddress.AddressType.LDAPS.ordinal()] = port;
        }
        
        /**
         * Returns the current default port for the LDAPS address type
         * @return current value for the LDAPS Port
         */
        public int getLdapsPort() {
            return this.port[BindProfileAddress.AddressType.LDAPS.ordinal()];
        }
        /**
         * Sets the PAEditor options which is used when the Bind Address is type Advanced.
         * @param paeOptions if null then PAE Editor will use its default options.
         * If the BPAEditor is read-only (see setReadOnly), these PAE options are made read-only too.
         */
        public void setPAEOptions(PAEditor.PAEOptions paeOptions) {
            this.paeOptions = paeOptions;
        }
        
        /**
         * Returns the current PAE Options
         * @return paeOptions, may be null for default options.
         */
        public PAEditor.PAEOptions getPAEOptions() {
            return paeOptions;
        }
        
    }
    
    private BPAEOptions bpaeOptions;
    
    /**
     * Per-type ports, indexed by ordinal. Switching types keeps the port last entered for each
     * type.
     */
    private int[]                    port;
    /**
     * One host shared by all non-ADVANCED types; it is not reset when the type changes.
     */
    private String                   hostStr;
    
    private Composite                addressComposite;
    private AddressEditor            ae;
    private Label                    emptyLabel;
    private StackLayout              stackLayout;
    
    /**
     * The last address built by validate. It is null after the address editor reports invalid
     * input.
     */
    private BindProfileAddress       bpa;
    private PresentationAddress      pa;
    private BindProfileAddress.AddressType                      type;
    
    /**
     * Maps a combo index to its address type. Its length equals the number of combo items.
     */
    private BindProfileAddress.AddressType[]             comboToStack;
    private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();
    private Composite paComposite;
    
    /**
     * Creates a new BPAEditor without any initial values or user options
     * @param parent
     * @param style
     */
    public BPAEditor(Composite parent, int style) {
        this(parent, style, null, null);
    }
    
    /**
     * Creates a new BPAEditor with an initial BindProfileAddress to edit, but no user options.
     * @param parent
     * @param style
     * @param bpa initial BindProfileAddress to edit, may be null
     */
    public BPAEditor(Composite parent, int style, BindProfileAddress bpa) {
        this(parent, style, bpa, null);
    }
    
    /**
     * Creates a new BPAEditor with no initial BindProfileAddress to edit, but user options.
     * @param parent
     * @param style
     * @param options User Options, may be null.
     */
    public BPAEditor(Composite parent, int style, BPAEOptions options) {
        this(parent, style, null, options);
    }
    
    /**
     * Creates a new BPAEditor with an initial BindProfileAddress and user options.
     * @param parent
     * @param style
     * @param bpa initial BindProfileAddress to edit, may be null
     * @param options User Options, may be null.
     */
    public BPAEditor(Composite parent, int style, BindProfileAddress bpa, BPAEOptions options) {
        
        super(parent, style);
        
        // Three columns: label, type combo and address area. The presentation address area spans
        // all three.
        SWTUtil.setGridLayout(this, 3);
        
        this.bpa = bpa;
        this.bpaeOptions = options;
        
        if (bpaeOptions == null)
                bpaeOptions = new BPAEOptions();
        
        
        // A copy, so ports entered here or taken from the initial address never write back into
        // the options.
        this.port = bpaeOptions.port.clone();
        
        // Must run before the combo and editors are built, because it sets type, hostStr, pa and
        // the port for the initial type.
        try {
            setInitialBindProfileAddress();
        }
        catch (BadValueException bve) {
            // Construction goes on after this error. The type is then replaced below unless the
            // editor is read-only.
            MessageDialog.openError(getShell(), "Error", "Bind Profile address type "+type+" is not supported");
        }
        
        final VLabel addressLabel = new VLabel(this, SWT.NONE);
        addressLabel.setText("Address : ");
        
        final Combo typeCombo = new Combo(this, SWT.READ_ONLY);
        
        typeCombo.setToolTipText("Select the kind of bind profile address you require.");
        final GridData gdCombo = new GridData(SWT.FILL, GridData.CENTER, false, false);
        typeCombo.setLayoutData(gdCombo);
        
        setupCombo(typeCombo);
        typeCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                type = comboToStack[typeCombo.getSelectionIndex()];
                handleType();
                validate(true);
            }
        });
        
        // If the type is not in the combo, nothing is selected and the index stays -1.
        for (int i = 0; i < comboToStack.length; i++)
                if (comboToStack[i] == type)
                        typeCombo.select(i);
        
        // A type that is not allowed is not kept, unless the initial address is to be left as it is
        if (typeCombo.getSelectionIndex() == -1 && !bpaeOptions.isReadOnly) {
            // setupCombo guarantees at least one entry, so index 0 exists.
            type = comboToStack[0];
            typeCombo.select(0);
        }
        
        if (bpaeOptions.isReadOnly)
                typeCombo.setEnabled(false);
        
        
        addressComposite = new Composite(this, SWT.NONE);
        stackLayout = new StackLayout();
        addressComposite.setLayout(stackLayout);
        addressComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        // Set up host and port address editor.
        final AddressEditor.AEOptions aeOptions = new AddressEditor.AEOptions();
        aeOptions.setReadOnly(bpaeOptions.isReadOnly);
        aeOptions.setHost(hostStr);
        // Uses the type after the fix-up above, so the port matches the selected entry.
        aeOptions.setPort(port[type.ordinal()]);
        aeOptions.setErrorOnEmptyPort(true);
        
        ae = new AddressEditor(addressComposite, SWT.NONE, aeOptions);
        ae.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Only valid edits are copied into hostStr and port, so an invalid edit keeps the last
        // good values while validate(false) clears bpa.
        ae.addUpdateListener(new UpdateListener() {
            public void updated(final boolean valid) {
                if (valid) {
                    hostStr = ae.getHost();
                    // Stored under the type selected at the time of the edit.
                    port[type.ordinal()] = ae.getPort();
                }
                validate(valid);
            }
        });
        
        // Shown in the stack for ADVANCED, which leaves the address row blank.
        emptyLabel = new VLabel(addressComposite, SWT.NONE);
        
        // Set up presentation address editor.
        paComposite = new Composite(this, SWT.NONE);
        SWTUtil.setGridLayout(paComposite, 1);
        final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
        gd.heightHint = SWTUtil.convertHeightInCharsToPixels(paComposite, 15);
        paComposite.setLayoutData(gd);
        
        final Label commentsLabel = new VLabel(paComposite, SWT.WRAP);
        commentsLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        commentsLabel.setText("The addresses below will be used to make a DAP connection to the DSA:");
        commentsLabel.setToolTipText("A connection will be attempted on each of the addresses, failing only if all of them are unavailable.");
        
        
        // Without supplied options, each editor gets its own fresh PAE options.
        final PAEditor.PAEOptions paeOptions = bpaeOptions.paeOptions != null ? bpaeOptions.paeOptions : new PAEditor.PAEOptions();
        // This changes the caller's PAEOptions object, not a copy.
        if (bpaeOptions.isReadOnly)
                paeOptions.setReadOnly(true);
        final PAEditor paEditor = new PAEditor(paComposite, SWT.BORDER, pa, paeOptions);
        paEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The editor's valid flag is ignored. Validity comes from building a BindProfileAddress
        // from pa in validate. While a non-ADVANCED type is shown, the address is built from host
        // and port instead.
        paEditor.addUpdateListener(new UpdateListener() {
            public void updated(final boolean valid) {
                pa = paEditor.getPresentationAddress();
                validate(true);
            }
        });
        
        // Needs stackLayout, ae and paComposite, so it must come after all of them are created.
        handleType();
        
        // Computes the initial bpa. No listener can be registered yet, so callers read
        // getBindProfileAddress after construction.
        validate(true);
        
    } // End of main Constructor
    
    
    /**
     * Starts from the options, then lets the initial address override type, host, port or pa.
     * Throws with an empty message if the resulting type is not allowed, but leaves the fields
     * set.
     */
    private void setInitialBindProfileAddress() throws BadValueException {
        
        type = bpaeOptions.type;
        hostStr = bpaeOptions.hostStr;
        pa = null;
        
        if (bpa != null){
            int initialPort = -1;
            type = bpa.getAddressType();
            
            if (type != BindProfileAddress.AddressType.ADVANCED) {
                hostStr = bpa.getHost();
                initialPort = bpa.getPort();
            } else {
                pa = bpa.getPresentationAddress();
            }
            
            // -1 means the address gave no port, including every ADVANCED address, so the type's
            // standard port is used.
            if (initialPort == -1)
                    initialPort = type.getStandardPort();
            
            port[type.ordinal()] = initialPort;
            
        }
        
        if (!bpaeOptions.isTypeAllowed[type.ordinal()])
                throw new BadValueException("");
            
        
    }
    
    // Adds the enabled elements of the stack to the combo and fills comboToStack.
    private void setupCombo(Combo combo) {
        
        // Combo order follows the enum declaration order of AddressType.
        int count = 0;
        
        for (BindProfileAddress.AddressType type : BindProfileAddress.AddressType.values())
                if (bpaeOptions.isTypeAllowed[type.ordinal()])
                        count++;
        
        // With no allowed types, ADVANCED is forced on. This is written into the shared options
        // object.
        if (count == 0) {
            bpaeOptions.isTypeAllowed[BindProfileAddress.AddressType.ADVANCED.ordinal()] = true;
            count = 1;
        }
        
        comboToStack = new BindProfileAddress.AddressType[count];
        int s = 0;
        
        for (BindProfileAddress.AddressType type : BindProfileAddress.AddressType.values()) {
            if (bpaeOptions.isTypeAllowed[type.ordinal()]) {
                combo.add(type.toString());
                comboToStack[s++] = type;
            }
        }
    }
    
    private void handleType() {
        
        paComposite.setVisible(type == BindProfileAddress.AddressType.ADVANCED);
        ((GridData)paComposite.getLayoutData()).exclude = type != BindProfileAddress.AddressType.ADVANCED;
        paComposite.getParent().layout(true);
        
        if (type == BindProfileAddress.AddressType.ADVANCED) {
            stackLayout.topControl = emptyLabel;
        }
        else {
            stackLayout.topControl = ae;
            // Restores the port remembered for this type. The host is left as is.
            ae.setPort(port[type.ordinal()]);
            ae.setPortToolTip("The TCP port the server is listening on.\nThe default is " + type.getStandardPort() + ".");
            
        }
        
        addressComposite.layout();
        
        SWTUtil.forceScrollerRelayout(getParent());
        
    }
    
    /**
     * Validates current setting for the bind profile editor.     */
    private void validate(boolean valid) {
        
        // Always informs listeners. bpa is replaced only when a new address builds; a build
        // failure reports false but keeps the previous bpa.
        if (!valid) {
            bpa = null;
            informListeners(false);
        } else {
            switch (type){
                case ADVANCED:
                    try {
                        this.bpa = new BindProfileAddress(pa);
                        informListeners(true);
                    }
                    catch (final BadValueException bve) {
                        informListeners(false);
                    }
                    return;
                // DAP is built as an ITOT network address inside a presentation address, not as a
                // URI.
                case DAP:
                    try {
                        this.bpa = new BindProfileAddress(new PresentationAddress(NetworkAddress.createNetworkAddress(NetworkAddress.Type.ITOT, hostStr, port[type.ordinal()])));
                        informListeners(true);
                    }
                    catch (final BadValueException bve) {
                        informListeners(false);
                    }
                    catch (final BadSyntaxException bse) {
                        informListeners(false);
                    }
                    return;
                // Every other type becomes a URI using the type's own scheme.
                default:
                    try {
                        this.bpa = new BindProfileAddress(new URIData(hostStr, port[type.ordinal()], type.getScheme()));
                        informListeners(true);
                    }
                    catch (final BadValueException bve) {
                        informListeners(false);
                    }
                    return;
            }
        }
    }
    
    /**
     * Null entries are skipped. The list is iterated directly, so a listener must not add or
     * remove listeners during the callback.
     */
    private void informListeners(boolean valid){
        for (UpdateListener u : listenerList){
            if (u != null)
                    u.updated(valid);
        }
    }
    
    /**
     * returns the edited BindProfileAddress.
     */
    public BindProfileAddress getBindProfileAddress() {
        
        return bpa;
        
    }
    
    /**
     * returns the current String value for the BindProfileAddress.
     */
    public String toString() {
        
        // Returns null, not a string, when no valid address has been built.
        return bpa == null ? null : bpa.toString();
        
    }
    
    /**
     * Adds an UpdateListener to this BPAEditor.
     * @param listener implementation of Update Listener
     */
    public void addUpdateListener(final UpdateListener listener) {
        
        // Duplicates are allowed, and a listener added twice is called twice.
        listenerList.add(listener);
        
    }
    
    /**
     * Removes an UpdateListener from this BPAEditor.
     * @param listener UpdateListener to be removed.
     */
    public void removeUpdateListener(final UpdateListener listener) {
        
        listenerList.remove(listener);
        
    }
    
}
