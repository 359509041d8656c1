/*
 * Edits the presentation address of the DSA being created, storing it in the shared creation
 * template ct and telling the wizard through updateTemplate. A StackLayout swaps between a simple
 * view (one host, LDAP and DAP check boxes, and radio buttons for the fixed port pairs in Ports)
 * and an advanced view built on PAEditor. The wizard pushes templates in through templateUpdate
 * and port-check results through portcheckUpdate. updateToGUI loads the controls from ct.pa,
 * updateFromGUI writes back, and loading_gui stops writes while controls are being filled. In the
 * simple view, port pairs already in use on the host are disabled and the selection moves to a
 * free pair.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.widgets.AddressEditor;
import com.briritix.dsapigui.widgets.PAEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Presentation address configuration page for the DSA setup wizard.
 */
public class DSAPresAddrPage extends WizardPage implements DSASetupWizard.ITemplateListener {
    
    public static final String pageName = DSAPresAddrPage.class.getSimpleName();
    
    private final IUpdateTemplate wiz;
    /**
     * Template shared with the wizard; null until the first templateUpdate, and while it is null
     * updateToGUI does nothing and isPageComplete is false.
     */
    private DSACreationTemplate ct;
    
    /**
     * True while the advanced PAEditor view is on top; the host editor listener writes to the
     * template only when this is false, the PAEditor listener only when it is true.
     */
    private boolean advanced;
    /**
     * Last host the host editor reported as valid, or null when its content is invalid; a null or
     * blank value makes updateFromGUI produce a null address, and a null value stops
     * applyPortChecks.
     */
    private String hostname;
    
    private Composite top;
    private StackLayout stack;
    
    private Composite simpleComp, advancedComp;
    private AddressEditor hostEditor;
    private Button ldapButton, dapButton, portButtons[];
    private Button simpleButton;
    private PAEditor paEditor;
    
    /**
     * Set while code fills controls from the template; both updateFromGUI overloads return at once
     * while it is set, so listener callbacks caused by that filling do not write back.
     */
    private boolean loading_gui;
    
    private final int INDENT = 20, SPACER = 10;
    
    /**
     * Fixed LDAP/DAP port pairs offered by the simple view, one radio button each in declaration
     * order; loadUpSimple_AUX picks the first pair whose ports fit, and applyPortChecks moves a
     * lost selection forward through this order.
     */
    private enum Ports {
        
        STANDARD    ("Standards, no messaging",     389,  102,
                "With a fully standards-based port configuration, it is not possible to use X.400 messaging, which also needs to listen on port 102"),
        
        VARIANT     ("Standards with messaging",    389,  19999,
                "This configuration uses an Briritix-defined port for DAP to allow X.400 messaging to listen on port 102"),
        
        BRIRITIX       ("Briritix default",               19389, 19999,
                "This configuration uses port numbers which do not require root privileges on Unix"),
        
        ALT2        ("Alternate 2",                 29389, 29999,
                altPortTT),
        
        ALT3        ("Alternate 3",                 39389, 39999,
                altPortTT),
        
        ALT4        ("Alternate 4",                 49389, 49999,
                altPortTT),
        
        ALT5        ("Alternate 5",                 59389, 59999,
                altPortTT),
        
        ;
        public final String label, tooltip;
        public final int ldap_port, dap_port;
        
        Ports (String label, int ldap_port, int dap_port, String tooltip) {
            this.label = label;
            this.ldap_port = ldap_port;
            this.dap_port = dap_port;
            this.tooltip = tooltip;
        }
    }
    
    private static final String altPortTT = "Alternate port numbers which may be useful when configuring multiple servers on the same system, e.g. for testing and evaluation";
    
    // address types whose buttons are always selected and cannot be turned off;
    // must be set before the controls are created
    private Set<NetworkAddress.Type> mandatedButtons = new HashSet<NetworkAddress.Type>();
    
    /**
     * Specify the NetworkAddress type(s) whose enable buttons are forced on and
     * cannot be changed by the user. Must be called before the page controls are created.
     */
    public void setAddressTypesRequired(NetworkAddress.Type ... types) {
        // Clearing first means each call replaces the set; a null array leaves it empty, so no
        // button is forced on.
        mandatedButtons.clear();
        if (types == null)
            return;
        for (NetworkAddress.Type t: types)
            mandatedButtons.add(t);
    }
    
    public DSAPresAddrPage(IUpdateTemplate wiz) {
        super(pageName);
        this.wiz = wiz;
        setTitle("Address Configuration");
        setDescription("Enter the server hostname / IP address and ports to listen on");
    }
    
    @Override
    public void templateUpdate(DSACreationTemplate ct) {
        // Store the template and reload the controls from its address; before createControl has
        // run, updateToGUI returns at once because top is still null.
        this.ct = ct;
        updateToGUI();
    }

    private void setAdvanced(boolean advanced) {
        this.advanced = advanced;
        // top.layout() is needed for the StackLayout to show the newly chosen top control.
        stack.topControl = advanced ? advancedComp : simpleComp;
        top.layout();
    }
    
    @Override
    public void createControl(Composite parent) {
        
        top = new Composite(parent, SWT.NONE);
        top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        setControl(top);
        
        stack = new StackLayout();
        top.setLayout(stack);
        
        // SIMPLE
        
        simpleComp = new Composite(top, SWT.NONE);
        simpleComp.setLayout(new GridLayout());
        {
            AddressEditor.AEOptions opts = new AddressEditor.AEOptions();
            opts.setDisplayPort(false);
            opts.setWarnOnEmpty(true);
            // Host only: the port comes from the chosen Ports pair, so the editor's port display
            // is off.
            hostEditor = new AddressEditor(simpleComp, SWT.NONE, opts);
            hostEditor.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
            hostEditor.addUpdateListener(new UpdateListener() {
                @Override
                public void updated(boolean valid) {
                    // An invalid host clears hostname, which makes updateFromGUI store a null
                    // address and so marks the page incomplete.
                    if (!valid)
                        hostname = null;
                    else
                        hostname = hostEditor.getHost();
                    if (!advanced)
                        updateFromGUI();
                }
            });
        }
        {
            addLabelWithSpacer(simpleComp, "Enable:");
            Composite protComp = new Composite(simpleComp, SWT.NONE);
            protComp.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
            GridLayout gl = new GridLayout(2, false);
            protComp.setLayout(gl);
            gl.marginWidth = gl.marginHeight = 0;
            // LDAP gets the indent and DAP grabs the spare width, so the two sit side by side at
            // the left of the two-column grid.
            ldapButton = addButton(protComp, true, false, "LDAP", SWT.CHECK, true);
            dapButton = addButton(protComp, false, true, "DAP", SWT.CHECK, true);
            
            // Extra listener so that toggling a protocol reruns the port checks, since the set of
            // ports to test depends on which protocols are checked.
            SelectionAdapter sa = new SelectionAdapter() {
              @Override
              public void widgetSelected(SelectionEvent e) {
                applyPortChecks();
              }  
            };
            
            // A mandated type is forced on and disabled; it gets no port-check listener because
            // its state cannot change.
            if (mandatedButtons.contains(NetworkAddress.Type.LDAP)) {
                ldapButton.setSelection(true);
                ldapButton.setEnabled(false);
            }
            else
                ldapButton.addSelectionListener(sa);
            
            if (mandatedButtons.contains(NetworkAddress.Type.ITOT)) {
                dapButton.setSelection(true);
                dapButton.setEnabled(false);
            }
            else
                dapButton.addSelectionListener(sa);
        }
        {
            addLabelWithSpacer(simpleComp, "Port numbers:");
            portButtons = new Button[Ports.values().length];
            
            for (Ports p: Ports.values()) {
                String mod = "";
                // Ports below 1024 need root outside Windows: e.g. STANDARD (389/102) and VARIANT
                // (389/19999) get the note, BRIRITIX (19389/19999) does not.
                if (!Briritix.isWindows && (p.ldap_port < 1024 || p.dap_port < 1024))
                    mod = "  (requires root access)";
                // BRIRITIX is the radio selected by default; each button's data holds its Ports
                // value so the handlers can read the pair back from the button.
                Button b = addButton(simpleComp, true, true, p.label + ": " + p.ldap_port + " / " + p.dap_port + mod, SWT.RADIO, p == Ports.BRIRITIX);
                b.setData(p);
                if (p.tooltip != null)
                    b.setToolTipText(p.tooltip);
                // Indexed by ordinal so the array order matches Ports order, which applyPortChecks
                // relies on when moving the selection.
                portButtons[p.ordinal()] = b;
            }
        }
        {
            Composite bottomComp = new Composite(simpleComp, SWT.NONE);
            bottomComp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
            GridLayout gl = new GridLayout(2, false);
            gl.marginWidth = gl.marginHeight = 0;
            bottomComp.setLayout(gl);
            {
                Button b = new Button(bottomComp, SWT.PUSH);
                b.setText("Advanced Editor");
                b.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        switchToAdvanced(true);
                    }
                });
                b.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
            }
            {
                Button b = new Button(bottomComp, SWT.PUSH);
                b.setText("Recheck Ports");
                b.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        wiz.refreshAllPortChecks();
                    }
                });
                b.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
            }
        }
        
        // ADVANCED
        
        advancedComp = new Composite(top, SWT.NONE);
        advancedComp.setLayout(new GridLayout());
        {
            paEditor = new PAEditor(advancedComp, SWT.NONE);
            paEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            paEditor.addUpdateListener(new UpdateListener() {
                @Override
                public void updated(boolean valid) {
                    if (advanced) {
                        // An invalid edit stores a null address, which makes the page incomplete.
                        PresentationAddress pa = !valid ? null : paEditor.getPresentationAddress();
                        updateFromGUI(pa);
                    }
                }
            });
        }
        simpleButton = new Button(advancedComp, SWT.PUSH);
        simpleButton.setText("Simple Hostname / Port Editor");
        simpleButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                switchToAdvanced(false);
            }
        });        
        
        // Start in the simple view; updateToGUI switches to advanced later if the template's
        // address cannot be shown simply.
        setAdvanced(false);
    }
    
    /**
     * Entering advanced reloads the PAEditor from the template; returning to simple reruns the
     * port checks on the current host and protocols.
     */
    private void switchToAdvanced(boolean advanced) {
        setAdvanced(advanced);
        if (advanced) 
            updateToGUI();
        if (!advanced)
            applyPortChecks();
    }
    
    private void addLabelWithSpacer(Composite parent, String labelStr) {
        VLabel l = new VLabel(parent, SWT.NONE);
        l.setText(labelStr);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.verticalIndent = SPACER;
        l.setLayoutData(gd);
    }
    
    /**
     * Creates a button whose every selection change rebuilds the address via updateFromGUI; indent
     * adds the left indent and wideIndent makes the cell grab spare width.
     */
    private Button addButton(Composite parent, boolean indent, boolean wideIndent, String labelStr, int style, boolean set) {
        Button b = new Button(parent, style);
        b.setText(labelStr);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, wideIndent, false);
        if (indent)
            gd.horizontalIndent = INDENT;
        b.setLayoutData(gd);
        b.setSelection(set);
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFromGUI();
            }
        });
        return b;
    }
    
    /**
     * Builds the address from the simple view: a blank host, no selected pair or neither protocol
     * checked gives null; otherwise DAP as an ITOT address, then LDAP, both on the chosen host.
     * E.g. host h, both checked, BRIRITIX: ITOT h:19999 then LDAP h:19389. A BadValueException or
     * BadSyntaxException while creating them also gives null.
     */
    private void updateFromGUI() {
        if (loading_gui)
            return;
        boolean ldap = ldapButton.getSelection();
        boolean dap = dapButton.getSelection();
        Ports s = null;
        for (Button b: portButtons)
            if (b.getSelection()) {
                s = (Ports) b.getData();
                break;
            }
        PresentationAddress pa = null;
        if (hostname == null || hostname.trim().equals("")) {
            // do nothing
        }
        else if (s != null && (ldap || dap)) {
            try {
                List<NetworkAddress> na = new ArrayList<NetworkAddress>();
                if (dap)
                    na.add(NetworkAddress.createNetworkAddress(NetworkAddress.Type.ITOT, hostname, s.dap_port));
                if (ldap)
                    na.add(NetworkAddress.createNetworkAddress(NetworkAddress.Type.LDAP, hostname, s.ldap_port));
                pa = new PresentationAddress(na);
            } catch (BadValueException e) {
                pa = null;
            } catch (BadSyntaxException e) {
                pa = null;
            }
        }
        updateFromGUI(pa);
    }
    
    /**
     * Stores pa, even when null, in the template, notifies the wizard and recomputes completeness.
     */
    private void updateFromGUI(PresentationAddress pa) {
        if (loading_gui)
            return;
        ct.pa = pa;
        wiz.updateTemplate();
        setPageComplete(isPageComplete());
        // In advanced mode the address is mirrored into the simple controls, so the simple view is
        // current on return and simpleButton is enabled only when the address fits it.
        if (advanced) {
            loading_gui = true;
            try {
                loadUpSimple(pa);
            }
            finally {
                loading_gui = false;
            }
        }
    }
    
    private void updateToGUI() {
        
        if (ct == null || top == null)
            return;
    
        loading_gui = true;
        try {
            // Run even in advanced mode, because loadUpSimple also decides whether the switch back
            // to simple is enabled.
            boolean simpleOK = loadUpSimple(ct.pa);
            
            // An address the simple view cannot express forces the advanced view.
            if (!advanced && !simpleOK)
                setAdvanced(true);
            
            if (advanced)
                paEditor.setPresentationAddress(ct.pa);
        }
        finally {
            loading_gui = false;
        }
        // Runs after loading_gui is cleared so that any selection it moves is written to the
        // template.
        applyPortChecks();
    }
    
    /**
     * Reports whether pa fits the simple view and enables the switch back to simple only in that
     * case.
     */
    private boolean loadUpSimple(PresentationAddress pa) {
        boolean result = loadUpSimple_AUX(pa);
        simpleButton.setEnabled(result);
        return result;
    }

    private boolean loadUpSimple_AUX(PresentationAddress pa) {
        // No address: reset the check boxes to the mandated types, leave the host and port radios
        // as they are, and count this as representable.
        if (pa == null || pa.getNetworkAddresses().isEmpty()) {
            ldapButton.setSelection(mandatedButtons.contains(NetworkAddress.Type.LDAP));
            dapButton.setSelection(mandatedButtons.contains(NetworkAddress.Type.ITOT));
            return true;
        }
        // An address carrying any selector cannot be shown in the simple view.
        if (pa.getPresentationSelector() != null ||
            pa.getSessionSelector() != null ||
            pa.getTransportSelector() != null)
            return false;
        
        List<NetworkAddress> na = pa.getNetworkAddresses();
        // The simple view holds at most one ITOT and one LDAP address, so three or more cannot
        // fit.
        if (na.size() >= 3)
            return false;
        String hostnames = pa.getHostnames();
        // Requires a non-empty hostnames string with no '|' in it; that string is what goes into
        // the host editor.
        if (hostnames.equals("") || -1 != hostnames.indexOf("|"))
            return false;
        
        NetworkAddress na_dap = null, na_ldap = null;
        // Each address must be the first ITOT or the first LDAP one; a second of either type, or
        // any other type, rejects the address.
        for (NetworkAddress n: na) {
            if (n.getType() == NetworkAddress.Type.ITOT && na_dap == null)
                na_dap = n;
            else if (n.getType() == NetworkAddress.Type.LDAP && na_ldap == null)
                na_ldap = n;
            else
                return false;
        }
        int ldap_port = na_ldap == null ? -1 : na_ldap.getPort();
        int dap_port = na_dap == null ? -1 : na_dap.getPort();
        
        // Take the first Ports entry that matches the ports present, where an absent protocol
        // matches any entry. E.g. LDAP alone on 389 matches STANDARD, not VARIANT; DAP alone on
        // 19999 matches VARIANT; a negative port matches nothing.
        Ports found = null;
        for (Ports p: Ports.values())
            if ((na_ldap == null || ldap_port >= 0 && ldap_port == p.ldap_port) &&
                (na_dap == null || dap_port >= 0 && dap_port == p.dap_port)) {
                found = p;
                break;
            }
        if (found == null)
            return false;
        
        hostEditor.setHost(hostnames);
        // Mandated types stay checked even when the address lacks them.
        ldapButton.setSelection(na_ldap != null || mandatedButtons.contains(NetworkAddress.Type.LDAP));
        dapButton.setSelection(na_dap != null || mandatedButtons.contains(NetworkAddress.Type.ITOT));
        for (Button b: portButtons)
            b.setSelection(found == b.getData());
        return true;
    }
    
    /**
     * Disables each pair whose port for a checked protocol is reported INUSE or OTHERBP on the
     * host. A selected pair that gets disabled passes the selection to the next enabled pair in
     * Ports order, or, past the end, to the first enabled one. E.g. BRIRITIX selected but busy,
     * ALT2 free: ALT2 becomes selected.
     */
    private void applyPortChecks() {
        if (hostname == null || advanced)
            return;
        boolean modified = false;
        
        boolean ldap = ldapButton.getSelection(), dap = dapButton.getSelection();
        boolean prevWasSelected = false;
        for (Button b: portButtons) {
            boolean selected = b.getSelection();
            Ports s = (Ports) b.getData();
            // An unchecked protocol gives a null state, so its port never causes a pair to be
            // disabled.
            DSASetupWizard.PortState ldap_state = !ldap ? null : wiz.checkHostPortState(hostname, s.ldap_port);
            DSASetupWizard.PortState dap_state = !dap ? null : wiz.checkHostPortState(hostname, s.dap_port);
            
            boolean disable =
                    ldap_state == DSASetupWizard.PortState.INUSE || dap_state == DSASetupWizard.PortState.INUSE ||
                    ldap_state == DSASetupWizard.PortState.OTHERBP || dap_state == DSASetupWizard.PortState.OTHERBP;
            
            b.setEnabled(!disable);
            if (selected && disable) {
                b.setSelection(false);
                modified = true;
                prevWasSelected = true;
            }
            // Carries a dropped selection forward; the button that dropped it cannot take it back
            // because it is disabled.
            if (prevWasSelected && !disable) {
                b.setSelection(true);
                modified = true;
                prevWasSelected = false;
            }
        }
        // The dropped selection fell off the end, so wrap to the first enabled pair; if none is
        // enabled, no pair stays selected.
        if (prevWasSelected)
            for (Button b: portButtons)
                if (b.isEnabled()) {
                    b.setSelection(true);
                    modified = true;
                    break;
                }
        
        // Write back only when a selection moved.
        if (modified)
            updateFromGUI();
    }
    
    @Override
    public boolean isPageComplete() {
        return ct != null && ct.pa != null;
    }

    /**
     * Port-check results changed: in the simple view, reload from the template, which reruns
     * applyPortChecks; the advanced view has no port checks.
     */
    @Override
    public void portcheckUpdate() {
        if (!advanced)
            updateToGUI();
    }

}
