/*
 * Presents a JFace dialog that asks for a name for a new GDAM database. It pre-fills the first
 * "gdam" name with a number that the manager accepts and revalidates each edit to enable or
 * disable OK. On OK it creates the entry and reloads the session's info in a background task, and
 * stays open if creation failed. getGDAM() returns the created entry after a successful OK and
 * null otherwise.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMManager;
import com.briritix.dsapi.config.GDAMType;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewGDAMDialog extends Dialog {
    private static final Logger logger = Logger.getLogger();

    private BriritixDirectorySession ds = null;
    private GDAMManager gdamManager = null;
    /**
     * Holds the trimmed text of the name field while that text is valid, and null while it is not.
     */
    private String gdamName = null;
    private GDAMType gdamType = GDAMType.defaultGDAMType;
    private GDAMEntry gdam = null;
    /**
     * Set by the background task's exception handler and read right after syncStart returns, to
     * decide whether the dialog may close.
     */
    private boolean opError;

    public NewGDAMDialog(Shell shell, BriritixDirectorySession ds, GDAMManager gdamManager) {
        super(shell);
        this.ds = ds;
        this.gdamManager = gdamManager;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText("Create new GDAM database");

        Composite dialogComposite = (Composite) super.createDialogArea(parent);
        dialogComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.marginHeight = 8;
        layout.marginWidth = 8;
        layout.horizontalSpacing = 8;
        layout.verticalSpacing = 8;
        layout.numColumns = 2;
        dialogComposite.setLayout(layout);

        VLabel label = new VLabel(dialogComposite, SWT.WRAP);
        label.setText("Choose a suitable name for the new GDAM "
                + "that will be created in \"" + gdamManager.getGdamPath() + "\".\n\n"
                + "After the GDAM has been created, you can use "
                + "M-Vault Console" + " to " + "update its settings.\n");
        label.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false, 2, 1));

        label = new VLabel(dialogComposite, SWT.NONE);
        label.setText("GDAM name:");
        label.setLayoutData(new GridData(GridData.BEGINNING, SWT.CENTER, false, false));

        final Text nameText = new Text(dialogComposite, SWT.BORDER);
        nameText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        // Tries "gdam1", "gdam2" and so on until validateName stops throwing. The loop has no
        // upper bound, so it ends only when some name is accepted. Selecting the whole text lets
        // typing replace the suggestion.
        for (int i = 1;; i++) {
            try {
                gdamName = "gdam" + i;
                gdamManager.validateName(gdamName);
                nameText.setText(gdamName);
                nameText.setSelection(0, gdamName.length());
                break;
            } catch (ConfigOpFailedException e) {
                // Name not usable, try the next number
            }
        }
        // The listener is added after the pre-fill, so setting the suggested name does not run it.
        // This matters because the OK button does not exist yet while the dialog area is being
        // built.
        nameText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                boolean validName = false;
                // Validation runs on the trimmed text, so " gdam3 " is checked and stored as
                // "gdam3". A failing name gets the manager's message as its tooltip, error colors
                // and a disabled OK.
                String text = nameText.getText().trim();
                try {
                    gdamManager.validateName(text);
                    validName = true;
                    nameText.setToolTipText("");
                } catch (ConfigOpFailedException e1) {
                    nameText.setToolTipText(e1.getLocalizedMessage());
                }
                SWTUtil.showErrorColors(nameText, !validName, false);
                getButton(Dialog.OK).setEnabled(validName);
                gdamName = validName ? text : null;
            }
        });

        return dialogComposite;
    }

    @Override
    protected void okPressed() {
        // Reset on every press, so an error from a previous attempt does not keep the dialog open.
        opError = false;
        BackgroundTask.syncStart(new BackgroundTask("Creating new GDAM ...") {
            @Override
            public void background() throws DSAPIException {
                gdam = gdamManager.create(gdamName, gdamName, gdamType);
                // Reloads the session's info after creation so the session reflects the new
                // database.
                ds.loadBriritixInfo();
            }

            @Override
            public void foreground() {
            }

            @Override
            public boolean exception(Exception e) {
                logger.unexpected(e);
                // A DSAPIException counts as a failure only when the manager has no entry under
                // the name. For example, if creation succeeded and the reload threw, get() finds
                // the entry, no error is shown and the dialog closes.
                if (e instanceof DSAPIException) {
                    if (gdamManager.get(gdamName) == null) {
                        opError = true;
                        MessageDialog.openError(getShell(), "Create new GDAM", e.getLocalizedMessage());
                    }
                    return true;
                }
                return false;
            }
        });
        if (opError) { // We don't want to close the dialog
            return;
        }
        super.okPressed();
    }

    @Override
    protected Control createContents(Composite parent) {
        return super.createContents(parent);
    }

    @Override
    protected Point getInitialSize() {
        int width = convertWidthInCharsToPixels(64);
        return getShell().computeSize(width, SWT.DEFAULT);
    }

    public GDAMEntry getGDAM() {
        return gdam;
    }
}
