/*
 * Shows a dialog where the user picks one known DSA through an AccessPointDSAEditor and then adds
 * it as a peer entry through the PeerManager. The editor gets the DNs of all configured peers and
 * this DSA's own DN. Its update listener stores the chosen access point in a field and enables OK
 * only while one is selected. okPressed reads that field and runs the create as a background task,
 * and the dialog closes only if no exception was reported. Callers read getBPLModified afterwards
 * to learn whether the bind profile list was changed.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.PeerAuthData;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.dsapi.config.PeerEntry;
import com.briritix.dsapi.config.PeerManager;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapigui.widgets.AccessPointDSAEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.widgets.VLabel;

import java.util.HashSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Create new peer DSA in DSA configuration.
 */
public class NewPeerDialog extends Dialog {
    private DN selfDN;
    private AccessPoint ap = null;
    private PeerManager peerManager;
    /**
     * Reset at the start of each OK press and set by the task's exception handler, then checked
     * once the task has run.
     */
    private boolean opError;
    /**
     * Sticky flag: once the editor reports a bind profile list change it stays true, even if later
     * updates report none.
     */
    private boolean bplModified = false;

    /**
     * Passed to PeerManager.create after DSP_AUTH_DATA, so the argument order decides which
     * protocol gets Name mode in both directions.
     */
    private static final PeerAuthData DISP_AUTH_DATA = new PeerAuthData(PeerAuthMode.Name, PeerAuthMode.Name, null, null);
    private static final PeerAuthData DSP_AUTH_DATA = new PeerAuthData(PeerAuthMode.None, PeerAuthMode.None, null, null);

    private AccessPointDSAEditor apdEditor;

    public NewPeerDialog(Shell shell, DN selfDN, PeerManager peerManager) {
        super(shell);
        this.selfDN = selfDN;
        this.peerManager = peerManager;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Create new peer entry");
    }

    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout());

        VLabel label = new VLabel(area, SWT.WRAP);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        label.setText("\n" +
                "Create a peer entry in this DSA for one of the known DSAs from your bind profile list.\n" +
                "\n" +
                "Known DSAs which are already configured as peers are not shown.\n" +
                "\n");

        AccessPointDSAEditor.APDEOptions options = new AccessPointDSAEditor.APDEOptions();
        // A set, so each peer DSA DN is passed only once even if several entries share it.
        HashSet<DN> avoidPeers = new HashSet<DN>();
        for (PeerEntry peer : peerManager.get().values()) {
            avoidPeers.add(peer.getDSADN());
        }
        options.setAvoidPeers(avoidPeers);
        options.setSelfDN(selfDN);

        this.apdEditor = new AccessPointDSAEditor(area, SWT.NONE, null, options);
        this.apdEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.apdEditor.addUpdateListener(new UpdateListener() {
            public void updated(final boolean modified) {
                ap = apdEditor.getAccessPoint();
                // OK is enabled exactly while the editor yields a non-null access point, so
                // okPressed can dereference ap.
                getButton(IDialogConstants.OK_ID).setEnabled(ap != null);
                // Only copies the editor's flag while still false, which keeps an earlier true
                // from being overwritten.
                if (bplModified == false) {
                    bplModified = apdEditor.getBPLModified();
                }
            }
        });
        return area;
    }

    /**
     * Create new peer entry on OK being pressed. The dialog stays open if the
     * create fails.
     */
    protected void okPressed() {
        opError = false;

        // The opError check below runs right after syncStart returns, so it relies on the task and
        // its exception callback having finished by then.
        BackgroundTask.syncStart(new BackgroundTask("Adding peer DSA to config ...") {
            public void background() throws DSAPIException {
                peerManager.create(ap.getName(), ap.getPresentationAddress(), DSP_AUTH_DATA, DISP_AUTH_DATA);
            }

            public void foreground() {
            }

            @Override
            public boolean exception(final Exception e) {
                opError = true;
                // DSAPIException is shown to the user and reported as handled. Other exceptions
                // return false, but opError is already true, so the dialog stays open either way.
                if (e instanceof DSAPIException) {
                    MessageDialog.openError(getShell(), "Add peer DSA to config", e.getLocalizedMessage());
                    return true;
                }
                return false;
            }
        });

        // On failure the dialog stays open, which lets the user pick another DSA and press OK
        // again.
        if (!opError) {
            super.okPressed();
        }
    }

    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // Configure OK button after createButtonsForButtonBars() is called from super.createContents()
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        return contents;
    }

    protected Point getInitialSize() {
        // Fixes the width at 64 average characters and lets the shell compute the height that the
        // wrapped label and editor need at that width.
        int width = convertWidthInCharsToPixels(64);
        return getShell().computeSize(width, SWT.DEFAULT);
    }

    /**
     * Used by callers of the dialog to indicate whether BPL has been modified.
     */
    public boolean getBPLModified() {
        return this.bplModified;
    }
}
