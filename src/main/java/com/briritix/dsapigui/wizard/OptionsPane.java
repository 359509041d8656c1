/*
 * Holds the widgets of one authentication options page and answers the wizard's questions about
 * them. These are the chosen certificate, PKCS#12 passphrase, StartTLS choice and completeness.
 * The credential getters return null unless a subclass overrides them, and isPaneComplete must
 * always be supplied.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.SASLParameters;
import com.briritix.swt.SWTUtil;
import com.briritix.x509gui.widgets.IdentityLine;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

abstract class OptionsPane {
    private Composite composite;
    private IdentityLine identityLine;
    private Button startTLSButton;

    public OptionsPane(Composite composite, IdentityLine identityLine, Button startTLSButton){
        this.composite = composite;
        this.identityLine = identityLine;
        this.startTLSButton = startTLSButton;
    }

    public Composite getComposite(){
        return composite;
    }

    public CertWithKeyObject getCertWithKeyObject(){
        // A certificate is returned only when the identity line exists and is enabled.
        if( identityLine != null && identityLine.isIdentityLineEnabled() ) {
            return identityLine.getSelectedItem();
        }
        return null;        
    }

    public String getPKCS12Passphrase(){
        if (identityLine == null) {
            return null;
        }
        return identityLine.getPKCS12Passphrase();
    }

    public boolean isStartTLSSelected(){
    	if (SWTUtil.isWidgetThere(startTLSButton)) {
    		return startTLSButton.getSelection();
    	}
    	return false;
    }
    
    public abstract boolean isPaneComplete();

    public String getSimplePassword(){
        return null;
    }

    public String getSASLAuthz(){
        return null;
    }

    public DN getDsaDN() {
        return null;
    }

    public DN getBindDN() {
        return null;
    }

    public SASLParameters getSASLParameters() {
        return null;
    }

    public String toString(){
        // Calls isPaneComplete, so a subclass's completeness logic runs whenever the pane is
        // printed.
        return "OptionsPane ("+hashCode()+") in "+composite.hashCode()+(isPaneComplete() ? " complete" : " NOT complete");
    }

}
