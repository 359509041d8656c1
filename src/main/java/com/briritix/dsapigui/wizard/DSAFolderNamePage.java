/*
 * Wizard page that collects the management and user bind profile names and the new DSA's folder,
 * keeping them in the shared DSACreationTemplate. The wizard pushes a template through
 * templateUpdate, which fills defaults, rebuilds the widgets when the DN replacements change, and
 * loads the values into them. Each edit then runs updateFromGUI, which validates the fields,
 * writes changed values back and calls wiz.updateTemplate. createControl only makes the empty
 * container, so nothing is shown until a template arrives after it.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;

import java.io.File;
import java.util.List;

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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Text;

public class DSAFolderNamePage extends WizardPage implements DSASetupWizard.ITemplateListener
{
	public static final String pageName = DSAFolderNamePage.class.getSimpleName();

	@SuppressWarnings("unused")
	private final int INDENT = 20, SPACER = 5;

	private final BindProfileList bpl;
	private final IUpdateTemplate wiz;
	private DSACreationTemplate ct;
	private Composite top;
	private Text pathText;
	private Text displayNameText;
	private Text[] userBPNameText;
	/**
	 * Set while updateToGUI calls setText, so the modify listeners' calls to updateFromGUI return
	 * at once instead of writing half-loaded values back to the template.
	 */
	private boolean loading_gui;
	/**
	 * Combined hash of the DN parameter replacements the controls were last built for; 0 means
	 * they have not been built yet.
	 */
	private int dnparams_hash = 0;
	/**
	 * Leaf name of the default DSA folder under the data directory.
	 */
	private static final String dsaDirStr = "d3-db";

	public DSAFolderNamePage(IUpdateTemplate wiz)
	{
		super(pageName);
		this.wiz = wiz;
		// May be null; every use checks for null, and in that case names are neither made unique
		// nor checked for clashes.
		bpl = BriritixBindProfiles.getBindProfileList();
		setTitle("Bind Profile Names and Filesystem Location");
		setDescription("Use the suggested values, or enter your own");
	}

	@Override
	public void templateUpdate(DSACreationTemplate ct)
	{
		this.ct = ct;
		// ct can arrive before createControl; updateToGUI then does nothing.
		updateToGUI();
	}

	private void updateToGUI()
	{
		if(ct==null||top==null)
			return;

		// Fold the non-null replacement strings into one hash as 31*h + next; for example, hashes
		// 1 and 2 give 31*1+2 = 33. A change in any replacement changes the labels and DNs the
		// page shows.
		int hash = 0;
		for (DSACreationTemplate.DNParam dnparam : ct.dnparams)
		{
			if (dnparam.repl != null)
				hash = 31*hash+dnparam.repl.hashCode();
		}
		// Rebuild on a changed hash, on the first call, or when no label is set yet; a hash that
		// comes out 0 also matches the not-built state, so in that case it rebuilds every time.
		if (hash != dnparams_hash || dnparams_hash == 0 || ct.bp_label==null)
		{
			dnparams_hash = hash;
			// Reset the labels from the template, then make each one unique against the existing
			// bind profiles before any widget shows it.
			ct.initBPLabels();
			if (bpl != null)
			{
				ct.bp_label = bpl.makeNameUnique(ct.bp_label);
				for (DSACreationTemplate.UserBP userbp : ct.userbp_list)
					userbp.bp_label = bpl.makeNameUnique(userbp.bp_label);
			}
			// Must come before the setText calls below, because it creates pathText and sizes
			// userBPNameText to userbp_list.
			recreateControls();
		}

		loading_gui = true;
		try
		{
			// The default folder is the data directory plus d3-db. If the directory is writable,
			// the first of d3-db, d3-db-2 ... d3-db-99 that does not exist is used; if all exist,
			// the plain name stays and verifyInputPath then reports it as existing.
			if (ct.install_path == null)
			{
				ct.install_path = new File(Briritix.getDataDir()+dsaDirStr);
				File dataDir = new File(Briritix.getDataDir());
				if(dataDir.exists() && dataDir.isDirectory() && dataDir.canWrite())
				{
					String check = Briritix.getDataDir()+dsaDirStr;
					for (int i = 1; i <= 99; ++i)
					{
						File checkDir = new File(check+(i==1 ? "" : ("-"+i) ));
						if (!checkDir.exists())
						{
							ct.install_path = checkDir;
							break;
						}
					}
				}
			}
			pathText.setText(ct.install_path.getAbsolutePath());
			displayNameText.setText(ct.bp_label);
			// userBPNameText was built from this same list, so index i matches each entry.
			int i = 0;
			for(DSACreationTemplate.UserBP bp : ct.userbp_list)
				userBPNameText[i++].setText(bp.bp_label);
		}
		finally
		{
			loading_gui = false;
		}
		// Run once after loading to colour errors and copy the trimmed values back, since the
		// listeners were muted.
		updateFromGUI();
	}

	private void updateFromGUI()
	{
		if (loading_gui) return;

		// update error indicators and extract values from gui
		{
			String lbl = displayNameText.getText().trim();
			boolean err = lbl.length() == 0;
			String note = err ? "Empty name is invalid" : null;
			// A name counts as taken when makeNameUnique would change it.
			if (!err && bpl != null && !lbl.equals(bpl.makeNameUnique(lbl)))
			{
				err = true;
				note = "This bind profile name is already in use";
			}

			SWTUtil.showErrorColors(displayNameText, err, false);
			SWTUtil.setToolTip(displayNameText, note);
		}

		boolean modified = false;

		{
			int i = 0;
			for(DSACreationTemplate.UserBP bp : ct.userbp_list)
			{
				Text t = userBPNameText[i++];
				String lbl = t.getText().trim();
				// Write back only real changes, so modified stays false when nothing differs.
				if (!BriritixUtil.checkEqualsWhenNull(bp.bp_label, lbl))
				{
					bp.bp_label = lbl;
					modified = true;
				}
				boolean err = lbl.length() == 0;
				String note = err ? "Empty name is invalid" : null;
				if (!err && bpl != null && !lbl.equals(bpl.makeNameUnique(lbl)))
				{
					err = true;
					note = "This bind profile name is already in use";
				}
				SWTUtil.showErrorColors(t, err, false);
				SWTUtil.setToolTip(t, note);
			}
		}

		String path_note;
		File path_val;
		{
			String s = pathText.getText().trim();
			path_note = verifyInputPath(s);
			boolean err = path_note != null;
			// An invalid path stores null in the template, which keeps isPageComplete false.
			path_val = err ? null : new File(s);
			SWTUtil.showErrorColors(pathText, err, false);
			SWTUtil.setToolTip(pathText, path_note);
		}

		// Stored whether or not it was flagged above; isPageComplete tests only for an empty
		// label.
		if (!BriritixUtil.checkEqualsWhenNull(ct.bp_label, displayNameText.getText().trim()))
		{
			ct.bp_label = displayNameText.getText().trim();
			modified = true;
		}
		if (!BriritixUtil.checkEqualsWhenNull(ct.install_path, path_val))
		{
			ct.install_path = path_val;
			modified = true;
		}

		// Only real changes notify the wizard, so retyping the same text triggers no template
		// update.
		if (modified)
		{
			wiz.updateTemplate();
			setPageComplete(isPageComplete());
		}
	}

	@Override
	public void portcheckUpdate(){}

	@Override
	public void createControl(Composite parent)
	{
		top = new Composite(parent, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		top.setLayout(new GridLayout(2, false));
		setControl(top);
	}

	private void recreateControls()
	{
		// destroy existing controls in the container
		{
			// Dispose the old widgets first; the new ones are added in order to the same
			// two-column grid.
			Control[] sub = top.getChildren();
			for (Control s : sub)
				s.dispose();
		}

		if (ct == null) return;

		userBPNameText = new Text[ct.userbp_list.size()];

		VLabel l;
		l = new VLabel(top, SWT.WRAP);
		l.setText("Management bind profile name: Used to manage the DSA in M-Vault Console");
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		displayNameText = new Text(top, SWT.BORDER);
		displayNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		displayNameText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				updateFromGUI();
			}
		});

		int i=0;
		for(DSACreationTemplate.UserBP bp :  ct.userbp_list)
		{
			l = new VLabel(top, SWT.WRAP);
			l.setText("User bind profile name, for: "+(ct.relocateDN(bp.dn)));
			GridData ld = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			l.setLayoutData(ld);
			ld.verticalIndent = SPACER;
			Text t = new Text(top, SWT.BORDER);
			// Takes one of the two columns, leaving the second empty, so the next full-width label
			// starts a new row.
			t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			t.addModifyListener(new ModifyListener()
			{
				@Override
				public void modifyText(ModifyEvent e)
				{
					updateFromGUI();
				}
			});
			userBPNameText[i++] = t;
		}


		l = new VLabel(top, SWT.WRAP);
		l.setText("The folder which will contain the directory server's database and configuration (this folder will be created in order to initialize the DSA):");
		GridData ld = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		l.setLayoutData(ld);
		ld.verticalIndent = SPACER;
		pathText = new Text(top, SWT.BORDER);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		pathText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				updateFromGUI();
			}
		});

		Button bt = new Button(top, SWT.PUSH);
		bt.setText("Browse");
		bt.addSelectionListener(new SelectionAdapter()
		{
			@Override public void widgetSelected(SelectionEvent e)
			{
				String path = pathText.getText().trim();
				// An empty field falls back to the default folder name.
				if (!(path.length() > 0))
					path = Briritix.getDataDir()+dsaDirStr;

				// The dialog picks a parent directory; the current leaf name is kept and appended
				// to the choice.
				String leaf = new File(path).getName();

				// start the dialog in the nearest existing ancestor directory
				String inipath = path;
				// Walk up, for example from /a/b/d3-db where only /a exists to /a, so the dialog
				// starts in an existing directory.
				while (inipath!=null && !new File(inipath).isDirectory())
					inipath = new File(inipath).getParent();
				if (inipath == null)
					inipath = Briritix.getDataDir();

				DirectoryDialog dd = new DirectoryDialog(getShell(), SWT.SAVE);
				dd.setText("Select Directory to Write");
				dd.setFilterPath(inipath);
				String parentPath = dd.open();
				if (parentPath != null)
					pathText.setText(parentPath+File.separator+leaf);
			}
		});
		// Re-lay out the container so the rebuilt widgets are sized and shown.
		top.layout(true);
	}

	@Override
	public boolean isPageComplete()
	{
		// Checks only the template's stored values, which updateFromGUI keeps in step with the
		// fields.
		if (ct == null) return false;
		for(DSACreationTemplate.UserBP bp : ct.userbp_list)
		{
			if (bp.bp_label == null || bp.bp_label.length() == 0)
				return false;
		}
		if (ct.bp_label==null || ct.bp_label.length() == 0)
			return false;
		if (ct.install_path==null)
			return false;
		return true;
	}

	/**
	 * Returns null when the path can be created, otherwise a message for the tooltip. The path
	 * must not exist yet, and its parent must be an existing writable directory; for example, a
	 * bare relative name like foo has no parent and is rejected.
	 */
	private String verifyInputPath(String path)
	{
		if (path == null)
			return "Invalid null path string";
		File file = new File(path);
		File parentDir = file.getParentFile();
		if (file.exists())
			return "\""+file+"\" already exists";
		else if (parentDir == null)
			return "The path \""+path+"\" has no parent directory";
		else if (!parentDir.exists())
			return "The parent directory \""+parentDir+"\" does not exist";
		else if (!parentDir.isDirectory())
			return "\""+parentDir+"\" is not a directory";
		else if (!parentDir.canWrite())
			return "\""+parentDir+"\" is not writeable";
		else
			return null;
	}

}
