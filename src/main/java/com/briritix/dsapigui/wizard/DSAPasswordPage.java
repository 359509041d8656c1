/*
 * Wizard page that shows one editable password per password parameter of a creation template, plus
 * a superuser password when the template has no manager DN, and writes each valid edit back into
 * that template. The wizard pushes a template through templateUpdate and the page builds its
 * widgets in createControl; both paths rebuild the fields, so they appear whichever call comes
 * second. Edits update the template and then ask the wizard to refresh it through updateTemplate.
 * Buttons copy or save a plain-text dump of the passwords, and an optional check box chooses
 * SCRAM-SHA-1 or cleartext hashing.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.config.DSACreationTemplate.PWParam;
import com.briritix.dsapi.config.DSACreationTemplate.PasswordHash;
import com.briritix.dsapi.config.Schema;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.PasswordModifyComposite;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;

public class DSAPasswordPage extends WizardPage implements DSASetupWizard.ITemplateListener {
	public static final String pageName = DSAPasswordPage.class.getSimpleName();
	private final IUpdateTemplate wiz;
	private DSACreationTemplate ct;
	private final int SPACER = 5;
	/**
	 * Chooses singular or plural wording in button and dialog text; it stays true until a template
	 * has been counted.
	 */
	private boolean onlyOnePassword = true;
	private boolean hideScramSha1;

	private Composite container;
	private List<Field> fields = new ArrayList<Field>();
	/**
	 * Set only while updateToGUI rebuilds the fields, so that modify events fired during the
	 * rebuild do not write back to the template or call the wizard.
	 */
	private boolean loading_gui;
	/**
	 * When non-null, the page uses the authentication title and locks every password field except
	 * the superuser one.
	 */
	private DN masterDN;
	private Button scramButton = null, plainButton = null;
	
	public DSAPasswordPage(IUpdateTemplate wiz, DN masterDN) {
		super(pageName);
		this.wiz = wiz;
		this.masterDN = masterDN;
		if (masterDN == null) {
			setTitle ("Password configuration");
			setDescription ("Passwords are auto-generated, but can be modified here if required");
		} else {
			setTitle ("Authentication configuration");
			setDescription ("Review authentication for the new Directory Server");
		}
	}

	@Override
	public void templateUpdate (DSACreationTemplate ct) {
		this.ct = ct;
		// Counts the passwords shown: for example, two parameters and no manager DN give n = 3
		// (plural wording), while no parameters and no manager DN give n = 1 (singular).
		int n = ct.pwparams == null ? 0 : ct.pwparams.size();
		if (ct.manager_dn == null)
			n++;
		onlyOnePassword = (n == 1);
		hideScramSha1 = ct.hideScramSha1;
		updateToGUI();
	}
	
	@Override
	public void portcheckUpdate() {
	}

	private void updateToGUI() {
		// Returns until both a template and the container exist, so the first of templateUpdate
		// and createControl does nothing here and the second builds the fields.
		if (ct == null || container == null)
			return;
		loading_gui = true;
		recreateFields();
		loading_gui = false;
	}
	
	private void updateFromGUI() {
		// The wizard re-reads page state into its template before completeness is rechecked.
		wiz.updateTemplate();
		setPageComplete (isPageComplete());
	}

	@Override
	public void createControl(Composite parent) {
		container  = new Composite(parent, SWT.NONE);
		container.setLayout (new GridLayout());
		container.setLayoutData (new GridData (GridData.FILL_BOTH));
		setControl (container);
		recreateFields();
	}
	
	/** One editable password entry shown on the page */
	private static class Field {
		PasswordModifyComposite tx;
		PWParam pp;
		String label;
		boolean error;
		
		Field (DSACreationTemplate ct, PWParam pp) {
			this.pp = pp;
			if (pp == null)
				label = "Superuser: " + Schema.d3SuperUserDN;
			else {
				label = pp.label + ": " + ct.relocateDN (pp.dn);
			}
		}
	}
	
	private void recreateFields() {
		// Disposes every child and clears the field list so each rebuild starts empty and
		// isPageComplete sees only the current fields.
		for (Control c : container.getChildren())
			c.dispose();
		
		fields.clear();
		final Composite svc = SWTUtil.createCompositeWithScrollBars(container, 1);
		
		if (ct == null) {
			new VLabel(svc,  SWT.NONE) .setText ("(no passwords to configure)");
			return;
		}
		
		// This explanation appears only when the page has a master DN and the template also has a
		// manager DN.
		if (masterDN != null && ct.manager_dn != null) {
			VLabel lb = new VLabel(svc,  SWT.WRAP);
			lb.setText(
					"A new bind profile will be configured for the Directory Server which will " +
					"use the same authentication as the supplier or master DSA.\n");
			lb.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
		}
		
		for (PWParam pp : ct.pwparams)
			fields.add (new Field(ct, pp));
		if (ct.manager_dn == null)
			fields.add (new Field (ct, null));
		
		boolean first = true;
		for (final Field f : fields) {
			VLabel lb = new VLabel(svc,  SWT.WRAP);
			lb.setText(f.label);
			GridData gd = new GridData (SWT.LEFT, SWT.CENTER, true, false);
			// Only the first label sits flush; each later label is indented by SPACER pixels.
			gd.verticalIndent = first ? 0 : SPACER;
			lb.setLayoutData (gd);
			
			first = false;

			final PasswordModifyComposite pwdComposite = new PasswordModifyComposite(svc, "Password", false, true, false, null);
			pwdComposite.setDefaultPasswordValue (f.pp == null ? ct.superuser_password : f.pp.password);
			f.tx = pwdComposite;
			pwdComposite.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false));
			pwdComposite.setModifyPasswordListener (new ModifyListener() {
				@Override
				public void modifyText (ModifyEvent ev) {
					String p = null;
					// An incomplete password only refreshes completeness, so the template keeps
					// the last complete value.
					f.error = !pwdComposite.isComplete();
					if (f.error)
						setPageComplete (isPageComplete());
					else {
						p = pwdComposite.getNewPassword();
						// Outside a rebuild, the new value goes to the superuser password or to
						// the field's own parameter, and then the wizard is updated.
						if (!loading_gui) {
							if (f.pp == null)
								ct.superuser_password = p;
							else
								f.pp.password = p;
							updateFromGUI();
						}
					}
					pwdComposite.showColorsOnText (f.error, "Password cannot be blank", "");
				}
			});
			pwdComposite.showColorsOnText (!pwdComposite.isComplete(), "Password cannot be blank", "");
			// Without a master DN every field is editable; with one, only the superuser field is.
			pwdComposite.setPasswordTextEnabled (masterDN == null || f.pp == null);
		}
		
		/* Create buttons for copying to clipboard / saving to file */
		
		Composite buttonsC = new Composite(svc, SWT.NONE);
		GridData gd = new GridData (SWT.FILL, SWT.CENTER, true, false);
		gd.verticalIndent = SPACER;
		buttonsC.setLayoutData (gd);
		GridLayout gl = new GridLayout (2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		buttonsC.setLayout (gl);

		Button tmpButton = new Button (buttonsC, SWT.PUSH);
		tmpButton.setText ("Copy password" + (onlyOnePassword ? "" : "s") + " to clipboard");
		tmpButton.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent e) {
				copyToClipboard();
			}
		});
		tmpButton.setLayoutData (new GridData (SWT.RIGHT, SWT.CENTER, true, false));
		
		tmpButton = new Button (buttonsC, SWT.PUSH);
		tmpButton.setText ("Save password" + (onlyOnePassword ? "" : "s") + " to file");
		tmpButton.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent e) {
				saveToFile();
			}
		});
		tmpButton.setLayoutData (new GridData (SWT.RIGHT, SWT.CENTER, false, false));
		
		// The hashing group spans both button columns and appears only when the template does not
		// hide SCRAM-SHA-1.
		if (!hideScramSha1) {
			Group lastGroup = new Group (buttonsC, SWT.NONE);
			lastGroup.setText ("Password Hashing");
			lastGroup.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, true, 2, 1));
			lastGroup.setLayout (new GridLayout());
			
			VLabel lb = new VLabel(lastGroup,  SWT.WRAP);
			lb.setLayoutData (new GridData (SWT.FILL, SWT.FILL, true, false));
			lb.setText ("Hashed passwords are more secure, but are not compatible with " +
				"password-based SASL mechanisms other than PLAIN, LOGIN and SCRAM-SHA-1.\n" +
				"\n" +
				"Note that while non-hashed passwords may be recovered from the DSA database, " +
				"hashed passwords are NOT recoverable.");
			
			scramButton = new Button (lastGroup,  SWT.CHECK);
			scramButton.setText ("Hash all passwords using SCRAM-SHA-1");
			scramButton.setToolTipText ("Configure the DSA so that passwords for user entries will be hashed using SCRAM-SHA-1");
			// Any value other than SCRAM_SHA_1, null included, is reset to CLEARTEXT, so the null
			// check in isPageComplete passes once this box is shown.
			if (ct.passwordHash == PasswordHash.SCRAM_SHA_1)
				scramButton.setSelection (true);
			else {
				ct.passwordHash = PasswordHash.CLEARTEXT;
				scramButton.setSelection (false);
			}
			scramButton.addSelectionListener (new SelectionAdapter( ) {
				@Override
				public void widgetSelected (SelectionEvent ev) {
					// Unticking selects CLEARTEXT, so a hash value is always set after any click.
					ct.passwordHash = scramButton.getSelection() ? PasswordHash.SCRAM_SHA_1 : PasswordHash.CLEARTEXT;
					updateFromGUI();
				}
			});
		}
		
		setPageComplete (isPageComplete());
		SWTUtil.forceScrollerRelayout (container);
	}
	
	private void copyToClipboard() {
		SWTUtil.setClipboardText(passwordDump());
		MessageDialog.openInformation(getShell(), "Password" + (onlyOnePassword ? "" : "s") + " copied to Clipboard", "Password details have been copied to the clipboard.");
	}
	
	private void saveToFile() {
		// Nothing is written unless the user confirms and then picks a file name; cancelling
		// either dialog returns at once.
		if (!MessageDialog.openConfirm(getShell(), "Saving password" + (onlyOnePassword ? "" : "s") + " to file",
			"This operation will save the selected password" + (onlyOnePassword ? "" : "s") + " to a file. " +
			"You will be prompted for the file's name. " +
			"The file protection will be set to restrict file " +
			"access, but you must take appropriate " +
			"steps to ensure that the file contents remain secure.\n" +
			"\n" +
			"Are you sure you want to do this?"))
		{
			return;
		}
		FileDialog fd = new FileDialog (getShell(), SWT.SAVE);
		fd.setText ("Select File to Write Password Details To");
		fd.setFilterPath (Briritix.getUserWorkingDir());
		fd.setFileName ("passwords.txt");
		fd.setFilterExtensions (new String[]{ "*.txt", "*.*" });
		String name = fd.open();
		if (name == null)
			return;
		File f = new File(name);

		Integer oldUmask = null;
		try {
			// An existing file is deleted first because FileWriter would keep that file's current
			// permissions; a new file takes the restricted umask.
			if (f.exists()) {
				if (!f.delete())
					throw new IOException ("Unable to delete existing copy of " + f);
			}
			// A null result means owner-only access could not be set, so the write is abandoned
			// with an error instead.
			if ((oldUmask = Briritix.setUmaskOwnerOnlyAccess()) == null)
				throw new IOException ("It was not possible to create a file with the correct permissions");
			FileWriter fw = new FileWriter (f);
			fw.write (passwordDump());
			fw.close();
		} catch (IOException ioe) {
			MessageDialog.openError(getShell(), "Unable to Save File", "Saving passwords to a file failed:\n\n    " + ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
			return;
		} finally {
			// The umask is restored only if it was changed, whether the write succeeded or failed.
			if (oldUmask != null)
				Briritix.restoreUmask (oldUmask);
		}
		
		MessageDialog.openInformation(getShell(), "Password" + (onlyOnePassword ? "" : "s") + " saved to file", "The password details have been saved to the file:\n\n    " + name);
	}
	
	/**
	 * Each entry takes three lines: the label indented two spaces, then the relocated DN and the
	 * password indented four, for example "  Superuser", the superuser DN, then the superuser
	 * password.
	 */
	private String passwordDump() {
		StringBuilder sb = new StringBuilder();
		sb.append ("Passwords:\n");
		for (PWParam pp : ct.pwparams) {
			sb.append ("  " + pp.label + "\n");
			sb.append ("    " + ct.relocateDN (pp.dn) + "\n");
			sb.append ("    " + pp.password + "\n");
		}
		if (ct.manager_dn == null) {
			sb.append ("  Superuser\n");
			sb.append ("    " + Schema.d3SuperUserDN + "\n");
			sb.append ("    " + ct.superuser_password + "\n");
		}
		return sb.toString();
	}
	
	@Override
	public boolean isPageComplete() {
		for (Field f : fields)
			if (f.error)
				return false;
		if (!hideScramSha1 && ct.passwordHash == null)
			return false;
		return true;
	}

}
