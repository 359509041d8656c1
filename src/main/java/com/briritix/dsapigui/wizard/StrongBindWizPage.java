/*
 * Builds the wizard page for a certificate-based bind and keeps the chosen certificate and key,
 * passphrase, SASL authorization id and DSA DN in fields. createOptions picks one of three layouts
 * from connType: LDAP with a locked StartTLS checkbox, LDAPS, or DAP-like with a DSA DN field. Any
 * other type gets no identity line. Widget listeners write each edit back into the page fields,
 * and the anonymous OptionsPane it returns reads those fields when asked for the DN, the
 * authorization id or completeness. updateDsaInfo may later replace the DN with one reported by a
 * directory session and lock the field.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.IdentityLine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class StrongBindWizPage extends BaseAuthTypeWizPage {
    static final String pageName=StrongBindWizPage.class.getSimpleName();
    private static final String infoStrongBindNotEncrypted = "\nYour profile file is not encrypted, and so no passphrase will " +
    "be stored in the bind profile. You will need to enter the passphrase for this identity when you use this profile " +
    "to make a connection.";
    private static final String ttAuthz="Optional string to be used as a SASL Authorization Identity (RFC 4512 5.2.1.8)";
    private static final String ttDsaDN="The Directory Server's DN is required for strong DAP binds";
    /**
     * Written on every keystroke in the SASL field, so it can hold untrimmed or blank text;
     * getSASLAuthz is where blank becomes null.
     */
    protected String authZId; // this may end up being null or empty
    /**
     * Null whenever the DN field is empty or fails to parse; a DAP-like pane counts as complete
     * only while this is non-null.
     */
    protected DN dsaDN;
    /**
     * Created only in the DAP-like branch of createOptions and otherwise left null, which is why
     * updateDsaInfo checks for the widget before touching it.
     */
    private Text strongDsaDNText;
    protected StrongBindWizPage() {
        super(pageName);
        setTitle("Strong Bind");
        setDescription("Bind to a directory server using a certificate and secure private key");
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        // A DN supplied earlier through setDefaultsStrong takes priority; the wizard's DSA name is
        // used only when no DN is set yet.
        if (dsaDN == null) { 
            dsaDN = parentWizard.getDSAName(); 
        }
    }
    
    /**
     * Goes through the options pane rather than the field, so the result is null for non-LDAP
     * types or a blank id.
     */
    public String getAuthzId() {
        return optionsPane.getSASLAuthz();
    }
    
    /**
     * Only stores values, without touching any widget; createOptions reads these fields as the
     * initial contents when it builds the identity line and text fields.
     */
    public void setDefaultsStrong(DN dsaDn, String authZId, CertWithKeyObject certWithKey, String passPhrase) {
        this.dsaDN = dsaDn;
        this.authZId = authZId;
        this.pkcs12Passphrase = passPhrase;
        this.certWithKeyObject = certWithKey;
    }

    @Override
    protected OptionsPane createOptions(final Composite parent) {
        // The same column count sizes the scrolled grid and is passed to each IdentityLine so its
        // widgets fit the grid.
        int numColumns = 2;
        Composite composite = SWTUtil.createCompositeWithScrollBars(parent, numColumns);
        final Button startTLSButton;
        final IdentityLine idLine;

        if (connType == BindProfileAddress.AddressType.LDAP) {
            startTLSButton = new Button(composite,SWT.CHECK);
            startTLSButton.setText("Start TLS");
            startTLSButton.setToolTipText("Establish Transport Layer Security in LDAP Session");
            // The checkbox is forced on and greyed out, so the user cannot clear StartTLS for a
            // strong bind over plain LDAP.
            startTLSButton.setSelection(true);
            startTLSButton.setEnabled(false);
            startTLSButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
            idLine = new IdentityLine(composite,requiredLdapIdentity,
                                            true, numColumns, certWithKeyObject, pkcs12Passphrase, 
                                            parentWizard.identityPasswordProvider, new IdentityLine.IIdentityChangeListener() {
                @Override
                public void identityChanged(IdentityLine identityLine) {
                    // The fields are updated before completeness is recomputed, so the check sees
                    // the newly selected identity; the wizard is told about the change last.
                    StrongBindWizPage.this.certWithKeyObject=identityLine.getSelectedItem();
                    StrongBindWizPage.this.pkcs12Passphrase=identityLine.getPKCS12Passphrase();
                    StrongBindWizPage.this.setPageComplete(isPageComplete());
                    parentWizard.identityModified(StrongBindWizPage.this.certWithKeyObject);
                } });
            idLine.enableIdentityLine(true);
            Label saslAuthzLabel = new VLabel(composite, SWT.NONE);
            saslAuthzLabel.setLayoutData(new GridData());
            saslAuthzLabel.setText("SASL Authorization Id (optional) :");
            final Text saslAuthzText = new Text(composite, SWT.BORDER);
            // A null id is shown as an empty field.
            saslAuthzText.setText (authZId == null ? "" : authZId);
            saslAuthzText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    StrongBindWizPage.this.authZId=saslAuthzText.getText();
                } });
            saslAuthzText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            saslAuthzText.setToolTipText(ttAuthz);
        } else if (connType == BindProfileAddress.AddressType.LDAPS) {
            startTLSButton = null;
            idLine = new IdentityLine(composite,requiredLdapIdentity,
                                            true, numColumns, certWithKeyObject, pkcs12Passphrase, 
                                            parentWizard.identityPasswordProvider, new IdentityLine.IIdentityChangeListener() {
                @Override
                public void identityChanged(IdentityLine identityLine) {
                    StrongBindWizPage.this.certWithKeyObject=identityLine.getSelectedItem();
                    StrongBindWizPage.this.pkcs12Passphrase=identityLine.getPKCS12Passphrase();
                    StrongBindWizPage.this.setPageComplete(isPageComplete());
                    parentWizard.identityModified(StrongBindWizPage.this.certWithKeyObject);
                } });
            idLine.enableIdentityLine(true);
            Label saslAuthzLabel = new VLabel(composite, SWT.NONE);
            saslAuthzLabel.setLayoutData(new GridData());
            saslAuthzLabel.setText("SASL Authorization Id :");
            final Text saslAuthzText = new Text(composite, SWT.BORDER);
            saslAuthzText.setText (authZId == null ? "" : authZId);
            saslAuthzText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    StrongBindWizPage.this.authZId=saslAuthzText.getText();
                } });
            saslAuthzText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            saslAuthzText.setToolTipText(ttAuthz);
            if (authZId != null) {
                saslAuthzText.setText(authZId);
            } else {
                saslAuthzText.setToolTipText(ttAuthz);
            }
        } else if (parentWizard.isAddressTypeDapLike(connType)) {
            startTLSButton=null;
            idLine = new IdentityLine(composite,requiredDapIdentity,
                                            true, numColumns, certWithKeyObject, pkcs12Passphrase, 
                                            parentWizard.identityPasswordProvider, new IdentityLine.IIdentityChangeListener() {
                @Override
                public void identityChanged(IdentityLine identityLine) {
                    StrongBindWizPage.this.certWithKeyObject=identityLine.getSelectedItem();
                    StrongBindWizPage.this.pkcs12Passphrase=identityLine.getPKCS12Passphrase();
                    StrongBindWizPage.this.setPageComplete(isPageComplete());
                    parentWizard.identityModified(StrongBindWizPage.this.certWithKeyObject);
                } });
            idLine.enableIdentityLine(true);
            Label dsadnLabel = new VLabel(composite, SWT.NONE);
            dsadnLabel.setLayoutData(new GridData());
            dsadnLabel.setText("DSA DN :");
            
            strongDsaDNText = new Text(composite, SWT.BORDER);
            strongDsaDNText.setText(dsaDN==null ? "" : dsaDN.toString());
            strongDsaDNText.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // The DN is cleared first, so it stays null unless the text parses. Blank text
                    // such as "   " leaves it null without error colours, and the page is still
                    // incomplete. Text that throws BadDNException also leaves it null, but turns
                    // on the error colours and the invalid-DN tooltip.
                    StrongBindWizPage.this.dsaDN=null;
                    boolean badDN=false;
                    try { 
                        if (!strongDsaDNText.getText().trim().equals("")) {
                            StrongBindWizPage.this.dsaDN = new DN(strongDsaDNText.getText());
                        }
                        badDN = false; // an empty DN is not a syntax error
                    } catch(BadDNException ex) {
                        StrongBindWizPage.this.dsaDN = null;
                        badDN = true;
                    }
                    SWTUtil.showErrorColors(strongDsaDNText, badDN, false);
                    strongDsaDNText.setToolTipText(badDN ? ttInvalidDN : ttDsaDN);
                    // Completeness is recomputed on every edit because the DAP-like pane depends
                    // on dsaDN being non-null.
                    StrongBindWizPage.this.setPageComplete(isPageComplete());
                } });
            strongDsaDNText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
            strongDsaDNText.setToolTipText(ttDsaDN);
            if (dsaDN!=null) { 
                strongDsaDNText.setText(dsaDN.toString()); 
            }
        } else {
            idLine=null;
            startTLSButton=null;
        }
        // The warning is shown only when a profile is being saved without encryption, because the
        // passphrase is then not stored with it.
        if (!parentWizard.isConnectionOnly() && !parentWizard.profileEncrypted) { // add warning about the password not being stored if not in "connect" mode
            VLabel notEncryptedLabel = new VLabel(composite, SWT.WRAP);
            notEncryptedLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
            notEncryptedLabel.setText(infoStrongBindNotEncrypted);
        }
        // The pane's methods read the page fields at call time, so they see the latest values
        // written by the listeners and by updateDsaInfo.
        OptionsPane retval = new OptionsPane(composite.getParent(), idLine, startTLSButton) {

            @Override
            public DN getDsaDN() {
                // A DSA DN is reported only for DAP-like connections; LDAP and LDAPS get null even
                // if dsaDN is set.
                if (parentWizard.isAddressTypeDapLike(connType)) {
                    return dsaDN;
                }
                return null;
            }

            @Override
            public String getSASLAuthz() {
                // Returns null for non-LDAP-like types and for a null or blank id; otherwise the
                // id is returned untrimmed, so " x " comes back with its spaces.
                if (!parentWizard.isAddressTypeLdapLike(connType)) {
                    return null;
                } else if (authZId == null || authZId.trim().equals("")) {
                    return null;
                } else {
                    return authZId;
                }
            }

            @Override
            public boolean isPaneComplete() {
                // Both conditions are needed: a complete identity line and, for DAP-like types, a
                // parsed DN. LDAP-like types need only the identity.
                if (idLine!=null && idLine.isComplete()) {
                    return parentWizard.isAddressTypeDapLike(connType) ? dsaDN!=null : true;
                } else {
                    return false;
                }
            } };
        // The pane is stored under optionsPaneKey on the parent composite, so it can be retrieved
        // from the widget tree as well as returned.
        composite.getParent().setData(optionsPaneKey, retval);
        return retval;
    }
    
    /**
     * Null for non-DAP connections, because the pane's getDsaDN returns null for them.
     */
    protected DN getDsaDN() {
        return optionsPane.getDsaDN();
    }
    
    @Override
    protected void updateDsaInfo(DSADITContentProvider ditProvider) {
        // Returns early when the DN field is absent, as in the LDAP and LDAPS layouts, which never
        // create it.
        if (!SWTUtil.isWidgetThere(this.strongDsaDNText)) return;
        DN retrievedDN = null;
        // Use the DSA DN reported by the directory session if there is one,
        // otherwise leave the field editable for the user
        if (ditProvider!=null) {
            // Either a null provider or a null session leaves retrievedDN null, which keeps the
            // field editable.
            BriritixDirectorySession directorySession = ditProvider.getDirectorySession();
            if (directorySession != null) {
                retrievedDN = directorySession.getDirectoryServerDN();
            }
        }
        if (retrievedDN == null) {
            // Unlocks the field in case an earlier call made it read-only with a reported DN.
            this.strongDsaDNText.setEditable(true);
            this.strongDsaDNText.setToolTipText(ttDsaDN);
        } else {
            // A DN reported by the server replaces whatever the user typed, and the field is then
            // made read-only so the two cannot diverge.
            dsaDN = retrievedDN;
            this.strongDsaDNText.setText(this.dsaDN.toString());
            this.strongDsaDNText.setToolTipText("This field has been automatically filled using information reported by the Directory Server");
            this.strongDsaDNText.setEditable(false);
        }
    }
}
