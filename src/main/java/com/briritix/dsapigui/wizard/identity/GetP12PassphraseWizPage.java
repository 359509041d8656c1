/*
 * Shows a two-column form whose passphrase field is prefilled with a value from
 * BriritixCsr.x509_generate_passphrase, which the user may keep or replace. Each edit runs
 * verifyInput, which copies the text into passphrase and recomputes pageComplete, so getPassphrase
 * and isPageComplete follow the last edit. MlinkIdentityWizard.performFinish reads getPassphrase
 * to protect the PKCS#12 file it writes.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class GetP12PassphraseWizPage extends CIWizPage
{
    public final static String pageName = "GetP12PassphraseWizPage";
    private Text passphraseText = null;
    /**
     * Stays false until the modify listener first runs; this cached value is what isPageComplete
     * returns.
     */
    private boolean pageComplete = false;
    private String passphrase = null;
    
    public GetP12PassphraseWizPage()
    {
        super( pageName );
        super.setTitle( "Enter passphrase" );
        super.setDescription( "A passphrase will be used to protect the PKCS#12 file" );
    }
    
    public void createControl(Composite parent)
    {
        Composite container = new Composite( parent, SWT.NULL );
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        container.setLayout( layout );
        setControl( container );

        // First label at the top
        VLabel label = new VLabel( container, SWT.WRAP );
        label.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        label.setText( "The PKCS#12 file containing identity information will be protected by a passphrase.\n\n" +
                         "You can accept the randomly generated passphrase, or enter one of your own.\n\n" ) ;
        
        // Passphrase label
        VLabel passphraseLabel = new VLabel( container, SWT.NULL );
        passphraseLabel.setText("Passphrase");
        
        // Passphrase entry field
        passphraseText = new Text(container, SWT.BORDER);
        passphraseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        passphraseText.addModifyListener( new ModifyListener(){
            public void modifyText(ModifyEvent event) {
                verifyInput();
            }
        });
        // The text is set after the listener is attached, so the modify event it raises runs
        // verifyInput and initialises passphrase and pageComplete from the generated value; set
        // earlier, getPassphrase would return null until the user typed.
        passphraseText.setText( BriritixCsr.x509_generate_passphrase() );
    }
    
    private void verifyInput()
    {
        passphrase = passphraseText.getText();

        // Only an empty string fails; there is no trim, so a passphrase made only of spaces counts
        // as complete.
        pageComplete = ((passphrase != null) && (passphrase.length() != 0));
        setPageComplete(pageComplete);
    }
    
    public boolean isPageComplete()
    {
        return pageComplete;
    }
    
    protected String getPassphrase()
    {
        return passphrase;
    }
}
