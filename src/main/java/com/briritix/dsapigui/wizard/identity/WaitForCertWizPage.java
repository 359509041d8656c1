/*
 * Wizard page that asks, through two radio buttons, whether the CA's certificate is available now
 * or will be supplied later. The selection sets a three-valued state that controls page completion
 * and the next page. getNextPage returns null when the user defers. Otherwise it asks the wizard
 * to look for the signed certificate and goes to ShowUserCertWizPage if a certificate was found,
 * or to the default next page if not. isDeferring exposes the deferral choice.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class WaitForCertWizPage extends CIWizPage {

	public final static String pageName="WaitForCertWizPage";
	
	private Button nowButton=null;
	private Button laterButton=null;
	private static final int STATE_NONE=0;
	private static final int STATE_LATER=1;
	private static final int STATE_NOW=2;
	/**
	 * Starts as STATE_NONE, so the page stays incomplete until a radio button is chosen.
	 */
	private int state=STATE_NONE;
	
	
	public WaitForCertWizPage() {
		super(pageName);
		setTitle("Continue or defer identity creation");
		setDescription("Decide whether to continue with creation of the identity now");
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite mainPanel=new Composite(parent, SWT.NONE);
		mainPanel.setLayout(new GridLayout());
		setControl(mainPanel);

		VLabel lb=new VLabel(mainPanel,SWT.WRAP);
		lb.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lb.setText("In order to complete the creation of this identify, " +
				"you need the certificate from the Certificate Authority.\n\n" +
				 "If the certificate is not yet available, " +
				 "you can defer this operation and resume identity creation later.\n\n");
		
		// Radio buttons in the same composite are mutually exclusive, and both share one handler
		// that reads both selections.
		nowButton=new Button(mainPanel,SWT.RADIO);
		nowButton.setToolTipText("If the wizard can't find the certificate you will be prompted for its location");
		nowButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				checkState();
			}  
		});
		nowButton.setText("The CA has provided a certificate");
		
		
		laterButton=new Button(mainPanel,SWT.RADIO);
		laterButton.setToolTipText("You can complete this operation later, when a certificate is available");
		laterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				checkState();
			}  
		});
		laterButton.setText("I will complete this operation later");
	}
	
	

	public IWizardPage getNextPage(){

		CIWizard wiz=getParentWizard();
		// With a null next page the wizard cannot move forward, so the later choice ends here.
		if (state==STATE_LATER){
			//deferring, so there is no next page
			logger.debug("waitforcert setting next page to null");
			return null;
		}

		//try to find the signed certificate
		wiz.tryToFindSignedCert();
		
		// userCert is the inherited field that is checked after the lookup; null means no
		// certificate was found.
		if (userCert==null) {
			//not found, go to the page locating the cert
			logger.debug("waitforcert setting next page to locateusercert");
			return super.getNextPage();
		} 
		else {
			//found the cert
			logger.debug("waitforcert setting next page to showusercer");
			// Skips the page for locating a certificate and shows the one that was found.
			return wiz.getPage(ShowUserCertWizPage.pageName);
		}
		
	}
	
	private void checkState(){
		
		// The now button is checked first; with neither selected the state returns to STATE_NONE.
		if (nowButton.getSelection())
			state=STATE_NOW;
		else if (laterButton.getSelection())
			state=STATE_LATER;
		else
			state=STATE_NONE;

		// Either choice makes the page complete; only STATE_NONE leaves it incomplete.
		setPageComplete(state==STATE_NONE?false:true);
		
	}
	protected boolean isDeferring(){
		return state==STATE_LATER;
	}
	

}
