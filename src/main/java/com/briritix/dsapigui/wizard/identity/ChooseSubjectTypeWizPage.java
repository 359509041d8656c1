package com.briritix.dsapigui.wizard.identity;

import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The first wizard page. It asks whether the user want to create an identity for her own use
 * or for another user.
 */
public class ChooseSubjectTypeWizPage extends CIWizPage {	
	
	public final static String pageName = "ChooseSubjectTypeWizPage";

	private final static int USER_UNKNOWN = 0;
	private final static int USER_ME = 1;
	private final static int USER_OTHER = 2;
	
	/**
	 * The page starts in the unknown state, so it stays incomplete until a radio button is chosen.
	 */
	private int state = USER_UNKNOWN;
	
	private Button meButton = null;
	private Button someoneElseButton = null;	
	
	/**
	 * A direct reference to the parent wizard.
	 */
	private CreateIdentityWizard parentWizard;
		

	/**
	 * Creates the wizard page.
	 * @param parentWizard The wizard which contains this page.
	 */
	public ChooseSubjectTypeWizPage(CreateIdentityWizard parentWizard) {		
		super(pageName);
		this.parentWizard = parentWizard;
		setTitle("Decide who will use this identity");
		setDescription("You may create an identity for your own use, or for another user");		
	}

	public void createControl(Composite parent) {		
		Composite mainComposite = new Composite(parent, SWT.NONE);		
		mainComposite.setLayout(new GridLayout());

		setControl(mainComposite);
		
		VLabel staticInfoLabel = new VLabel(mainComposite, SWT.NONE);
		staticInfoLabel.setText("This identity is for");
		
		// Creates me button
		meButton = new Button(mainComposite, SWT.RADIO);
		meButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				checkState();				
			}
		});
		meButton.setText("the currently logged in user on this system");

		// Creates someone else button
		if (someoneElseButton != null) {
			someoneElseButton.dispose();
			someoneElseButton = null;
		}
		someoneElseButton = new Button(mainComposite, SWT.RADIO);
		someoneElseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				checkState();				
			}
		});
		someoneElseButton.setText("a different user, or someone on another system");		

		// Neither radio button is selected on creation, so this initial call marks the page
		// incomplete.
		checkState();
	}
	
	/*---------------------------------------------------------------------*/
	/*         Public and private methods related to the widget.           */
	/*---------------------------------------------------------------------*/
	
	/**
	 * Sets the state of the wizard page. If no button is selected
	 * the page is not complete. It is called when the page is created
	 * and each time the user toggles a button in the panel of this page.
	 */
	private void checkState() {
		// Both buttons must already exist. That holds because this method is called only after
		// both are created.
		if (meButton.getSelection()) 
			state = USER_ME;
		else if (someoneElseButton.getSelection())
			state = USER_OTHER;
		else
			state = USER_UNKNOWN;
		
		setPageComplete(state != USER_UNKNOWN);
	}	
		
	/**
	 * @return True if the identity is created for someone else than
	 * the current user, false if is for its own.
	 */
	public boolean isForSomeoneElse() {
		return state == USER_OTHER;
	}		
	
	/*---------------------------------------------------------------------*/
	/*             Overridden method from the super class.                 */
	/*---------------------------------------------------------------------*/
	
	/**
	 * Guess which will be the next page when the "Next" button is pressed.
	 */
	public IWizardPage getNextPage() {
		// JFace may call getNextPage when it refreshes the buttons, not only when Next is pressed,
		// so updateLastPage can run many times.
		parentWizard.updateLastPage();
		// Pages are looked up by literal names. getPage returns null if no page with that name was
		// added.
		if (state == USER_OTHER)
			return parentWizard.getPage("GetP12FileLocationWizPage");
		else
			return parentWizard.getPage("SaveIdentityWizPage");
	}
	
}
