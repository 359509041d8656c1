package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.BackgroundDirectoryCheck;
import com.briritix.swt.DelayCheck;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Editor to edit an AccessPoint.
 *
 */

public class AccessPointEditor extends Composite {
    private static final Logger logger = Logger.getLogger();
	
    private AccessPoint ap;
    private PresentationAddress pa = null;
    private DN origDN = null;
    private DN dsaDN = null;
    private BindProfileAddress bpa = null;
    private DNInfo dnInfo = new DNInfo();
    private String displayName;
    private String hostStr;
    private int[] port;
    // Currently selected address type.
    private NetworkAddress.Type type;
    private APEOptions apeOptions;
    private boolean defaultingDisplayName = true;
    // Maps combo index to address type
    private NetworkAddress.Type[] comboToStack;
    
    private Composite addressComposite;
    private StackLayout stackLayout;
    private AddressEditor ae;
    private Composite paComposite;
    private Label emptyLabel;
    private PAEditor paEditor;
    private Text displayNameText;
    private Text dnText;
    private VLabel warnImgLabel;
    private VLabel warnLabel;
    private DelayCheck dc;

    private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();
    
    private final static String DSA_AVAILABLE_STR="Connection made to the Directory Server                                         ";
    private final static String DSA_UNAVAILABLE_STR="No connection can be made to the Directory Server                               ";
    private final static String DSA_VERSION_BEGIN_STR="The DSA has a version (\"";
    private final static String DSA_VERSION_END_STR="\") " +
            "which means that functionality will be limited";

    /**
     * Options to customise the way of creation of the AccessPointEditor:
     * - Whether to allow certain kinds of network addresses.
     * - Default values for host and port
     */
    public static class APEOptions {
       private boolean[] isTypeAllowed; // Indexed by ordinal of the enum

       // The value of each ordinal will be initialised with the corresponding default port
       private int[] port;
       private NetworkAddress.Type type;
       private String hostStr = ""; 
       private String displayNameStr = "";
       private PAEditor.PAEOptions paeOptions;
       
       public APEOptions() {
           // ITOT address to be shown by default
           port = new int[NetworkAddress.Type.values().length];
           isTypeAllowed = new boolean[NetworkAddress.Type.values().length];
           // Every type starts allowed, with its default port, before IDM and LDAPS are turned
           // off.
           for  (NetworkAddress.Type type : NetworkAddress.Type.values()) {
               isTypeAllowed[type.ordinal()] = true;
               setPort( type,type.getDefaultPort() );
           }
           // Do not show LDAPS and IDM by default
           setAllow(NetworkAddress.Type.IDM, false);
           setAllow(NetworkAddress.Type.LDAPS, false);
           type = NetworkAddress.Type.ITOT;
           // Null by default
           paeOptions = null;
       }
       
       /**
        * Set default type. 
        * null and OTHER is ignored
        */
       public void setType( NetworkAddress.Type nType ) {
           // OTHER cannot be the default type. It is chosen only for addresses the simple editor
           // cannot show.
           if(nType!=null && nType!=NetworkAddress.Type.OTHER) {
               type = nType;
           }
       }
       
       public NetworkAddress.Type getType() {
           return type;
       }
       
       /**
        * Default value for host address.
        * @param nHost
        *          host address
        * ignored if null
        */
       public void setHost( String nHost )  {
           if( nHost!= null ) {
               hostStr = nHost;
           }
       }
       
       public String getHost()  {
           return hostStr;
       }
       
       public void setDisplayName( String dName ) {
           if( dName!=null ) {
               displayNameStr = dName;
           }
       }
       
       public String getDisplayName() {
           return displayNameStr;
       }
       
       /**
        * Allow or disallow a certain type of network address.
        * @param type
        *          type to allow or not.
        * ignored if null or OTHER
        * @param allow
        *          if false disallow the type. 
        */
       public void setAllow( NetworkAddress.Type type, boolean allow ) {
           if(type!=null && type!=NetworkAddress.Type.OTHER) {
               isTypeAllowed[type.ordinal()] = allow;
           }
       }
       
       public boolean getAllow( NetworkAddress.Type type ) {
           // A null type throws NullPointerException here, as it does in setPort and getPort.
           return isTypeAllowed[type.ordinal()];
       }

       /**
        * Sets the new default port to be used for a certain type.
        * Can even be set for OTHER type.
        */
       public void setPort( NetworkAddress.Type type, int nDefPort ) {
           port[type.ordinal()] = nDefPort;
       }
       
       public int getPort( NetworkAddress.Type type ) {
           return port[type.ordinal()];
       }
       
       /**
        * Sets options for the PAEditor shown when a user chooses the Other type of network address.
        */
       public void setPAEOptions( PAEditor.PAEOptions pae ) {
           paeOptions = pae;
       }
       
       public PAEditor.PAEOptions getPAEOptions() {
           return paeOptions;
       }
    }
    
    
    /**
     * @param parent
     *          parent Composite
     * @param style
     *          SWT style of this composite
     * @param accessPoint
     *          AccessPoint to display to the user.
     * @param options
     *          Options for the AccessPointEditor.
     * 		    if null, then default options apply.
     */
    public AccessPointEditor(Composite parent, int style, AccessPoint accessPoint,
                             APEOptions options) {
        super(parent, style);
        setLayout(new GridLayout());
        apeOptions = options;
        if(apeOptions==null) {
            apeOptions = new APEOptions();
        }
        ap = accessPoint;
        // This must run before setupCombo, because it sizes comboToStack and sets the initial
        // type, host, port and display name that the widgets below are built from.
        setInitialAccessPoint();
        
        dc = new DelayCheck(){
            @Override
			public void run() {
                // The check runs after a delay and may fire after the editor is disposed. It only
                // binds while the address widgets still exist.
                if (SWTUtil.isWidgetThere(addressComposite)) {
                	bindToBPA();
                }
            }};
        
        Composite topRow = new Composite(this, SWT.NONE);
        SWTUtil.setGridLayout(topRow, 3);
        topRow.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        
        VLabel addressLabel = new VLabel(topRow, SWT.NONE);
        addressLabel.setText("Address : ");
        
        final Combo typeCombo = new Combo(topRow, SWT.READ_ONLY);
        typeCombo.setToolTipText("Select the kind of access point you require.");
        typeCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
        setupCombo(typeCombo);
        typeCombo.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                type = comboToStack[typeCombo.getSelectionIndex()];
                handleType();
                validate(true);
            }});
        // If the current type has no combo entry, the combo is left with no selection.
        for (int i = 0; i < comboToStack.length; i++) {
            if (comboToStack[i] == type) {
                typeCombo.select(i);
            }
        }
        
        addressComposite = new Composite(topRow, SWT.NONE);
        stackLayout = new StackLayout();
        addressComposite.setLayout(stackLayout);
        addressComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addressComposite.addDisposeListener(new DisposeListener() {
            @Override
			public void widgetDisposed(DisposeEvent event) {
                // This cancels any pending check so it cannot run against disposed widgets.
                dc.cancel();
            }
        });
        addressComposite.addFocusListener(new FocusListener() {
            @Override
			public void focusLost(FocusEvent event) {
                // Leaving the address fields runs the pending check at once instead of waiting for
                // the delay.
                dc.force();
            }
            @Override
			public void focusGained(FocusEvent event) {}
        });
        
        AddressEditor.AEOptions aeOptions = new AddressEditor.AEOptions();
        aeOptions.setHost(hostStr);
        aeOptions.setPort(port[type.ordinal()]);
        ae = new AddressEditor(addressComposite, SWT.NONE, aeOptions);
        ae.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        ae.addUpdateListener(new UpdateListener() {
            @Override
			public void updated(boolean complete) {
                if (complete) {
                    hostStr = ae.getHost();
                    // Ports are kept per type, so switching types and back restores the last port
                    // entered for each type.
                    port[type.ordinal()] = ae.getPort();
                    if (defaultingDisplayName) {
                        // setText fires the display name modify listener. Because the field does
                        // not have focus, defaultingDisplayName stays true and later address
                        // changes keep updating the name.
                        displayNameText.setText(hostStr);
                    }
                } else {
                    // An incomplete address clears the host, so validate cannot build a network
                    // address from an old value.
                    hostStr = null;
                }
                validate(true);
            }
        });
        
        emptyLabel = new VLabel(addressComposite, SWT.NONE);

        paComposite = new Composite(topRow, SWT.NONE);
        SWTUtil.setGridLayout(paComposite, 1);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
        layoutData.heightHint = SWTUtil.convertHeightInCharsToPixels(paComposite, 14);
        paComposite.setLayoutData(layoutData);
        
        VLabel paLabel = new VLabel(paComposite, SWT.WRAP);
        paLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        paLabel.setText("The presentation address in the access point is shown below.");
        
        paEditor = new PAEditor(paComposite, SWT.BORDER, pa, apeOptions.paeOptions);
        paEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
        paEditor.addUpdateListener(new UpdateListener() {
            @Override
			public void updated(boolean complete) {
                if (complete && defaultingDisplayName) {
                    String s = paEditor.getPresentationAddress().getHostnames();
                    // Hostnames that are empty or contain "|" cannot serve as a single name, so a
                    // generic label is used.
                    if (!s.equals("") && s.indexOf("|") == -1) {
                        displayNameText.setText(s);
                    } else {
                        displayNameText.setText("Presentation Address");
                    }
                }
                validate(true);
            }
        });
        
        Composite detailRow = new Composite(this, SWT.NONE);
        SWTUtil.setGridLayout(detailRow, 2);
        detailRow.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        VLabel nameLabel = new VLabel(detailRow, SWT.NONE);
        nameLabel.setText("Display Name :");
        displayNameText = new Text(detailRow, SWT.BORDER);
        displayNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        displayNameText.addModifyListener(new ModifyListener() {
            @Override
			public void modifyText(ModifyEvent e) {
                // Only typing by the user stops the display name from following the address. Text
                // set by code while the field is unfocused does not.
                if (displayNameText.isFocusControl()) {
                    defaultingDisplayName = false;
                }
                // A blank or whitespace-only name becomes null, which keeps validate from building
                // an access point.
                displayName = displayNameText.getText().trim();
                if (displayName.length() == 0) {
                    displayName = null;
                }

                displayNameErrors();
                // Don't trigger a DSA check
                validate(false);
            }});
        // setText fires the modify listener, which sets displayName again from the trimmed text
        // and calls validate(false).
        if (displayName!=null) {
        	displayNameText.setText(displayName);
        }
        VLabel dnLabel = new VLabel(detailRow, SWT.NONE);
        dnLabel.setText("DSA DN :");
        dnText = new Text(detailRow, SWT.BORDER);
        dnText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        dnText.addModifyListener(new ModifyListener() {
            @Override
			public void modifyText(ModifyEvent e) {
                // Don't trigger a DSA check
                dsaDN = modifyDNText(dnText, origDN, dnInfo, false);
                validate(false);
            }});
        if (dsaDN!=null){
        	
        	// setText fires the DN modify listener, which parses and stores the DN.
        	dnText.setText(dsaDN.toString());}

        warnImgLabel = new VLabel(detailRow, SWT.NONE);
        warnImgLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        warnLabel = new VLabel(detailRow, SWT.WRAP);
        warnLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        warnImgLabel.setImage(Icon.get("common/warning_triangle_16.png"));

        handleType();
        displayNameErrors();
        // Should trigger DSA bind
        validate(true);
    }
    
    /**
     * Sets an initial type of NetworkAddress and raw address to be shown to the user.
     */
    private void setInitialAccessPoint() {
        // Calculate the number of possible types of NetworkAddresses that are allowed to be shown
        int typesCount = 0;
        for (NetworkAddress.Type type : NetworkAddress.Type.values()) {
            // Counts the entries the combo will hold. OTHER is always counted, because setAllow
            // ignores it.
            if( apeOptions.isTypeAllowed[type.ordinal()] ) {
                ++typesCount;
            }
        }
        comboToStack = new NetworkAddress.Type[typesCount];

        type = apeOptions.type;
        // This is cloned so that remembering ports per type never changes the options' array.
        port = apeOptions.port.clone();
        hostStr = apeOptions.hostStr;
        displayName = apeOptions.displayNameStr;
        
        if (ap != null) {
            // The display name comes from the options or the caller and is not replaced by the
            // host of an existing access point.
            defaultingDisplayName = false;
            int defaultPort = -1;
            dsaDN = ap.getName();
            origDN = dsaDN;
            pa = ap.getPresentationAddress();
            // The single host and port editor can show only one network address with no selectors.
            // Any presentation address with several addresses or with a presentation, session or
            // transport selector is therefore edited as OTHER.
            if (pa.getNetworkAddresses().size() > 1
                    || pa.getPresentationSelector() != null || pa.getSessionSelector()!=null|| pa.getTransportSelector()!=null) {
                type = NetworkAddress.Type.OTHER;
            } else {
                // This assumes the presentation address holds at least one network address. An
                // empty list fails here.
                NetworkAddress address = pa.getNetworkAddresses().get(0);
                // If an address has a not allowed type then it will taken as OTHER type
                type = address.getType();
                // An address of a type that is not allowed is shown in the presentation address
                // editor instead.
                if( ! apeOptions.isTypeAllowed[type.ordinal()] ) {
                    type = NetworkAddress.Type.OTHER;
                }
                if (type != NetworkAddress.Type.OTHER) {
                    hostStr = address.getHost();
                    defaultPort = address.getPort();
                }
            }
            // -1 means the access point supplied no port (the OTHER case). The type's standard
            // port is then used, not the default port from the options.
            if (defaultPort == -1) {
            	defaultPort = type.getStandardPort();
            }

            // The port value is always present for all types of network address.
            port[type.ordinal()] = defaultPort;
        }
    }

    /**
     * Adds required Briritix NetworkAddress types into the combo box.
     */
    private void setupCombo(Combo typeCombo) {
        int entry = 0;
        for (NetworkAddress.Type type : NetworkAddress.Type.values()) {
            if( apeOptions.isTypeAllowed[type.ordinal()] ) {
                typeCombo.add(type.toString());
                comboToStack[entry++] = type;
            }
        }
    }

    /**
     * Called when the address type has been changed.
     */
    private void handleType() {
        // The presentation address editor is shown only for OTHER. Excluding it from the grid
        // stops it from reserving space while it is hidden.
        paComposite.setVisible(type == NetworkAddress.Type.OTHER);
        // Exclude the hidden presentation address composite from the layout.
        ((GridData)paComposite.getLayoutData()).exclude = type != NetworkAddress.Type.OTHER;
        paComposite.getParent().layout(true);
        getParent().layout();
        if (type == NetworkAddress.Type.OTHER) {
            stackLayout.topControl = emptyLabel;
        } else {
            stackLayout.topControl = ae;
            // Shows the port remembered for the newly selected type.
            ae.setPort(port[type.ordinal()]);
            ae.setPortToolTip("The TCP port the server is listening on.\n" +
                "The default is " + type.getStandardPort() + ".");
        }
        addressComposite.layout();
    }

    /**
     * Modifies pa when a user chooses a different way to input a network address from the combo
     * @param checkDSA
     *          whether to have the DSA check.
     */
    private void validate(boolean checkDSA) {
        // Construct the pa from the dialog type and values or the PAEditor
        if (type == NetworkAddress.Type.OTHER) {
            pa = paEditor.getPresentationAddress();
        } else {
            try {
				// An incomplete or invalid host or port gives no presentation address. A syntax
				// error is treated as fatal.
				pa = new PresentationAddress(NetworkAddress.createNetworkAddress( type, hostStr, port[type.ordinal()] ));
			} catch (BadValueException e) {
				pa = null;
			} catch(BadSyntaxException e) {
				throw logger.fatal("Unable to parse a presentation address", e);
			}
        }
        if (checkDSA) {
            // Any earlier DSA result is cleared to "unavailable/UNKNOWN" before a new check
            // starts, so old status is not shown for a new address.
            setDNInfo(false, null, BriritixDirectorySession.DsaVersion.UNKNOWN);
            if (pa == null) {
                // With no usable address, a pending check is cancelled instead of started.
                dc.cancel();
            } else {
                dc.start();
            }
        }
        // An access point exists only while the DSA DN, the presentation address and the display
        // name are all present. Otherwise ap is cleared and listeners are told the input is
        // incomplete.
        if(dsaDN!=null && pa!=null && displayName!=null) {
                try {
                        ap = new AccessPoint(dsaDN, pa);
                        informListeners(true);
                } catch(BadSyntaxException e) {
                        throw logger.fatal("Unable to parse an access point", e);
                } catch (DSAPIException e) {
                        throw logger.unexpected(e);
                }
        } else {
                ap = null;
                informListeners(false);
        }
    }

    /**
     * Displays error colours and tooltips for the displayNameText widget.
     */
    private void displayNameErrors() {
        String errorText = displayName != null ? "" : "Display name is missing or blank";
        displayNameText.setToolTipText(errorText);
        SWTUtil.showErrorColors(displayNameText, displayName == null, false);
    }

    /**
     * 1. Finds the most Bindable address from the pa.
     * 2. Starts a background check of the directory at that address.
     */
    private void bindToBPA(){
    	if( pa==null ) {
    		return;
    	}
    	try {
    		// bpa keeps the address being checked. It is null until the first check runs.
    		bpa = BindProfileAddress.getMostBindableAddress(pa);
    	} catch(BadSyntaxException e) {
    		throw logger.fatal( "Unable to parse a presentation address"); 
    	}
    	BackgroundDirectoryCheck.addCheck(bpa, new BackgroundDirectoryCheck.IBackgroundDirectoryCheckCallback() {
            @Override
			public void checkIsComplete(long checkId, BindProfileAddress bp, boolean directoryAvailable, BackgroundDirectoryCheck.DirectoryCheckResult result, DSAPIException ex) {
                // The check may finish after the address has changed. Only a result for the
                // address currently held in bpa is applied, so a stale result never overwrites
                // newer DN information.
                if(bpa!=null && bpa.equals(bp)){
                	setDNInfo(directoryAvailable, result.dsaDN, result.dsaVersion);
                }
            }}, false);
    }

    /**
     * Updates dnInfo & text, warnImgLabel & warnLabel for dsaDNText with the DN the DSA has reported.
     * @param isAvailable
     *          if the DSA is available
     * @param dn
     *          the DN the DSA reports
     * @param version
     *          version the DSA reports
     */
    private synchronized void setDNInfo(boolean isAvailable, DN dn, BriritixDirectorySession.DsaVersion version) {
        // A check can finish after the editor is disposed. Nothing is updated then.
        if (!SWTUtil.isWidgetThere(dnText)) {
            return;
        }
        dnInfo = updateDsaInfo(isAvailable, version, dn, dnText, warnImgLabel, warnLabel, origDN);
        // setText fires dnText's modify listener. That listener parses the DN again against the
        // new dnInfo, so a DN reported by the DSA gets the right tooltip and warning colours.
        dnText.setText(dnInfo.dsaDNStr);
    }

    /**
     * Informs the creator of the AccessPointEditor of the update of the AccessPointEditor.
     */
    private void informListeners(boolean complete) {
        for(UpdateListener uListener:listenerList) {
            // Null listeners are skipped.
            if(uListener!=null) {
                uListener.updated(complete);
            }
        }
    }
    
    /**
     * Sets an error to be shown for the dsaDNText. 
     */
    private static void errorText(Text text, DNInfo dnInfo, String msg) {
        // The info text is kept ahead of the error so that both appear in the tooltip.
        text.setToolTipText(dnInfo.dnInfoStr.length() == 0 ? msg : dnInfo.dnInfoStr + "\n" + msg);
        SWTUtil.showErrorColors(text, true, false);
    }
    
    /**
     * Information about the DSA DN shown to the user.
     */
    public static class DNInfo {
        public String dnInfoStr = ""; 
        public String dsaDNStr ;
        public boolean dnWarning = false;
        public DNInfo() {
        	this.dsaDNStr = "";
        }
    }
    
    /**
     * Updates the warning label and DN text with the information reported by the DSA.
     */
    public static DNInfo updateDsaInfo(boolean isAvailable, BriritixDirectorySession.DsaVersion version,
                                       final DN gotDSADN, Text dsaText, VLabel warnImgLabel,
                                       VLabel warnLabel, DN origDN) {
        DNInfo dnInfo = new DNInfo();
        // If the labels are disposed, this returns empty info and changes no widgets.
        if (!SWTUtil.isWidgetThere(warnImgLabel)) {
            return dnInfo;
        }
        // Only the latest DSA version counts as fully available. A reachable DSA of any other
        // version, including UNKNOWN, gets the limited-functionality warning.
        if(isAvailable && version==BriritixDirectorySession.DsaVersion.getLatestDsaVersion()) {
            // connection is available and DSA version is correct
            warnLabel.setText(DSA_AVAILABLE_STR);
        } else {
            warnLabel.setText(isAvailable?DSA_VERSION_BEGIN_STR + version + DSA_VERSION_END_STR : DSA_UNAVAILABLE_STR);
        }
        if (gotDSADN != null) {
            dnInfo.dsaDNStr = gotDSADN.toString();
            dnInfo.dnInfoStr = "This field has been automatically filled using information " +
                "reported by the Directory Server.";
            // A DN from the DSA that differs from the access point's original DN sets dnWarning,
            // which modifyDNText shows as warning colours.
            if (origDN != null && !origDN.equals(gotDSADN)) {
                // DSA reported a DN different from the original one
                dnInfo.dnWarning = true;
                dnInfo.dnInfoStr = "This field has been modified from the original value <" + origDN.toString() + "> " +
                        "with information reported by the Directory Server.";
            }
            // A DN reported by the DSA locks the field. Without one, the user's text is kept and
            // stays editable.
            dsaText.setEditable(false);
        } else {
        	dnInfo.dsaDNStr = dsaText.getText();
            dsaText.setEditable(true);
        }
        return dnInfo;
    }

    /**
     * Validates the DN entered in dnText and returns it, or null if it is not acceptable.
     */
    public static DN modifyDNText(final Text dnText, final DN origDN, final DNInfo dnInfo,
                                  final boolean isCreate) {
        DN dn = null;
        if (dnText.getText().length() == 0) {
            errorText(dnText, dnInfo, "DN must be present.");
            return dn;
        }
        try {
            dn = new DN(dnText.getText().trim());
            // When creating, the first attribute of the first RDN must be commonName.
            if (isCreate && !dn.getRDN(0).getAttribute(0).getAttributeType().equals(DSAttrType.commonName) ) {
                errorText(dnText, dnInfo, "RDN attribute type must be commonName.");
                return null;
            }
            BindProfile simpleProfile = BriritixBindProfiles.getBindProfileList().getProfile(dn);
            // A DN used by an existing bind profile is refused unless it is the access point's
            // original DN, so an existing profile can be edited.
            if (simpleProfile != null && (origDN == null || !dn.equals(origDN))) {
                // Another bind profile already uses this DN. Do not allow.
                errorText(dnText, dnInfo, "You already have a bind profile (\"" +
                                simpleProfile.getDisplayName() + "\") for a DSA with this DN");
                return null;
            }
        } catch (BadDNException e) {
            errorText(dnText, dnInfo, e.getLocalizedMessage());
            return null;
        }
        dnText.setToolTipText(dnInfo.dnInfoStr);
        SWTUtil.showErrorColors(dnText, false, dnInfo.dnWarning);
        return dn;
    }

    /**
     * Returns access point from this AccessPointEditor.
     */
    public AccessPoint getAccessPoint() {
        // This is null while the input is incomplete.
        return ap;
    }
    
    /**
     * Returns BindProfileAddress selected from the AccessPoint.
     */
    public BindProfileAddress getBindProfileAddress() {
        return bpa;
    }
    
    /**
     * Returns the displayed name of the access point.
     */
    public String getDisplayName(){
        return displayName;
    }
    
    @Override
    public String toString() {
        return ap==null? "" : ap.toString();
    }
    
    /**
     * Adds a listener to the AccessPointEditor
     */
    public void addUpdateListener(UpdateListener nListener) {
        listenerList.add(nListener);
    }
    
    /**
     * Removes a listener to the AccessPointEditor
     */
    public void removeUpdateListener(UpdateListener oListener) {
        listenerList.remove(oListener);
    }
}
