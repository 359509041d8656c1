/*
 * Presents a dialog for listing, creating, modifying, copying, renaming and deleting the bind
 * profiles held in a shared BindProfileList, and can also let the user pick one to connect with.
 * The constructor installs a modify watcher on the list that refreshes the browser, and close puts
 * the previously installed watcher back. Each edit action changes both the on-screen ListBrowser
 * and the list, then marks saveRequired so that close writes the configuration once.
 * createDialogArea builds the widgets and fills the browser before JFace creates the button bar.
 * After the dialog returns, getSelection reports the profile the user last selected.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BindProfileModifyWatcher;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapigui.BindProfileUtils;
import com.briritix.dsapigui.IAppSettings;
import com.briritix.dsapigui.wizard.BindProfileWizard;
import com.briritix.dsapigui.x509.X509Manager;
import com.briritix.swt.MultiWindow;
import com.briritix.swt.dialog.BriritixWizardDialog;
import com.briritix.swt.dialog.StringDialog;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.Logger;

import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog whose OK button is labelled as the connect action; callers read getSelection after it
 * returns to learn which profile was chosen.
 */
public class BindManagerDialog extends Dialog {
	
	private static final Logger logger = Logger.getLogger();
	
	/**
	 * Shared profile store; every edit made here is mirrored into it, and close writes it out.
	 */
	private BindProfileList bpl = null;
	private ListBrowser<BindProfile> listBrowser = null;
	private Button connectButton = null;
	/**
	 * Set on every selection change, including to null when the selection is cleared, and returned
	 * by getSelection.
	 */
	private BindProfile lastSelected = null;
	/**
	 * When false, no connect button is created and double-clicking a profile does nothing.
	 */
	private boolean connect = true;
	private MultiWindow appWin = null;
	private Composite container = null;
	/**
	 * Exists only while the list has no passphrase; doEncrypt disposes it once a passphrase is
	 * set.
	 */
	private Button encryptButton = null;
	
	private IAppSettings applicationSettings;
	private Group configuredBindsGroup = null;

	/**
	 * Set by each completed edit; close saves only when it is true and clears it after a
	 * successful save.
	 */
	private boolean saveRequired = false;
	/**
	 * Cleared by the modify watcher callback installed in the constructor.
	 */
	private boolean canClose = true;
	
	/**
	 * The dialog can also support the "connect" function if required
	 * @param mainWindow the main display
	 * @param bindProfileList used to store the user's bind profile information
	 */
	public BindManagerDialog(MultiWindow mainWindow,BindProfileList bindProfileList, IAppSettings applicationSettings) {
		// Delegates with the connect button enabled and the default label.
		this(mainWindow, bindProfileList, applicationSettings, true);
	}
	
	/**
	 * The dialog can also support the "connect" function if required
	 * @param mainWindow the main display
	 * @param bindProfileList used to store the user's bind profile information
	 * @param connect if true a connect button is offered for the selected Bind Profile
	 */
	public BindManagerDialog(MultiWindow mainWindow,BindProfileList bindProfileList,IAppSettings applicationSettings, boolean connect) {
		// A null label makes the full constructor fall back to Connect.
		this(mainWindow, bindProfileList, applicationSettings, connect, null);
	}

	/**
	 * The dialog can also support the "connect" function if required
	 * @param mainWindow the main display
	 * @param bindProfileList used to store the user's bind profile information
	 * @param connect if true a connect button is offered for the selected Bind Profile
	 */
	public BindManagerDialog(MultiWindow mainWindow,BindProfileList bindProfileList,IAppSettings applicationSettings, boolean connect, String connectLabel) {
		super(mainWindow.shell);
		this.bpl = bindProfileList;
		appWin = mainWindow;
		this.applicationSettings = applicationSettings;
		this.connect = connect;
		this.connectLabel = connectLabel != null ? connectLabel : "Connect";
		
		// Keeps whichever watcher was installed before so close can restore it; the replacement
		// runs the callback below after a profile is modified.
		oldBindProfileModifyWatcher = bindProfileList.setBindProfileModifyWatcher(
				BindProfileUtils.getDefaultWatcherForBindProfile(mainWindow.getMultiApplication().getAppName(),
						new BindProfileModifyWatcher.PostBindProfileModifyAction() {
							public void postBindProfileModifyAction(boolean makeChanged, String passphrase) {
								// The passphrase is handed to X509Manager only when the callback
								// reports a change, but the browser is repopulated in either case.
								if (makeChanged)
									X509Manager.setSodiumPassphrase(passphrase);
								canClose = false;
								populateBindProfiles();
							}
				}
								));
	}
	
	/**
	 * Put back onto the list by close, on both the normal path and the save-failure path.
	 */
	private BindProfileModifyWatcher oldBindProfileModifyWatcher;
	private Composite bindButtonsComposite;

	@Override
	protected Control createDialogArea(Composite parent) {
		container = (Composite)super.createDialogArea(parent);
		FillLayout fillLayout = new FillLayout();
		fillLayout.spacing = 12;
		fillLayout.marginHeight = 8;
		fillLayout.marginWidth = 8;
		container.setLayout(fillLayout);
		configuredBindsGroup = new Group(container, SWT.NONE);
		GridLayout labeledLayout = new GridLayout();
		labeledLayout.numColumns = 2;
		labeledLayout.horizontalSpacing = 12;
		labeledLayout.verticalSpacing = 12;
		labeledLayout.marginHeight = 8;
		labeledLayout.marginWidth = 8;
		configuredBindsGroup.setLayout(labeledLayout);
		
		Composite inner = new Composite(configuredBindsGroup, SWT.NONE);
		final GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sixteen character rows give the browser its preferred height, and FILL with grab lets it
		// stretch beyond that.
		layoutData.heightHint = convertHeightInCharsToPixels(16);
		inner.setLayoutData(layoutData);
		inner.setLayout(new FillLayout());

		listBrowser = new ListBrowser<BindProfile>(inner,SWT.NONE);
		
		bindButtonsComposite = new Composite(configuredBindsGroup, SWT.NONE);
		bindButtonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 8;
		gridLayout.verticalSpacing = 8;
		gridLayout.marginHeight = 8;
		gridLayout.marginWidth = 8;
		bindButtonsComposite.setLayout(gridLayout);
		Button newBind = new Button(bindButtonsComposite, SWT.CENTER);
		newBind.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				doNew();
			}} );
		newBind.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		newBind.setText("New...");
		final Button modifyDSA = new Button(bindButtonsComposite, SWT.CENTER);
		modifyDSA.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				doModify();
			}} );
		modifyDSA.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		modifyDSA.setText("Modify...");
		// Buttons that act on a selection start disabled; the selection listener below enables
		// them.
		modifyDSA.setEnabled(false);
		final Button copyButton = new Button(bindButtonsComposite, SWT.CENTER);
		copyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				doCopy();
			}} );
		copyButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		copyButton.setText("Copy");
		copyButton.setEnabled(false);
		final Button rename = new Button(bindButtonsComposite, SWT.CENTER);
		rename.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		rename.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				doRename();
			}} );
		rename.setText("Rename...");	
		rename.setEnabled(false);
	
		final Button delete = new Button(bindButtonsComposite, SWT.CENTER);
		delete.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				doDelete();
			}} );
		delete.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		delete.setText("Delete");	
		delete.setEnabled(false);
		
		// Encrypt is offered only when the list has no passphrase yet.
		if(bpl.hasPassphrase()) {
			configuredBindsGroup.setText("Configured Binds (encrypted)");
		} else  {
			configuredBindsGroup.setText("Configured Binds (not encrypted)");
			encryptButton = new Button(bindButtonsComposite, SWT.CENTER);
			encryptButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					doEncrypt();
				}} );
			encryptButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			encryptButton.setText(" Encrypt... ");	
			encryptButton.setToolTipText("Sensitive data cannot be stored in the BindProfile file unless it is encrypted");
		}
		
		listBrowser.addSelectionChangedListener(
				new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent bindNameSelected) {
						lastSelected = listBrowser.getSelected();
						boolean isSelected = lastSelected != null;
						modifyDSA.setEnabled(isSelected);
						delete.setEnabled(isSelected);
						rename.setEnabled(isSelected);
						copyButton.setEnabled(isSelected);
						// Null while createDialogArea runs, because JFace builds the button bar
						// after the dialog area, and always null when connect is false.
						if(connectButton != null)
							connectButton.setEnabled(isSelected);
					}
				});

		if(connect)
			listBrowser.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent bindNameOpened) {
					// Acts like pressing Connect, which closes the dialog with OK while
					// lastSelected holds the clicked profile.
					buttonPressed(IDialogConstants.OK_ID);
				}});
		populateBindProfiles();

		// Select the first profile if nothing is selected yet
		if(listBrowser.getSelected() == null) {
			// Takes only the first item the browser iterates and then breaks; on an empty list
			// nothing gets selected.
			for(BindProfile bindProfile : listBrowser) {
				listBrowser.setSelected(bindProfile);
				break;
			}
		}

		return container;
	}

	private void populateBindProfiles() {
		// Rebuilds the browser from scratch; profiles that are not bindable are kept in the list
		// but not shown.
		listBrowser.clearAll();
		for (int i = 0; i < bpl.getCount(); i++) {
			BindProfile bindProfile = bpl.getProfile(i);
			if(bindProfile.isBindable()) {
				listBrowser.addItem(bindProfile);
			}
		}
		if(bpl.hasPassphrase()) {
			configuredBindsGroup.setText("Configured Binds (encrypted)");
		} else  {
			configuredBindsGroup.setText("Configured Binds (not encrypted)");
			// Disposes any earlier encrypt button so repeated refreshes never stack duplicates,
			// then lays out both composites so the new button gets space.
			if(encryptButton != null) {
				encryptButton.dispose();
			}
			encryptButton = new Button(bindButtonsComposite, SWT.CENTER);
			encryptButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					doEncrypt();
				}} );
			encryptButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			encryptButton.setText(" Encrypt... ");	
			encryptButton.setToolTipText("Sensitive data cannot be stored in the BindProfile file unless it is encrypted");
			bindButtonsComposite.layout();
			configuredBindsGroup.getParent().layout();
		}
	}



	private String connectLabel = "Connect";
	private String closeLabel = "Close";

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if(connect) {
			connectButton = createButton(parent, IDialogConstants.OK_ID, connectLabel, true);
			// The initial selection was made in createDialogArea before this button existed, so
			// its enabled state is set here from the current selection.
			connectButton.setEnabled(listBrowser != null && listBrowser.getSelected() != null);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, closeLabel, false);
	}

	@Override
	protected Point getInitialSize() {
		// Width is fixed at 72 average character widths, and the height is whatever the shell
		// needs at that width.
		int width = convertWidthInCharsToPixels(72);
		return getShell().computeSize(width, SWT.DEFAULT);
	}


	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Bind Profile Management");
	}

	protected void doCopy() {
		BindProfile objectSelected = listBrowser.getSelected();
		if (objectSelected == null) {
			return;
		}
		else {
			BindProfile copyBindProfile = new BindProfile(objectSelected);
			// Example: a profile named Prod becomes Prod COPY, and makeNameUnique may change it
			// further before it is added.
			copyBindProfile.setDisplayName(copyBindProfile.getDisplayName() + " COPY");
			try {
				// A copy that has an X509 identity gets a new identity generated from the same
				// identity and passphrase; if that fails the user sees an error and nothing is
				// added.
				if (copyBindProfile.getX509Identity() != null) {
					copyBindProfile.generateIdentity(copyBindProfile.getX509Identity(), copyBindProfile.getIdentityPassphrase());
				}
			} catch (IOException e) {
				logger.warning("Error while generating identity for the bind profile", e);
				MessageDialog.openError(getShell(), "Failed to copy bind profile", "Error while generating identity for the bind profile: " + e.getMessage());
				return;
			}
			bpl.makeNameUnique(copyBindProfile);
			listBrowser.addItem(copyBindProfile);
			listBrowser.setSelected(copyBindProfile);
			// The copy is already in the browser when addProfile runs; a failure there is rethrown
			// as an unexpected error rather than shown in a dialog.
			try {
				bpl.addProfile(copyBindProfile);
			} catch (OperationFailedException e1) {
				throw logger.unexpected(e1);
			}
			saveRequired = true;			
		}
	}
	
	protected void doModify() {
		BindProfile objectSelected = listBrowser.getSelected();
		if(objectSelected == null)
			return;
		// The wizard works on a fresh settings instance seeded with the selected profile's
		// settings, so the shared application settings object is not handed to it.
		IAppSettings appSettings = applicationSettings.getNewInstance();
		appSettings.setSettings(objectSelected.profileSettings);
		BindProfileWizard wizard = new BindProfileWizard(true, objectSelected, bpl.hasPassphrase(), X509Manager.getPasswordProvider(), X509Manager.getDefaultIdentityFinder(), appSettings);
		BriritixWizardDialog dialog = new BriritixWizardDialog(appWin.shell, wizard);
		dialog.open();
		BindProfile requestedBindProfile = wizard.getBindProfile();
		// A null result means the wizard produced no profile, and both the browser and the list
		// stay untouched.
		if(requestedBindProfile==null)
			return;
		// The original leaves both the browser and the list before the wizard's profile is made
		// unique and added to them.
		listBrowser.removeItem(objectSelected);
		bpl.removeBindProfile(objectSelected);
		bpl.makeNameUnique(requestedBindProfile);
		listBrowser.addItem(requestedBindProfile);
		listBrowser.setSelected(requestedBindProfile);
		try {
			bpl.addProfile(requestedBindProfile);
		} catch (OperationFailedException e) {
			throw logger.unexpected(e);
		}
		saveRequired = true;
	}

	protected void doNew() {
		// A null profile starts the wizard empty, and the passphrase flag tells it whether the
		// list is encrypted.
		BindProfileWizard wizard = new BindProfileWizard(true, null, bpl.hasPassphrase(), X509Manager.getPasswordProvider(), X509Manager.getDefaultIdentityFinder(), applicationSettings.getNewInstance());
		BriritixWizardDialog dialog = new BriritixWizardDialog(appWin.shell, wizard);
		dialog.open();
		BindProfile requestedBindProfile = wizard.getBindProfile();
		if(requestedBindProfile == null) {
			return;
		}
		
		// Follows the same order as doModify: make the name unique, show and select the profile,
		// then add it to the list.
		bpl.makeNameUnique(requestedBindProfile);
		listBrowser.addItem(requestedBindProfile);
		listBrowser.setSelected(requestedBindProfile);
		try { bpl.addProfile(requestedBindProfile); } catch (OperationFailedException e) { throw logger.unexpected(e); }
		saveRequired = true;				
	}
	
	protected void doRename() {
		BindProfile objectSelected = listBrowser.getSelected();
		if(objectSelected == null) {
			return;
		}
		StringDialog renamed = new StringDialog(getShell(), "Rename Bind Profile", "Enter new name", null, objectSelected.getDisplayName()) {
			// Rejects blank or whitespace-only names; for valid input, result holds the trimmed
			// text, so "  Lab  " becomes "Lab".
			public void validate() {
				String text = this.text.getText().trim();
				this.is_error =  (text.length() == 0);
				if(!this.is_error) {
					this.result = text;
				}
		}};
		if(renamed.open() == Window.CANCEL) {
			return;
		}

		// The profile object is renamed in place and is only taken out of and put back into the
		// browser so it shows the new name; nothing is removed from or added to bpl.
		listBrowser.removeItem(objectSelected);
		objectSelected.setDisplayName(renamed.getString());
		bpl.makeNameUnique(objectSelected);
		listBrowser.addItem(objectSelected);
		listBrowser.setSelected(objectSelected);

		saveRequired = true;				
	}

	protected void doDelete() {
		BindProfile objectSelected = listBrowser.getSelected();
		if(objectSelected == null) {
			return;
		}
		// No confirmation is asked; the removal takes effect in memory and reaches disk when close
		// saves.
		listBrowser.removeItem(objectSelected);
		bpl.removeBindProfile(objectSelected);
		saveRequired = true;				
	}

	protected void doEncrypt() {
		// A null passphrase or PIN means the user backed out, so nothing changes.
		String passphraseOrPin = BindProfileUtils.encryptBindProfile(true);
		if (passphraseOrPin == null) {
			return;
		}
		bpl.setPassphrase(passphraseOrPin);
		saveRequired = true;
		configuredBindsGroup.setText("Configured Binds (encrypted)");
		// Once a passphrase is set the button is disposed, and populateBindProfiles recreates it
		// only while the list has no passphrase.
		encryptButton.dispose();
		configuredBindsGroup.layout();
	}

	/**
	 * Returns the profile selected at the last selection change, which can be null if nothing was
	 * ever selected.
	 */
	public BindProfile getSelection() {
		return lastSelected;
	}
	
	@Override
	public boolean close() {
		if (!canClose)
			canClose = true;
		
		// Saves at most once per close; on IOException the user is warned that the file may not be
		// complete, and the dialog still closes with the previous watcher restored.
		if(saveRequired) {
			try { 
				bpl.saveConfiguration();
				saveRequired = false;
				if (!canClose)
					return false;
			} 
			catch (IOException e1) { 
				final String message = "Failed to save " + BriritixBindProfiles.getBriritixBindProfileFilename() + " : " + e1;
				logger.warning(message);
				MessageDialog.openError(getShell(), "Failed to write bind profile data", "An error occurred when writing " + BriritixBindProfiles.getBriritixBindProfileFilename() 
						+ ". The file may not have been saved correctly" + "\n" + e1);
				bpl.setBindProfileModifyWatcher(oldBindProfileModifyWatcher);
				return super.close();
			}
		}
		// Also reached when nothing needed saving, so the previous watcher is restored on every
		// path that closes the dialog.
		bpl.setBindProfileModifyWatcher(oldBindProfileModifyWatcher);
		return super.close();
	}

}
