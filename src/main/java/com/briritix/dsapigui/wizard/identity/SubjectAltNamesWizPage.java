/*
 * Wizard page where the user picks subject alternative names and extension attributes for the
 * certificate request through a CSRContentsBrowser. When Next is pressed on this page, it builds
 * an Extensions object from those choices and asks the parent wizard to generate the request. The
 * browser starts with no candidates and is replaced by setAltNamesAndExtensions once candidates
 * are known, while setCandidateNamesCalculated records that they are known. Completion needs that
 * flag, a live browser and a complete user selection, and one shared modify listener re-checks
 * completion and the reset button state after each change.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.Extensions;
import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.dsapi.x509.PendingIdentity;
import com.briritix.dsapigui.DsapiGuiUtils;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.x509gui.widgets.CSRContentsBrowser;

import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SubjectAltNamesWizPage extends CIWizPage {

	static String pageName=SubjectAltNamesWizPage.class.getSimpleName();
	private CSRContentsBrowser csrContentsBrowser;
	private VLabel lb;
	private Button resetToDefaultsButton;
	/**
	 * Stays false until setCandidateNamesCalculated(true), which keeps the page incomplete
	 * whatever is selected.
	 */
	private boolean candidateNamesDetermined=false;
	private Extensions exts;
	/**
	 * The same listener is attached to each replacement browser, so later browsers still update
	 * the reset button and page completion.
	 */
	private ModifyListener csrOptionsChanged=new ModifyListener() {
		public void modifyText(ModifyEvent arg0) {
			checkIfDefault();
			//determine if complete (not always complete now possibly no selection)
			setPageComplete(isPageComplete());
		} 
	};
	private Composite csrContenstComposite;
	private CSRContentsBrowser.ICustomClearanceProvider clearanceProvider;
	/**
	 * Passed to every CSRContentsBrowser built here; the no-argument constructor uses "entry".
	 */
	private String sourceOfCandidateNames;
	
	protected SubjectAltNamesWizPage() {
		this("entry");
		
	}
	protected SubjectAltNamesWizPage(String sourceOfCandidateNames) {
		super(SubjectAltNamesWizPage.pageName);
		setTitle("Select and add Subject Alternative Names and Clearance");
		setDescription("Specify the Subject Alternative Names and Clearance to be used in the Certificate Request for this identity ");
		this.sourceOfCandidateNames=sourceOfCandidateNames;
	}

	public void createControl(Composite parent) {
		Composite mainPanel=new Composite(parent, SWT.NONE);
		mainPanel.setLayout(new GridLayout());
		setControl(mainPanel);

		// A null list builds the first browser with no candidates, because the DN and its names
		// are not known yet.
		List<SubjectAltName> alternateNames=null; //at first it does not have any options
		//at this point we don't know the DN
		
		csrContenstComposite = new Composite(mainPanel, SWT.NONE);
		csrContenstComposite.setLayout(new GridLayout());
		csrContenstComposite
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		//informational text
		lb=new VLabel(csrContenstComposite, SWT.WRAP);
		lb.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false));
		String dn=getParentWizard().getSubjectDN();
		// With DN "CN=Server1" this reads "...names for the Entry CN=Server1."; with a null DN the
		// sentence ends after "names ".
		lb.setText("There are no candidates for subject alternative names "+
				(dn!=null?"for the Entry "+dn+".":""));
		

		//the composite with the options 
		clearanceProvider = DsapiGuiUtils
				.createCustomClearanceProvider(getParentWizard().session);
		
		csrContentsBrowser = new CSRContentsBrowser(csrContenstComposite, SWT.NONE,
				alternateNames,null, clearanceProvider, sourceOfCandidateNames);
		
		csrContentsBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		csrContentsBrowser.addModifyListener(csrOptionsChanged);
		
		resetToDefaultsButton = new Button(mainPanel, SWT.PUSH);
		resetToDefaultsButton.setText("Reset to Defaults");
		resetToDefaultsButton
				.setToolTipText("Reset to selecting no subject alternative names");
		resetToDefaultsButton.setLayoutData(new GridData(GridData.END, GridData.CENTER,
				false, false));
		resetToDefaultsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				resetToDefaultsSelected();
			}
		});
		// Sets the initial enabled state of the reset button to match the browser's starting
		// selection.
		checkIfDefault();
	}

	/** enables the reset button unless the default options are currently selected */
	private void checkIfDefault(){
		if (csrContentsBrowser.areDefaultSelcted())
			resetToDefaultsButton.setEnabled(false);
		else
			resetToDefaultsButton.setEnabled(true);

	}
	private void resetToDefaultsSelected(){
		// Reset disables its own button directly, since the defaults are now selected.
		csrContentsBrowser.resetToDefaultOptions();
		resetToDefaultsButton.setEnabled(false);
		
	}
	
	public boolean isPageComplete() {
		// The widget check runs before the browser call, so a null or disposed browser yields
		// false instead of an exception.
		return candidateNamesDetermined && SWTUtil.isWidgetThere(csrContentsBrowser) && csrContentsBrowser.isUserSelectionComplete();
	}

	void setCandidateNamesCalculated(boolean calculated) {
		
		candidateNamesDetermined=calculated;
		// Passing the result to setPageComplete makes the wizard refresh its buttons.
		setPageComplete(isPageComplete());
	}

	
	  private void generateCsr() {
		  
		  // A new Extensions object on each call keeps choices from an earlier Next from building
		  // up.
		  exts=new Extensions();
		  CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES keyType=null;
		  
		  PendingIdentity identity = getParentWizard().activeIdentity;
		  // keyType stays null when there is no active identity or key, and that null goes into
		  // the default key usage.
		  if (identity!=null && identity.getKey()!=null) {
			  keyType=CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES.convertToSupportedKeyType(
					  identity.getKey().getAlgorithm());
		  }

		 exts.setDefaultKeyUsage(false,keyType);

		  //the end entity certs we create are not CA certs
		  BasicConstraints basicConstraints=new BasicConstraints(false);
		  // BasicConstraints(false) marks the requested certificate as not a CA.
		  exts.setBasicConstraints(basicConstraints);

		  List<SubjectAltName> altNames=csrContentsBrowser.getSelectedSubjectAltNames();
		  List<OtherName> selectedExtensionNames=csrContentsBrowser.getSelectedExtensions();
		  				
		  //subject alt names are stored in the ext
		  for (int i=0;i<altNames.size();i++)
			  exts.addSubjectAltName(altNames.get(i));
		  
		  //transfer set of selected ext names and attributes stored in subject directory attributes extension
		  exts.generateSubjectDirectoryAttributes(selectedExtensionNames);
		  
		// The parent wizard builds the request from these extensions.
		getParentWizard().generateCertificateRequest(exts);
	}

	protected void nextButtonPressed() {

		// The hook can be called while another page is current, and the request is built only when
		// this page is showing.
		if (!isCurrentPage())
			return;
		
		//construct the CSR
		generateCsr();
	}
	
	void setAltNamesAndExtensions(List<SubjectAltName> altNames,List<OtherName> otherNames, List<SubjectAltName> previouslySelectedAltNames) {

		// Before createControl there is no composite to rebuild into, so the call is ignored.
		if (csrContentsBrowser==null)
			return;
		//need to create a new csrcontents brower
		//destroy the old one
		if (csrContentsBrowser!=null) {
			// The old browser is disposed and a new one is created at the end of the composite,
			// below the informational label.
			csrContentsBrowser.dispose();
			csrContentsBrowser=null;
		}
		
		if (lb!=null)
			lb.dispose();
		
		// When there are candidates, the label disposed above is not recreated, so the "no
		// candidates" text goes away.
		if (altNames==null || altNames.size()==0) {
		//informational text
		lb=new VLabel(csrContenstComposite, SWT.WRAP);
		lb.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false));
		String dn=getParentWizard().getSubjectDN();
		lb.setText("There are no candidates for subject alternative names "+
				(dn!=null?"for the Entry "+dn+".":""));
		}
		
		//create a composite with alt name selection and extensions		
		csrContentsBrowser = new CSRContentsBrowser(csrContenstComposite, SWT.NONE,altNames,otherNames, clearanceProvider, sourceOfCandidateNames);
		// Restores the earlier choices so that a user who comes back keeps their selection.
		csrContentsBrowser.selectSubjectAltNames(previouslySelectedAltNames);
		
		csrContentsBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		csrContentsBrowser.addModifyListener(csrOptionsChanged);
		// The composite must lay out again to place the new children.
		csrContenstComposite.layout();
		
		checkIfDefault();
	}
	public void setClearanceProvider(
			CSRContentsBrowser.ICustomClearanceProvider clearanceProvider) {
		// Affects only browsers created after this call, including the next
		// setAltNamesAndExtensions rebuild.
		this.clearanceProvider = clearanceProvider;
	}
	
	
}
