/*
 * Handles certificate-valued attributes for the base PKI attribute editor. Values are parsed as
 * SSLCertificate and shown in a certificate browser, which gets field checkers built from the
 * current entry when one is set. Loading a file stores its DER encoding and warns when the file
 * was PKCS#7. Saving writes DER as is or converts to PEM, and validation is a parse attempt.
 */
package com.briritix.dsapigui.x509;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapigui.FieldCheckers;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PkiCertificateEditor extends BasePkiAttributeEditor
{
    public PkiCertificateEditor(Composite parent, AttributeType type)
    {
        super(parent, type);
    }

    /**
     * Always returns a composite: a certificate browser when the bytes parse, otherwise a
     * composite holding only a placeholder label.
     */
    @Override
    protected Composite createBrowser(Composite parent, byte[] bytes)
    {
        try {
            SSLCertificate sslCert = new SSLCertificate(bytes);
            FieldCheckers fieldCheckers = null;

            // With no entry the checkers stay null, and the browser below is passed null instead
            // of a checker list.
            if (entry != null) {
                fieldCheckers = FieldCheckers.createCertificateFieldCheckers(entry);
            }

            BriritixCertificateBrowser browser = new BriritixCertificateBrowser(parent, SWT.NONE, fieldCheckers != null ? fieldCheckers.getFieldCheckers() : null, true, true);
            browser.setCertificate(sslCert);

            return browser;

        // An invalid value is shown as a placeholder label
        } catch (CryptoException ex) {
            Composite invalidComp = new Composite(parent, SWT.NONE);
            GridLayout layout = new GridLayout();
            invalidComp.setLayout(layout);
            VLabel invalidLbl = new VLabel(invalidComp, SWT.NONE);
            invalidLbl.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
            invalidLbl.setText("< Invalid Certificate Value >");
            return invalidComp;
        }
    }

    @Override
    protected String getPKIObjectName()
    {
        return "certificate";
    }

    @Override
    protected LoadCryptoObjectCallback loadObject()
    {
        return new LoadCryptoObjectCallback() {
            // Returns null when the dialog gives no file. A parse failure propagates as
            // CryptoException to the caller of the callback.
            public byte[] loadObject() throws CryptoException
            {
                String file = SWTUtil.showFileDialog("Load Certificate", "certificate.crt", null,
                        new String[] {"crt", "pem"}, getShell(), false);

                if (file != null) {
                    SSLCertificate cert = new SSLCertificate(file);

                    // For a PKCS#7 file only the extracted certificate's DER is returned below,
                    // and the warning tells the user the rest of the file was ignored.
                    if (cert.isSignedPKCS7Certificate()) {
                        MessageDialog.openWarning(
                                getShell(),
                                "PKCS#7 Certificate Type",
                                "The specified file is a PKCS#7 file.\n" +
                                "The \"X.509 User Certificate\" has been extracted and the other contents were ignored.");
                    }

                    // The value stored is the certificate's DER re-encoding, whatever form the
                    // file held it in.
                    return cert.getDERBytes();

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
                String file = SWTUtil.showFileDialog("Save Certificate", "certificate.crt", null,
                        new String[] {"crt", "pem"}, getShell(), true);

                if (file != null) {
                    BriritixUtil.writeToFile(file, objectBytes);
                }
            }

            // Re-parses the stored bytes to produce PEM text, turning a parse failure into an
            // IOException with the same message.
            public void savePemObject(byte[] objectBytes) throws IOException
            {
                String file = SWTUtil.showFileDialog("Save Certificate", "certificate.pem", null,
                        new String[]{"pem", "crt"}, getShell(), true);

                if (file != null) {
                    try {
                        SSLCertificate cert = new SSLCertificate(objectBytes);
                        BriritixUtil.writeToFile(file, cert.getPem().getBytes());
                    } catch (CryptoException ex) {
                        throw new IOException(ex.getMessage());
                    }
                }
            }
        };
    }

    /**
     * Reports true exactly when the bytes build an SSLCertificate.
     */
    @Override
    protected boolean validate(byte[] bytes)
    {
        try {
            new SSLCertificate(bytes);
            return true;
        } catch (CryptoException ex) {
            return false;
        }
    }
}
