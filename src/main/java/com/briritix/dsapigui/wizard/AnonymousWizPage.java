/*
 * Builds the options pane for an anonymous bind, picking its contents from the connection type
 * that the base class keeps up to date. For LDAP it shows a Start TLS check box that switches an
 * optional client identity line on and off. For LDAPS the identity line is always on. For any
 * other type the pane is empty. Every variant reports itself complete, so an identity is never
 * required. Identity changes are copied into the inherited certWithKeyObject and pkcs12Passphrase
 * fields and passed on to the wizard.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.swt.SWTUtil;
import com.briritix.x509gui.widgets.IdentityLine;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** Wizard Page for binding anonymously to a directory server
 */
public class AnonymousWizPage extends BaseAuthTypeWizPage  {

    /**
     * Name for this WizardPage
     */
    static final String pageName=AnonymousWizPage.class.getSimpleName();
    
    protected AnonymousWizPage() {
		super(pageName);
	    setTitle("Anonymous Bind");
	    setDescription("Bind anonymously to a directory server");
	}

    /**
     * Stores defaults in the inherited fields. They reach the screen only when createOptions next
     * runs, because each IdentityLine is built from these two fields.
     */
    public void setDefaultsAnon(	CertWithKeyObject certWithKeyObject,
			String pkcs12Passphrase) {
			this.certWithKeyObject = certWithKeyObject;
			this.pkcs12Passphrase = pkcs12Passphrase;
		}
	
	@Override
	protected OptionsPane createOptions(Composite parent) {
		   

		// One grid column, used both for the scrolled composite and for the IdentityLine so their
		// layouts agree.
		int cwkCols=1;
		  
		  OptionsPane op=null;
		  Composite scrolled=SWTUtil.createCompositeWithScrollBars(parent,cwkCols);

		  //Deal with LDAP options
		  if (connType==BindProfileAddress.AddressType.LDAP) { 
		      final Button startTLSButton=new Button(scrolled,SWT.CHECK);
		      startTLSButton.setText("Start TLS");
		      startTLSButton.setToolTipText("Establish Transport Layer Security in LDAP Session");
		      // startTls is the value last recorded by bindOptionsChanged, so a rebuilt pane keeps
		      // the box's previous state.
		      startTLSButton.setSelection(startTls);

		      startTLSButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		      // The listener keeps the page's identity fields in step with the line, then
		      // refreshes completion and tells the wizard about the new identity.
		      final IdentityLine il=new IdentityLine(scrolled,optionalLdapIdentity,false,cwkCols,certWithKeyObject,pkcs12Passphrase,parentWizard.identityPasswordProvider,new IdentityLine.IIdentityChangeListener() {
		        public void identityChanged(IdentityLine il) {
		            certWithKeyObject=il.getSelectedItem();
		            pkcs12Passphrase=il.getPKCS12Passphrase();
		            setPageComplete(isPageComplete());
		            parentWizard.identityModified(certWithKeyObject);
		        }
		      });
		      
		      // The identity line starts enabled only if Start TLS is already on, and the check
		      // box listener below keeps it that way.
		      il.enableIdentityLine(startTls);
		      startTLSButton.addSelectionListener(new SelectionAdapter() {
		          public void widgetSelected(SelectionEvent e) {
		            boolean checked=startTLSButton.getSelection();
		            il.enableIdentityLine(checked);
		            setPageComplete(isPageComplete());
		          }
		      });
		      
		      // The pane wraps the scrolled composite's parent, which is the control actually
		      // placed in the container. It reports itself complete with or without an identity.
		      op=new OptionsPane(scrolled.getParent(),il,startTLSButton) {
		          public boolean isPaneComplete() {
		              //We don't want/need an identity 
		              return true;
		          }
		      };
		  }
		  else if (connType==BindProfileAddress.AddressType.LDAPS) {
		      final IdentityLine il=new IdentityLine(scrolled,optionalLdapIdentity,false,cwkCols,certWithKeyObject,pkcs12Passphrase,parentWizard.identityPasswordProvider,new IdentityLine.IIdentityChangeListener() {
		        public void identityChanged(IdentityLine il) {
		            certWithKeyObject=il.getSelectedItem();
		            pkcs12Passphrase=il.getPKCS12Passphrase();
		            setPageComplete(isPageComplete());
		            parentWizard.identityModified(certWithKeyObject);
		        }
		      });
		      
		      //LDAPS always uses TLS, so the optional identity line is always enabled
		      il.enableIdentityLine(true);
		      op=new OptionsPane(scrolled.getParent(),il,null) {
		          public boolean isPaneComplete() {
		              //We don't want/need an identity 
		              return true;
		          }
		      };
		  } else {
		      op=new OptionsPane(scrolled.getParent(),null,null) {
		          public boolean isPaneComplete() {
		              //We don't want/need an identity 
		              return true;
		          }
		      };	      
		  }
		 
		  
		  // Tags the outer control with the pane under optionsPaneKey. The same pane is also
		  // returned to become the base class's optionsPane.
		  scrolled.getParent().setData(optionsPaneKey,op);
		  
		  return op;
	}

}
