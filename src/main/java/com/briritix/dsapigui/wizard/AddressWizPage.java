package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapigui.widgets.BPAEditor;
import com.briritix.dsapigui.widgets.NAEditor;
import com.briritix.dsapigui.widgets.PAEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** Wizard Page to get a BindProfileAddress and Display Name from the user
 * 
 *
 */
public class AddressWizPage extends WizardPage {

    /**
     * Name for this WizardPage
     */
    public static final String pageName=AddressWizPage.class.getSimpleName();
    
    private Text displaynameText;
    private BindProfileAddress bpa=null;
    private Text baseDNText;
	private String displayName=null;
	private boolean getDisplayName=false;
	private String oldDisplayName=null;
	private BindProfileAddress oldBpa=null;
	private String baseDN="";
	private boolean baseDN_invalid;
	private String oldBaseDN=null;
	boolean addressNeedsUpdating=false;
	private boolean defaultingDisplayName;

	
	/** Construct an AddressWizPage
	 * @param getDisplayName if true, the user will be required to provide
	 * a display name. If false, no display name will be taken.
	 */
	public AddressWizPage(boolean getDisplayName)
    {
        super(pageName);
        this.getDisplayName=getDisplayName;
        // Suggested display names are only written when the display name field exists. setDefaults
        // turns the suggestions off again.
        defaultingDisplayName=getDisplayName;
        setTitle("Directory Server Address");
        setDescription("Use this page to specify " + ((getDisplayName)?"the display name and ":"") + "address of the Directory Server");
    }
	
	/** Set defaults for Display Name, BindProfileAddress, and BaseDN, all of which the
	 * user can edit if he wishes.
	 * @param oldDisplayName default Display Name
	 * @param oldBpa default BPA
	 * @param oldBaseDN default base DN
	 */
	public void setDefaults(String oldDisplayName,BindProfileAddress oldBpa,String oldBaseDN)
	{
		this.oldDisplayName=oldDisplayName;
		this.oldBpa=oldBpa;
		this.oldBaseDN=oldBaseDN;
		//We don't want to over-write default display names with suggested
		//default names
		this.defaultingDisplayName=false;
	}
	
	public void createControl(Composite parent) {
		//Using createCompositeWithScrollBars allows for very small displays
		Composite scrolled=SWTUtil.createCompositeWithScrollBars(parent,2);
		setControl(scrolled.getParent());
		
		NAEditor.NAEOptions naeOptions=new NAEditor.NAEOptions();
		// The network address editor is set to refuse LDAP and LDAPS and to allow ITOTS.
		naeOptions.setAllow(NetworkAddress.Type.LDAP,false);
		naeOptions.setAllow(NetworkAddress.Type.LDAPS,false);
		naeOptions.setAllow(NetworkAddress.Type.ITOTS,true);
		
		PAEditor.PAEOptions paeOptions=new PAEditor.PAEOptions();
		paeOptions.setNAEOptions(naeOptions);
		
		BPAEditor.BPAEOptions bpaOptions=new BPAEditor.BPAEOptions();
		bpaOptions.setPAEOptions(paeOptions);
		
		final BPAEditor bpae=new BPAEditor(scrolled,SWT.NONE,oldBpa,bpaOptions);

		// Seeds bpa from the default so the page can complete without the user touching the
		// address editor.
		this.bpa = oldBpa;
        
		bpae.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,2,1));
		bpae.addUpdateListener(new UpdateListener () {
			public void updated(boolean complete) {
				if (complete) {
					bpa=bpae.getBindProfileAddress();
					addressNeedsUpdating=true;
					// While defaulting, the display name follows the address. It stops once
					// setDefaults was called or the user types in the field.
					if (defaultingDisplayName) {
						// An advanced address gets fixed text instead of a host name.
						if (bpa.getAddressType()==BindProfileAddress.AddressType.ADVANCED) {
							//Better display name for these cases is probably
							//to say that they are getting an "advanced" presentation address
							displaynameText.setText("Presentation Address");
						} else {
							displaynameText.setText(bpa.getHost());
						}						
					}
				} else {
					// An incomplete address clears bpa, which makes the page incomplete.
					bpa=null;
				}
				setPageComplete(isPageComplete());
			}
		} );
        
        if (oldBpa!=null) {
        	// A supplied default address is flagged like an edited one.
        	addressNeedsUpdating=true;
        }
        
        if (getDisplayName) {
			//Field for display name
			VLabel displayNameLabel=new VLabel(scrolled,SWT.NONE);
			displayNameLabel.setText("Display Name :");
			displaynameText=new Text(scrolled,SWT.BORDER );
			displaynameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// The name is trimmed, so a name of only spaces counts as empty and keeps the
					// page incomplete.
					displayName=displaynameText.getText().trim();
					// The suggested-name setText calls also fire this listener, but the field
					// lacks focus then, so defaulting continues. Only typing by the user ends it.
					if (displaynameText.isFocusControl()) {
						defaultingDisplayName=false;
					}
					setPageComplete(isPageComplete());
				}
			});
			displaynameText.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
			if (oldDisplayName!=null) {
				// This is done after the listener is attached, so setText also runs it.
				displaynameText.setText(oldDisplayName);
				displayName=oldDisplayName;

			}
        }
        
		//Blank line
		VLabel blankLabel=new VLabel(scrolled,SWT.NONE);
		blankLabel.setText("");
		blankLabel.setLayoutData(new GridData(SWT.FILL ,SWT.CENTER,true,false,2,1));

		
		//baseDN tip
		VLabel baseDNTip=new VLabel(scrolled,SWT.WRAP);
		baseDNTip.setText("A base DN may optionally be specified to limit the view of the directory to the subtree below the given DN.");
		baseDNTip.setLayoutData(new GridData(SWT.FILL ,SWT.CENTER,true,false,2,1));
		
		//Field for base DN
		new VLabel(scrolled,SWT.NONE).setText("Base DN :");
		baseDNText=new Text(scrolled,SWT.BORDER );
		baseDNText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String txt=baseDNText.getText().trim();

				// Invalid text leaves baseDN at its last valid value, but the flag blocks
				// completion until the text parses again.
				baseDN_invalid=false;
				
				try {
					new DN(txt);					
					baseDN=txt;
				} catch (BadDNException exc) {
					baseDN_invalid=true;
				}
				
				//If this DN is invalid change the colours to reflect this
				SWTUtil.showErrorColors(baseDNText,baseDN_invalid,false);
				
				setPageComplete(isPageComplete());
			}
		});
		baseDNText.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
		if (oldBaseDN!=null) {
			// setText runs the listener above, so the default base DN is validated and stored like
			// typed input.
			baseDNText.setText(oldBaseDN);
		}
		
		new VLabel(scrolled,SWT.NONE); //spacer
	}

	

	@Override
	public boolean isPageComplete()
	{
		// A bad base DN blocks completion even when the address and name are filled in.
		if (baseDN_invalid) {
			return false;
		}
		
		if (getDisplayName && (displayName==null || displayName.length()==0)) {
			return false;
		}
		
		return (bpa != null);
	}

	
	/** Get BindProfileAddress entered by the user
	 * @return BindProfileAddress entered by the user
	 */
	protected BindProfileAddress getBindProfileAddress()
	{
		return bpa;
	}

	/** Get display name entered by the user
	 * @return Display name entered by user, or null if this was not
	 * being gathered on this page
	 */
	protected String getDisplayName()
	{
		return displayName;
	}

	/** Get base DN entered by the user
	 * @return BaseDN entered by the user
	 */
	protected String getBaseDN()
	{
		return baseDN;
	}


}
