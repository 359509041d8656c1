/*
 * Handles the cross certificate pair attribute. Instead of one browser for a selected value, it
 * lists every value of the inherited attrValList in a lazily built list browser. Pairs are created
 * with a New button, and they are edited through ShowCertPairDialog from the Details button or a
 * double-click. Each accepted edit updates attrValList, recomputes the attribute and redisplays
 * the list with the edited pair selected. Load, save and validate work like the other editors,
 * using CertificatePair parsing.
 */
package com.briritix.dsapigui.x509;

import com.briritix.crypto.x509.CertificatePair;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapigui.FieldCheckers;
import com.briritix.swt.SWTUtil;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.dialogs.ShowCertPairDialog;
import com.briritix.x509gui.widgets.CertificatePairBrowser;
import com.briritix.x509gui.widgets.CertificatePairListBrowser;

import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PkiCertificatePairEditor extends BasePkiAttributeEditor
{
    /**
     * Built on demand inside the inherited attrComposite by displayAttribute, and rebuilt whenever
     * SWTUtil.isWidgetThere reports it missing.
     */
    private CertificatePairListBrowser cPairBrowser;

    public PkiCertificatePairEditor(Composite parent, AttributeType type)
    {
        super(parent, type);
    }

    /**
     * Opens the pair dialog with issued-by and issued-to field checkers taken from the entry, and
     * applies the result to attrValList. For example, if an existing pair A is edited into B and
     * B's DER is not already listed, A is removed and B appended. If B is already listed, an error
     * is shown and nothing changes. If A comes back equal and isNew is false, the list is left as
     * it is but still recomputed and redisplayed.
     */
    private void modifyCertPair(CertificatePair certPair, boolean isNew)
    {
        final FieldCheckers issuedByCheckers = FieldCheckers.createIssuedByFieldCheckers(entry);
        final FieldCheckers issuedToCheckers = FieldCheckers.createIssuedToFieldCheckers(entry);

        ShowCertPairDialog dlg = new ShowCertPairDialog(getShell(), certPair,
                issuedByCheckers.getFieldCheckers(), issuedToCheckers.getFieldCheckers(), null, true);

        if (dlg.open() != Dialog.CANCEL) {
            CertificatePair newPair = dlg.getModifiedPair();
            // The list is searched with a new Bytes wrapper around the modified pair's DER, not
            // with a stored instance.
            BasePkiAttributeEditor.Bytes newBytes = new BasePkiAttributeEditor.Bytes(newPair.getDERBytes());

            if (!certPair.equals(newPair) || isNew) {
                if (attrValList.contains(newBytes)) {
                    MessageDialog.openError(getShell(), "Attribute Exists", "This certificate pair already exists for this entry");
                    // Returning here skips computeAttribute, so the attribute keeps its previous
                    // values.
                    return;
                } else {
                    // A new pair has no earlier value to replace, so it is only appended.
                    if (!isNew)
                        attrValList.remove(new BasePkiAttributeEditor.Bytes(certPair.getDERBytes()));
                    attrValList.add(newBytes);
                }
            }

            // The attribute is rebuilt from the updated list before the redisplay selects the
            // edited pair's bytes.
            computeAttribute();
            displayAttribute(newBytes);
        }
    }

    /**
     * Selection changes refresh the inherited buttons. The Details button and a double-click both
     * reopen the selected pair as an existing value, with isNew false.
     */
    private void setupCertPairBrowser()
    {
        cPairBrowser = new CertificatePairListBrowser(attrComposite, SWT.NONE, null);
        cPairBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        cPairBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event)
            {
                correctButtons();
            }
        });

        cPairBrowser.setDetailsButtonListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                CertificatePair certPair = cPairBrowser.getSelected();
                modifyCertPair(certPair, false);
            }
        });

        cPairBrowser.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event)
            {
                CertificatePair certPair = cPairBrowser.getSelected();
                modifyCertPair(certPair, false);
            }
        });
    }

    /**
     * Unlike the other editors, an unparseable value leaves this browser empty rather than showing
     * a placeholder label.
     */
    @Override
    protected Composite createBrowser(Composite parent, byte[] bytes)
    {
        CertificatePairBrowser browser = new CertificatePairBrowser(parent, SWT.NONE);

        try {
            CertificatePair certPair = new CertificatePair(bytes);
            browser.setCertificatePair(certPair);

            // an invalid value leaves the browser empty
        } catch (CryptoException ex) {
        }

        return browser;
    }
    
    /**
     * Adds a New button that starts from a pair with both parts null. It passes isNew true, so the
     * result is checked for duplicates and appended rather than replacing a value.
     */
    @Override
    protected void createEditorSpecificButtons(Composite parent)
    {
        Composite buttComp = new Composite(parent, SWT.NONE);
        SWTUtil.setGridLayout(buttComp, 1);
        Button newButton = new Button(buttComp, SWT.PUSH);
        newButton.setText("New...");
        newButton.setToolTipText("Create a new certificate pair");
        newButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e)
            {
                // create a blank certificate pair
                CertificatePair certPair = new CertificatePair(null, null);
                modifyCertPair(certPair, true);
            }
        });
    }

    /**
     * Replaces the base single-value display by rebuilding the whole list from attrValList on
     * every call. Values that fail to parse are left out of the list, while the pair whose bytes
     * equal newlySelectedBytes is remembered for selection.
     */
    @Override
    protected void displayAttribute(Bytes newlySelectedBytes)
    {
        if (!SWTUtil.isWidgetThere(cPairBrowser))
            setupCertPairBrowser();

        CertificatePair newlySelectedPair = null;
        cPairBrowser.clearAll();

        for (Bytes bytes : attrValList) {
            byte[] pairBytes = bytes.bytes;
            CertificatePair certPair;

            try {
                certPair = new CertificatePair(pairBytes);
                cPairBrowser.addCertificatePair(certPair);

                if (bytes.equals(newlySelectedBytes))
                    newlySelectedPair = certPair;

                // values that cannot be parsed are not listed
            } catch (CryptoException ex) {
            }
        }

        // setSelected is only called when a listed value matched the requested bytes.
        if (newlySelectedPair != null)
            cPairBrowser.setSelected(newlySelectedPair);

        // Forces the scrolled area to take up the list's new size.
        SWTUtil.forceScrollerRelayout(attrComposite);
    }

    @Override
    protected String getPKIObjectName()
    {
        return "certificate pair";
    }
    
    /**
     * Maps the selected pair back to its position in attrValList through its DER bytes. Returns -1
     * when nothing is selected, and also when indexOf finds no match.
     */
    @Override
    protected int getSelectedAttrIndex()
    {
        CertificatePair currentPair = cPairBrowser.getSelected();

        if (currentPair != null) {
            Bytes currentBytes = new Bytes(currentPair.getDERBytes());
            return attrValList.indexOf(currentBytes);
        }

        return -1;
    }
    
    /**
     * The widget check comes first because the list browser may not have been built yet.
     */
    @Override
    protected boolean isAttributeValueSelected()
    {
        return SWTUtil.isWidgetThere(cPairBrowser) && cPairBrowser.getSelected() != null;
    }

    @Override
    protected LoadCryptoObjectCallback loadObject()
    {
        // Returns the DER encoding of the pair read from the chosen file, or null when the dialog
        // returns no file.
        return new LoadCryptoObjectCallback() {
            public byte[] loadObject() throws CryptoException
            {
                String file = SWTUtil.showFileDialog("Load Certificate Pair", "cpair.der", null,
                                        new String[]{"der", "pem"}, getShell(), false);
                
                if (file != null) {
                    CertificatePair certPair = new CertificatePair(file);
                    return certPair.getDERBytes();
                } else {
                    return null;
                }
            }
        };
    }

    @Override
    protected SaveCryptoObjectCallback saveObject()
    {
        return new SaveCryptoObjectCallback() {
            public void saveDerObject(byte[] objectBytes) throws IOException
            {
                String file = SWTUtil.showFileDialog("Save Certificate Pair", "cpair.der", null,
                                                new String[]{"der", "pem"}, getShell(), true);
                if (file != null)
                    BriritixUtil.writeToFile(file, objectBytes);
            }

            // Re-parses the bytes to produce PEM text, rethrowing a parse failure as an
            // IOException with the same message.
            public void savePemObject(byte[] objectBytes) throws IOException
            {
                String file = SWTUtil.showFileDialog("Save Certificate Pair", "cpair.pem", null,
                                                new String[]{"pem", "der"}, getShell(), true);
                if (file != null) {
                    try {
                        CertificatePair certPair= new CertificatePair(objectBytes);
                        BriritixUtil.writeToFile(file, certPair.getPem().getBytes());
                    } catch (CryptoException ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }
        };
    }

    /**
     * Reports true exactly when the bytes build a CertificatePair.
     */
    @Override
    protected boolean validate(byte[] bytes)
    {
        try {
            new CertificatePair(bytes);
            return true;
        } catch (CryptoException ex) {
            return false;
        }
    }
}
