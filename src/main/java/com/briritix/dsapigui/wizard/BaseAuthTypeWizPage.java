/*
 * Base for wizard pages that gather the options for one bind type. createControl makes a container
 * and asks the subclass's createOptions for an OptionsPane. bindOptionsChanged records the bind
 * type, address type and Start TLS state, and rebuilds the pane when any of them changes and the
 * container exists. Completion, identity, passphrase and Start TLS queries all go to the current
 * pane, so apart from isPageComplete they need createControl to have run. getNextPage chooses
 * identity verification, common arguments or finish.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CertWithKeyObject;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.util.Logger;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public abstract class BaseAuthTypeWizPage extends WizardPage {

    protected BindProfileWizard parentWizard;
    protected static final String optionsPaneKey="optionspane";
    protected static final String optionalLdapIdentity="The identity to be used if the LDAP server requests a client certificate when performing TLS negotiation";
    protected	Composite container;
    protected	BindProfile.BindType bindType;
    protected	BindProfileAddress.AddressType connType;    
    protected	OptionsPane optionsPane;
    protected static final String ttInvalidDN = "Invalid Syntax for Directory Name";
    protected static final String requiredLdapIdentity="An identity is required for the SASL EXTERNAL authentication that takes place when performing an LDAP strong bind";
    protected static final String requiredDapIdentity="An identity is required when performing a strong DAP bind";
    protected DN bindDN;
    protected String password;
    protected static Logger logger=Logger.getLogger();


    protected  StackLayout stackLayout=new StackLayout();

    
    
    //Stuff relating to options
//Start of options pane stuff
    protected String pkcs12Passphrase;
    protected CertWithKeyObject certWithKeyObject;
    protected boolean startTls=false;
//End of options pane stuff

	protected BaseAuthTypeWizPage(String name) {
		super(name);
	}

	  /**
	   * Clears both fields on the first edit of either one; the shared listener then ignores every
	   * later edit. For example, typing one character into an empty txt1 keeps that character
	   * (length 1) and clears txt2, while typing into a prefilled "abc" gives length 4, which
	   * clears txt1 as well.
	   */
	  public static void zapOnModify(final Text txt1, final Text txt2) {
		 
		   //On the first modification of either field, clear the fields
		   final ModifyListener mlzap = new ModifyListener() {
			   boolean first=true;
			   
			   public void modifyText(ModifyEvent mevent) {
				   if (!first)
					   return;
				   
				   // The flag is reset before the setText calls, so the modify events those calls
				   // fire return early instead of recursing.
				   first=false;
				   
				   if (txt1!=null && (mevent.widget!=txt1 || txt1.getText().length()!=1))
					    txt1.setText("");
					   if (txt2!=null && (mevent.widget!=txt2 || txt2.getText().length()!=1))
						   txt2.setText("");

			   }
		   };
			  
		   if (txt1!=null) {
			   txt1.addModifyListener(mlzap);
		   }
		   
		   if (txt2!=null) {
			   txt2.addModifyListener(mlzap);
		   }
		  }

	protected abstract OptionsPane createOptions(Composite scrolled);

	public void createControl(Composite parent) {
    	container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        setControl(container);
    	
        // parentWizard must be set before createOptions, because subclasses read it there, for
        // example its identityPasswordProvider.
        parentWizard=(BindProfileWizard)getWizard();
        optionsPane=createOptions(container);
	}

	public IWizardPage getNextPage() {
		BindProfileAddress bpa=parentWizard.getCurrentBindProfileAddress();
		
		// && binds tighter than ||, so the null check guards only the LDAPS test. Connection-only
		// wizards never go to identity verification.
		if (!(parentWizard.isConnectionOnly()) 
				&& (optionsPane.isStartTLSSelected() 
						|| bindType==BindProfile.BindType.STRONG                           
						|| bpa!=null && bpa.getAddressType()==BindProfileAddress.AddressType.LDAPS)) 
			//Start TLS, a strong bind or an LDAPS address: verify the identity next
		    return parentWizard.getPage(VerifyIdentityWizPage.pageName);
		
		// When no identity check is needed, common arguments follow only if the wizard has
		// appSettings; null ends the wizard here.
		if (parentWizard.appSettings!=null) {
			return parentWizard.getPage(CommonArgsWizPage.pageName);
		} else {
		  return null;
		}
	}
      
    /**
     * Get the pkcs12 password chosen on the wizard page
     * @return pkcs12 password
     */
    public String getPkcs12Passphrase()
    {
        return optionsPane.getPKCS12Passphrase();        
    }
        
    /**
     * get the CertWithKeyObject chosen on the wizard page
     * @return CertWithKeyObject
     */
    public  CertWithKeyObject getCertWithKeyObject()
    {
        return optionsPane.getCertWithKeyObject();
    }
    

    
    /**
     * The pane is null until createControl runs, so the page counts as incomplete until then.
     */
    public boolean isPageComplete()
    {

    	if (optionsPane!=null) {
    	    return optionsPane.isPaneComplete();
    	} else {
    		return false;
    	}
    }
    
    public boolean isStartTLSSelected()
    {
        return optionsPane.isStartTLSSelected();
    }
    
    protected void bindOptionsChanged(BindProfile.BindType bt,BindProfileAddress.AddressType at,boolean startTls) {
    	// The pane is rebuilt only on a real change, so repeated calls with the same values keep
    	// what the user has entered.
    	if(this.connType != at || this.bindType != bt || this.startTls != startTls) {
    		//Update our connType and bindType
    		this.connType=at;
    		this.bindType=bt;
    		this.startTls=startTls;
    		//If the options have changed, re-create the options pane
    		if (container==null) {
    			return;
    		}

    		// The old pane's widgets must go first, otherwise both panes would sit in the
    		// container's grid.
    		SWTUtil.removeAllChildren(container);
    		
    		optionsPane=createOptions(container);
    		container.layout();
    		// The new pane may differ in completeness, so the wizard's buttons are refreshed.
    		setPageComplete(isPageComplete());
    	}
    	
    }

	/**
	 * A hook for subclasses, called with a directory content provider; by default it does nothing.
	 */
	protected void updateDsaInfo(DSADITContentProvider provider) {
		// By default do nothing
	}


}
