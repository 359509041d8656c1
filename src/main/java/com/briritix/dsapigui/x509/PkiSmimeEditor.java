/*
 * Shows, loads, saves and validates a PKCS#7 S/MIME attribute value. createBrowser parses the
 * value and hands its user certificate to a certificate browser widget, or falls back to a
 * placeholder label when parsing fails. The load and save callbacks move the object between files
 * and DER bytes through file dialogs, and PEM output is produced by re-parsing the DER bytes.
 */
package com.briritix.dsapigui.x509;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.PKCS7Content;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapigui.FieldCheckers;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.widgets.BriritixCertificateBrowser;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * CMS PKCS#7 S/MIME editor.
 *
 */
public class PkiSmimeEditor extends BasePkiAttributeEditor
{
    public PkiSmimeEditor(Composite parent, AttributeType type)
    {
        super(parent, type, true);
    }

    @Override
    protected Composite createBrowser(Composite parent, byte[] value)
    {
        try {
            // Parsing comes first, so bytes that aren't valid PKCS#7 throw CryptoException
            // straight into the placeholder branch and no browser is built.
            final PKCS7Content pkcs7cert = new PKCS7Content(value);

            FieldCheckers fields = null;
            // Field checkers are only built when an entry is set; otherwise the browser receives
            // null checkers.
            if (entry != null)
                fields = FieldCheckers.createCertificateFieldCheckers(entry);

            BriritixCertificateBrowser browser;
            browser = new BriritixCertificateBrowser(
                    parent,
                    SWT.NONE,
                    fields != null ? fields.getFieldCheckers() : null,
                    true,
                    true);
            // Only the user certificate taken from the PKCS#7 content is displayed.
            browser.setCertificate(pkcs7cert.getUserCertificate());
            return browser;
        } catch (CryptoException e) {
            // Not a parseable certificate.
            Composite c = new Composite(parent, SWT.NONE);
            // The grid layout with grabbing, centered layout data keeps the message in the middle
            // of whatever space the editor gets.
            c.setLayout(new GridLayout());
            Label l = new VLabel(c, SWT.NONE);
            l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
            l.setText("< Invalid S/MIME Certificate Value >");
            return c;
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
            public byte[] loadObject() throws CryptoException
            {
                String filename = SWTUtil.showFileDialog(
                        "Load Certificate", //$NON-NLS-1$
                        "certificate.crt", //$NON-NLS-1$
                        null,
                        new String[] { "crt", "pem" }, //$NON-NLS-1$ //$NON-NLS-2$
                        getShell(),
                        false);

                // A null filename ends the load with null rather than an exception, so callers
                // must handle a null result.
                if (filename == null)
                    return null;

                try {
                    return new PKCS7Content(filename).getDERBytes();
                } catch (IOException e) {
                    // The IOException is rethrown as CryptoException, the only checked exception
                    // loadObject declares; only the message is carried over.
                    throw new CryptoException(e.getMessage());
                }
            }
        };
    }

    @Override
    protected SaveCryptoObjectCallback saveObject()
    {
        return new SaveCryptoObjectCallback() {
            public void saveDerObject(byte[] derBytes) throws IOException
            {
                String filename = SWTUtil.showFileDialog(
                        "Save Certificate", //$NON-NLS-1$
                        "p7certificate.p7b", //$NON-NLS-1$
                        null,
                        new String[] { "p7b", "pem" }, //$NON-NLS-1$ //$NON-NLS-2$
                        getShell(),
                        true);

                if (filename == null)
                    return;

                // The DER bytes are written unchanged, whatever extension the user picked.
                BriritixUtil.writeToFile(filename, derBytes);
            }

            public void savePemObject(byte[] derBytes) throws IOException
            {
                String filename = SWTUtil.showFileDialog(
                        "Save Certificate", //$NON-NLS-1$
                        "p7certificate.pem", //$NON-NLS-1$
                        null,
                        new String[] { "pem", "p7b" }, //$NON-NLS-1$ //$NON-NLS-2$
                        getShell(),
                        true);

                if (filename == null)
                    return;

                try {
                    // The DER bytes are parsed again to produce the PEM text, so invalid bytes
                    // fail here before any file is written.
                    PKCS7Content p7 = new PKCS7Content(derBytes);
                    BriritixUtil.writeToFile(filename, p7.getPem().getBytes());
                } catch (CryptoException e) {
                    // Parse failures become IOException to fit the exception savePemObject
                    // declares.
                    throw new IOException(e.getMessage());
                }
            }
        };
    }

    @Override
    protected boolean validate(byte[] data)
    {
        try {
            // Validation is only a parse attempt, and the parsed object is discarded.
            new PKCS7Content(data);
            return true;
        } catch (CryptoException e) { }

        // Reached only when parsing threw CryptoException.
        return false;
    }
}
