package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapigui.dialog.DITBrowserDialog;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A GUI Widget which allows a user to enter BindProfileAddress, BindDN and User Credentials.
 * This widget incorporates a BPAEditor, for editing the BindProfileAddress, and notifies its
 * UpdateListeners when the BindProfileAddress, BindDN or password change.
 */
public class BindDetailsBrowser extends Composite{
    /**
     * Null when the field is empty or its text does not parse.
     */
    private DN bindDn;
    private BPAEditor bindProfileAddressEditor;
    final static String ttbindDN="Distinguished Name for authentication";
    final static String ttInvalidDN="Invalid Syntax for Directory Name";
    private final static String pwdTT="Password for authentication";
    
    private List<UpdateListener> listeners = new ArrayList<UpdateListener>();
    
    private String password;
    private org.eclipse.swt.widgets.Text simpleBindDNText;
    private org.eclipse.swt.widgets.Text simpleBindPasswordText;
    private Button pickBindDNButton;
    /**
     * Opened by Pick and kept open until the next Pick or disposal.
     */
    private BriritixDirectorySession pickDnDirSession=null;
    /**
     * Creates this widget with default options.
     * @param parent
     * @param style
     */
    public BindDetailsBrowser (Composite parent, int style) {
        this(parent, style, true,null,null,null);
    }
    
    /**
     * Creates this widget with the given BPAEditor options.
     * @param parent
     * @param style
     * @param options BPAEOptions to be passed to the BPAEditor
     */
    
    public BindDetailsBrowser (Composite parent, int style, BPAEditor.BPAEOptions options) {
        this(parent, style, true,null,null,null, options);
    }
    
    /**
     * Creates this widget, passes null to BPAEOptions for BPAE, so defaults for this class will be set.
     * @param parent
     * @param style
     * @param enablePasswordText if true the password can be entered. If false the password field
     *  and its Show box are disabled and the field shows "Prompt when connecting".
     * @param bindProfileAddress 
     * @param bindDn 
     * @param password 
     */
    public BindDetailsBrowser (Composite parent, int style, boolean enablePasswordText, BindProfileAddress bindProfileAddress, DN bindDn, String password) {
        this(parent, style, enablePasswordText, bindProfileAddress, bindDn, password,null);
    }
    /**
     * Creates this widget.
     * @param style 
     * @param parent 
     * @param enablePasswordText if true the password can be entered. If false the password field
     *  and its Show box are disabled and the field shows "Prompt when connecting".
     * @param bindProfileAddress initial address, may be null
     * @param bindDn 
     * @param password 
     * @param options BPAEOptions to be passed to the BPAEditor
     */
    
    public BindDetailsBrowser (Composite parent, int style, boolean enablePasswordText, BindProfileAddress bindProfileAddress, DN bindDn, String password, BPAEditor.BPAEOptions options) {
        
        super(parent, style);
        SWTUtil.setGridLayout(this, 3);
        
        // Without supplied options, LDAP and LDAPS network addresses are not offered in advanced
        // addresses. Supplied options are used as given.
        BPAEditor.BPAEOptions bpae = options;
        
        if (bpae == null)  {
            final NAEditor.NAEOptions naeOptions = new NAEditor.NAEOptions();
            naeOptions.setAllow(NetworkAddress.Type.LDAP, false);
            naeOptions.setAllow(NetworkAddress.Type.LDAPS, false);
            
            final PAEditor.PAEOptions paeOptions = new PAEditor.PAEOptions();
            paeOptions.setNAEOptions(naeOptions);
            bpae = new BPAEditor.BPAEOptions();
            bpae.setPAEOptions(paeOptions);
        }
        
        // Any notification during this constructor comes before the listener below is added. That
        // is why the Pick button state is set explicitly further down.
        bindProfileAddressEditor = new BPAEditor(this, SWT.NONE,  bindProfileAddress, bpae);
        bindProfileAddressEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        
        bindProfileAddressEditor.addUpdateListener(new UpdateListener() {
            
            public void updated(boolean valid) {
                // Pick needs a valid address to connect to.
                pickBindDNButton.setEnabled(valid && bindProfileAddressEditor.getBindProfileAddress() != null);
                // Always reports true. Listeners query the getters and areBindDetailsComplete
                // instead.
                notifyListeners();
            }
        });
        
        final Label lblBindDN = new VLabel(this, SWT.NONE);
        lblBindDN.setText("Bind DN :");
        
        simpleBindDNText = new org.eclipse.swt.widgets.Text(this,SWT.BORDER);
        simpleBindDNText.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
            
            public void modifyText(final ModifyEvent arg0) {
                // Cleared first so that a parse failure leaves bindDn null.
                BindDetailsBrowser.this.bindDn = null;
                boolean invalid = false;
                try {
                    // An empty field clears the bind DN.
                    if (simpleBindDNText.getText().trim().equals(""))
                    BindDetailsBrowser.this.bindDn = null;
                    else
                    BindDetailsBrowser.this.bindDn = new DN(simpleBindDNText.getText());
                } catch (BadDNException e) {
                    invalid = true;
                    
                }
                // Only unparsable text is marked invalid. An empty field is not.
                simpleBindDNText.setToolTipText(invalid ? ttInvalidDN : ttbindDN);
                SWTUtil.showErrorColors(simpleBindDNText, invalid, false);
                notifyListeners();
                
            }
        });
        simpleBindDNText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        simpleBindDNText.setToolTipText(ttbindDN);
        
        pickBindDNButton = new Button(this, SWT.NONE);
        pickBindDNButton.setText("Pick...");
        pickBindDNButton.setToolTipText("Pick a DN by browsing the directory tree");
        
        pickBindDNButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent e) {
                
                // Restored in the finally block, including on the early returns.
                final Cursor saved = SWTUtil.setBusyCursor(getShell(), true);
                try {
                    
                    BindProfileAddress bpa = getBindProfileAddress();
                    
                    // unbind current session if needed:
                    if (pickDnDirSession != null) {
                        pickDnDirSession.unbind();
                        pickDnDirSession = null;
                    }
                    
                    if (bpa != null) {
                        // If bind throws, this session stays in the field and is unbound on the
                        // next Pick or disposal.
                        pickDnDirSession = new BriritixDirectorySession(bpa.getStringRepresentation());
                        pickDnDirSession.bind(null);
                    }
                    
                    final DSADITContentProvider contentProvider = new DSADITContentProvider(pickDnDirSession, null, null , null);
                    
                    // Stays null when the field text does not parse.
                    DN base = null;
                    
                    try {
                        // Use the current bind DN, if it parses, as the initial selection.
                        base = new DN(simpleBindDNText.getText());
                        
                    }
                    catch (final DSAPIException dsE) {
                        
                    }
                    
                    final DITBrowserDialog dialog = new DITBrowserDialog(getShell(),"Pick an entry to use for the bind DN", null, contentProvider, null, base);
                    
                    // Cancelling leaves the bind DN field unchanged.
                    if (dialog.open() == Window.CANCEL)
                            return;
                        
                    final DN[] entrys = dialog.getSelection();
                    
                    // Only the first selected entry is used.
                    if ((entrys != null) && (entrys.length > 0)){
                        
                        // The root DN is never put into the field.
                        if (entrys[0].isRootDN())
                                return;
                        
                        // setText runs the modify listener, which parses the DN and notifies
                        // listeners.
                        simpleBindDNText.setText(entrys[0].toString());
                    }
                    
                }
                catch (final DSAPIException dsE) {
                    
                    MessageDialog.openError(getShell(), "Connect Error", "Error while connecting to the specified DSA: " + dsE.getMessage());
                }
                finally {
                    SWTUtil.setCursor(getShell(), saved);
                }
            }
        });
        
        pickBindDNButton.setEnabled(bindProfileAddressEditor.getBindProfileAddress() != null);
        
        // The mask is used only when the password can be entered, so the "Prompt when connecting"
        // text stays readable.
        int feStyle = SWT.BORDER ;
        
        if (enablePasswordText)
            feStyle |= SWT.PASSWORD;
        
        final Label lblPassword = new VLabel(this, SWT.NONE);
        lblPassword.setText("Bind Password :");
        
        final Composite pwdComp = new Composite(this, SWT.NONE);
        pwdComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        pwdComp.setLayout(new FillLayout());
        simpleBindPasswordText = new org.eclipse.swt.widgets.Text(pwdComp, feStyle);
        
        // Set before the modify listener is added, so password stays null for this text.
        if (!enablePasswordText)
        simpleBindPasswordText.setText("Prompt when connecting");
        
        simpleBindPasswordText.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
            public void modifyText(final ModifyEvent arg0) {
                BindDetailsBrowser.this.password = simpleBindPasswordText.getText();
                notifyListeners();
                
            }
        });
        
        final Button showBindPasswordButton = new Button(this, SWT.CHECK );
        showBindPasswordButton.setToolTipText("Check this box if you want the attribute value to be displayed");
        showBindPasswordButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                
                boolean checked = showBindPasswordButton.getSelection();
                // Copied before dispose, since the old field's text can't be read afterwards.
                final String text = simpleBindPasswordText.getText();
                
                // Recreate the text field, since the password style can't be changed afterwards.
                simpleBindPasswordText.dispose();
                int flags = SWT.BORDER ;
                
                if (!checked)
                        flags |= SWT.PASSWORD;
                    
                // pwdComp holds only this field, so the FillLayout gives it the whole area again.
                simpleBindPasswordText = new org.eclipse.swt.widgets.Text(pwdComp, flags);
                simpleBindPasswordText.setText(text);
                
                // The old listener went with the disposed field, so a new one is needed to keep
                // password in step.
                simpleBindPasswordText.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
                    public void modifyText(final ModifyEvent arg0) {
                        BindDetailsBrowser.this.password = simpleBindPasswordText.getText();
                        notifyListeners();
                        
                    }
                });
                
                simpleBindPasswordText.setEnabled(enablePasswordText);
                pwdComp.layout();
                
            }
        });
        
        showBindPasswordButton.setText("Show");
        simpleBindPasswordText.setEnabled(enablePasswordText);
        simpleBindPasswordText.setToolTipText(pwdTT);
        showBindPasswordButton.setEnabled(enablePasswordText);
        
        // Unbinds any session left open by Pick.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                
                // unbind pickDNsession:
                if (pickDnDirSession != null) {
                    pickDnDirSession.unbind();
                    pickDnDirSession = null;
                }
            }
        });
        
        // setText runs the modify listener, which parses the text again and sets bindDn from it.
        if (bindDn != null) {
            this.bindDn = bindDn;
            simpleBindDNText.setText(bindDn.toString());
        }
        
        // With password entry disabled, this replaces the "Prompt when connecting" text.
        if (password != null) {
            simpleBindPasswordText.setText(password);
            this.password = password;
            
        }
        
    }
    
    /**
     * Every listener gets true, whatever the state of the fields.
     */
    protected void notifyListeners(){
        for (UpdateListener u : listeners)
                u.updated(true);
    }
    
    /** Returns the current BindProfileAddress, may be null*/
    public BindProfileAddress getBindProfileAddress() {
        
        return bindProfileAddressEditor.getBindProfileAddress();
        
    }
    
    /** Returns the current BindDN, may be null */
    public DN getBindDn() {
        
        return bindDn;
        
    }
    
    /** Returns the current Password, may be null */
    public String getPassword() {
        
        // An empty password is reported as null.
        return (password == null || password.equals("")) ? null : password;
        
    }
    
    /**
     * Adds an UpdateListener
     * @param updateListener to be added
     */
    
    public void addUpdateListener(UpdateListener updateListener){
        listeners.add(updateListener);
    }
    
    /**
     * Removes an UpdateListener from the current BindDetailsBrowser
     * @param updateListener to be removed
     */
    
    public void removeUpdateListener(UpdateListener updateListener){
        listeners.remove(updateListener);
    }
    
    /**
     * returns true if when this BindDetailsBrowser has an valid bindProfileAddress and bindDN.
     */
    public boolean areBindDetailsComplete(){
        
        // The password is not needed for the details to count as complete.
        if (getBindProfileAddress() != null && bindDn != null)
                return true;
            
        return false;
    }
    /**
     *  Use to update the background color of the widgets (red).
     * @param isErrorEnabled true if you want to switch it to  red, false to revert to default.
     * @param toolTipText to be given to the fields.
     */
    public void showErrorColorsOnBindCredentialWidgets(boolean isErrorEnabled, String toolTipText){
        
        SWTUtil.showErrorColors(simpleBindPasswordText, isErrorEnabled, false);
        SWTUtil.showErrorColors(simpleBindDNText, isErrorEnabled, false);
        // When errors are switched off, the given tooltip is ignored and the default tooltips come
        // back.
        simpleBindDNText.setToolTipText(isErrorEnabled ? toolTipText : ttbindDN);
        simpleBindPasswordText.setToolTipText(isErrorEnabled ? toolTipText : pwdTT);
    }
    
    
}
