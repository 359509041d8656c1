package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapigui.widgets.AccessPointEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.SWTUtil;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/** Wizard Page to get an AccessPoint from the user using an AccessPointEditor
 * 
 *
 */
public class AccessPointWizPage extends WizardPage {

    /**
     * Name for this WizardPage
     */
    public static final String pageName=AccessPointWizPage.class.getSimpleName();
    
    private BindProfileAddress bpa=null;
    private AccessPoint ap=null;
    private String displayName=null;
    
    public AccessPointWizPage(String initialDisplayName,AccessPoint initialAP)
    {
        super(pageName);
        displayName=initialDisplayName;
        ap=initialAP;
        setTitle("Directory Server Address");
        setDescription("Use this page to specify the display name and address of the Directory Server");
    }
    
    
	public void createControl(Composite parent) {
		//Using createCompositeWithScrollBars allows for very small displays
		Composite scrolled=SWTUtil.createCompositeWithScrollBars(parent,2);
		// The page control is the parent of the composite returned by
		// createCompositeWithScrollBars, not the composite itself.
		setControl(scrolled.getParent());
		
		AccessPointEditor.APEOptions options=new AccessPointEditor.APEOptions();
		
		options.setDisplayName(displayName);
		
		
		final AccessPointEditor ape=new AccessPointEditor(scrolled,SWT.NONE,ap,options);
		ape.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,2,1));
		
		
		ape.addUpdateListener(new UpdateListener(){
			public void updated(boolean complete) {
				//Clear the fields, then fill them in from the editor if it is complete
				ap=null;
				bpa=null;
				displayName=null;

				if (complete) {
					ap=ape.getAccessPoint();
					bpa=ape.getBindProfileAddress();
					displayName=ape.getDisplayName();
				}
				// Re-reports completeness so the wizard refreshes its buttons after every editor
				// change, whether the result is complete or not.
				setPageComplete(isPageComplete());
			}
			
		});
	}
	
	@Override
	public boolean isPageComplete()
	{
		// Only bpa decides this. An initial AccessPoint alone does not complete the page: bpa
		// stays null until the editor reports a complete update.
		return (bpa!=null);
	}


	@Override
	public IWizardPage getNextPage() {
		//If we're stand-alone, we go finish
		if (!((BindProfileWizard)getWizard()).isManaged())
			return null;
		
		return super.getNextPage();
	}
	
	/** Get AccessPoint entered by the user
	 * @return AccessPoint entered by the user
	 */
	protected AccessPoint getAccessPoint()
	{
		// Null whenever the editor last reported itself incomplete.
		return ap;
	}

	/** Get a BindProfileAddress for connecting to this AccessPoint
	 * @return BindProfileAddress for connecting to AccessPoint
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
	
	
}
