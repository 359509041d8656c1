/*
 * Handles CRL-valued attributes for the base PKI attribute editor. Values are parsed as
 * CertificateRevocationList and shown in a CRLBrowser. Loading and saving go through file dialogs.
 * A value counts as valid only when it parses.
 */
package com.briritix.dsapigui.x509;

import com.briritix.crypto.x509.CertificateRevocationList;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.dsapi.AttributeType;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.CRLBrowser;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PkiCRLEditor extends BasePkiAttributeEditor
{
    public PkiCRLEditor(Composite parent, AttributeType type)
    {
        super(parent, type);
    }

    /**
     * Always returns a composite: a CRLBrowser when the bytes parse, otherwise a composite holding
     * only a centred placeholder label.
     */
    @Override
    protected Composite createBrowser(Composite parent, byte[] bytes)
    {
        try {
            CertificateRevocationList crl = new CertificateRevocationList(bytes);
            CRLBrowser browser = new CRLBrowser(parent, SWT.NONE, true);
            browser.setCertificateRevocationList(crl);
            return browser;

            // An invalid value is shown as a placeholder label
        } catch (CryptoException ex) {
            Composite invalidComp = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            invalidComp.setLayout(layout);
            VLabel invalidLbl = new VLabel(invalidComp, SWT.NONE);
            invalidLbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
            invalidLbl.setText("< Invalid CRL Value >");
            return invalidComp;
        }
    }

    @Override
    protected String getPKIObjectName()
    {
        return "CRL";
    }
    
    /**
     * The returned callback gives the DER encoding of the CRL read from the chosen file, or null
     * when the dialog returns no file.
     */
    @Override
    protected LoadCryptoObjectCallback loadObject()
    {
        return new LoadCryptoObjectCallback() {
            public byte[] loadObject() throws CryptoException
            {
                String file = SWTUtil.showFileDialog("Load CRL", "crl.crl", null,
                                    new String[]{"crl", "pem"}, getShell(), false);
                if (file != null) {
                    // The value stored is the re-encoding from getDERBytes, not the raw file
                    // content.
                    CertificateRevocationList crl = new CertificateRevocationList(file);
                    return crl.getDERBytes();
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
            // Writes the stored bytes to the file unchanged.
            public void saveDerObject(byte[] objectBytes) throws IOException
            {
                String file = SWTUtil.showFileDialog("Save CRL", "crl.crl", null,
                                        new String[]{"crl", "pem"}, getShell(), true);
                if (file != null)
                    BriritixUtil.writeToFile(file, objectBytes);
            }

            // Re-parses the bytes to produce PEM text. A parse failure is rethrown as an
            // IOException carrying only its message, so callers handle a single exception type.
            public void savePemObject(byte[] objectBytes) throws IOException
            {
                String file = SWTUtil.showFileDialog("Save CRL", "crl.pem", null,
                                        new String[]{"pem", "der"}, getShell(), true);
                if (file != null) {
                    try {
                        CertificateRevocationList crl = new CertificateRevocationList(objectBytes);
                        BriritixUtil.writeToFile(file, crl.getPem().getBytes());
                    } catch (CryptoException ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }
        };
    }

    /**
     * Reports true exactly when the bytes build a CertificateRevocationList; the parsed object is
     * discarded.
     */
    @Override
    protected boolean validate(byte[] bytes)
    {
        try {
            new CertificateRevocationList(bytes);
            return true;
        } catch (CryptoException ex) {
            return false;
        }
    }
}
