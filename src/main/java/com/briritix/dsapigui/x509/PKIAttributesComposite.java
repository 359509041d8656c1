/*
 * Shows editors for the PKI attributes of one directory entry and collects what the user changes.
 * displayEntry clears the inner composite and builds either the CA editor set or the user editor
 * set, as chosen by DsapiX509Utils.isCATypeEntry. Each editor's change callback writes its rebuilt
 * attribute into a MapEntry working copy and then forwards the event to the single registered
 * listener. getChanges turns that copy back into an Entry and diffs it against the entry first
 * displayed. displayInfoLabel swaps the editors for a wrapped message label.
 */
package com.briritix.dsapigui.x509;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.ChangeEntry;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapi.util.DsapiX509Utils;
import com.briritix.dsapi.util.MapEntry;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PKIAttributesComposite extends Composite
{
    /**
     * Working copy of the displayed entry that editor callbacks write into and getChanges reads
     * back; it is rebuilt on every displayEntry, so edits made to a previous entry are dropped.
     */
    private MapEntry mapEntry;
    private Composite attrComposite;
    /**
     * The entry exactly as passed to displayEntry, kept as the baseline that getChanges diffs
     * against.
     */
    private Entry entry;
    private IChangeListener changeListener;
    /**
     * Assigned only by createInfoComposite, so it points at a live label only after
     * displayInfoLabel has run.
     */
    private VLabel lbl;

    public PKIAttributesComposite(Composite comp, int style)
    {
        super(comp, style);

        SWTUtil.setGridLayout(this, 1);

        // The x509 editors (or the info label) are placed in a separate composite
        // that fills the available space.
        attrComposite = new Composite(this, SWT.NONE);
        attrComposite.setLayout(new GridLayout());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        attrComposite.setLayoutData(gd);
    }

    /**
     * Stores the baseline entry and a fresh working copy before any editor is built, because the
     * editors' initialise calls and their callbacks both use these fields.
     */
    public void displayEntry(Entry entry) {
        this.entry = entry;
        mapEntry = new MapEntry(entry);
        // Disposes the previous editors or info label so attrComposite holds only the set built
        // below.
        SWTUtil.removeAllChildren(attrComposite);

        if (DsapiX509Utils.isCATypeEntry(entry)) {
            createPkiCaComposite(attrComposite);
        } else {
            createPkiUserComposite(attrComposite);
        }

        attrComposite.layout();

        // this is in addition to attrComposite.layout()
        // it re-lays out all descendants so that the composite
        // follows the size of the newly created editors
        layout(true, true);
    }

    public void displayInfoLabel(String message) {
        SWTUtil.removeAllChildren(attrComposite);
        createInfoComposite(attrComposite);
        // lbl is the label createInfoComposite just made, so the text can only be set after that
        // call.
        lbl.setText(message);
        // Lays out the scroll composite holding the label first, so the wrapped text has its size
        // before attrComposite itself is laid out.
        lbl.getParent().layout();
        attrComposite.layout();
    }

    /**
     * Must follow displayEntry, since mapEntry is only created there; the result holds only the
     * attributes the editors replaced in the working copy.
     */
    public ChangeEntry getChanges() {
        Entry newEntry = mapEntry.toEntry();
        ChangeEntry changeEntry = ChangeEntry.diff(entry, newEntry);
        return changeEntry;
    }

    public void setChangeListener(IChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private void createInfoComposite(Composite parent) {
        Composite rootComp = SWTUtil.createCompositeWithScrollBars(parent, 1);
        lbl = new VLabel(rootComp, SWT.WRAP);
        lbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
    }

    /**
     * The CA set stacks four editors in one scrollable column: CA certificate, CRL, authority
     * revocation list and cross certificate pair. Each editor gets its listener before initialise
     * reads its values from the entry.
     */
    private void createPkiCaComposite(Composite parent) {
        Composite rootComp = SWTUtil.createCompositeWithScrollBars(parent, 1);

        final PkiCertificateEditor caCertEditor = new PkiCertificateEditor(rootComp, DSAttrType.caCertificate);
        caCertEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        caCertEditor.setChangeListener(new IChangeListener() {
            public void updateOccurred() {
                Attribute attr = caCertEditor.getAttribute();

                // Unlike the other editors in this class, the listener here is notified even when
                // the editor returns no attribute.
                if (attr != null)
                    mapEntry.replace(attr);
                notifyChangeListener();
            }
        });
        caCertEditor.initialise(entry);

        final PkiCRLEditor crlEditor = new PkiCRLEditor(rootComp, DSAttrType.certificateRevocationList);
        crlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        crlEditor.setChangeListener(new IChangeListener() {
            public void updateOccurred() {
                Attribute attr = crlEditor.getAttribute();

                // A null attribute leaves the working copy untouched and sends no notification.
                if (attr != null) {
                    mapEntry.replace(attr);
                    notifyChangeListener();
                }
            }
        });
        crlEditor.initialise(entry);

        final PkiCRLEditor arlEditor = new PkiCRLEditor(rootComp, DSAttrType.authorityRevocationList);
        arlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        arlEditor.setChangeListener(new IChangeListener() {
            public void updateOccurred() {
                Attribute attr = arlEditor.getAttribute();

                if (attr != null) {
                    mapEntry.replace(attr);
                    notifyChangeListener();
                }
            }
        });
        arlEditor.initialise(entry);

        final PkiCertificatePairEditor cpairEditor = new PkiCertificatePairEditor(rootComp, DSAttrType.crossCertificatePair);
        cpairEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        cpairEditor.setChangeListener(new IChangeListener() {
            public void updateOccurred() {
                Attribute attr = cpairEditor.getAttribute();

                if (attr != null) {
                    mapEntry.replace(attr);
                    notifyChangeListener();
                }
            }
        });
        cpairEditor.initialise(entry);
    }

    /**
     * The user set has two editors, for the user certificate and the S/MIME certificate, each
     * wired the same way as in the CA set.
     */
    private void createPkiUserComposite(Composite parent) {
        Composite rootComp = SWTUtil.createCompositeWithScrollBars(parent, 1);

        final PkiCertificateEditor certEditor = new PkiCertificateEditor(rootComp, DSAttrType.userCertificate);
        certEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        certEditor.setChangeListener(new IChangeListener() {
            public void updateOccurred() {
                Attribute attr = certEditor.getAttribute();

                if (attr != null) {
                    mapEntry.replace(attr);
                    notifyChangeListener();
                }
            }
        });
        certEditor.initialise(entry);

        final PkiSmimeEditor smimeEditor = new PkiSmimeEditor(rootComp, DSAttrType.smimeCertificate);
        smimeEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        smimeEditor.setChangeListener(new IChangeListener() {
            public void updateOccurred() {
                Attribute attr = smimeEditor.getAttribute();

                if (attr != null) {
                    mapEntry.replace(attr);
                    notifyChangeListener();
                }
            }
        });
        smimeEditor.initialise(entry);
    }

    /**
     * Does nothing while no listener has been registered.
     */
    private void notifyChangeListener() {
        if (changeListener != null)
            changeListener.updateOccurred();
    }
}
