/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * A list of certificates, each with the file it came from; a certificate
 * already listed is not added again. Double-clicking one shows it; its modify
 * listeners hear each change of the selection.
 */
public class CertificateListBrowser extends Composite {

	private record Entry(SSLCertificate cert, String file) {
	}

	private final ListBrowser<Entry> list;

	/** @param fileHeader the heading of the column of file names */
	public CertificateListBrowser(Composite parent, int style, String fileHeader) {
		super(parent, style);
		setLayout(new FillLayout());
		list = new ListBrowser<Entry>(this, SWT.NONE, new int[] {30, 35, 35}, new String[] {fileHeader, "Subject", "Issuer"});
		list.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<Entry>() {
			public Image getImage(Entry item, int col) {
				return null;
			}

			public String getText(Entry item, int col) {
				return col == 0 ? item.file() : col == 1 ? item.cert().getSubjectDN() : item.cert().getIssuerDN();
			}
		});
		list.addSelectionChangedListener(e -> notifyListeners(SWT.Modify, new Event()));
		list.addDoubleClickListener(e -> {
			SSLCertificate cert = getSelectedCert();
			if (cert != null)
				new ShowCertificateDialog(getShell(), cert, "Certificate " + cert.getSubjectDN()).open();
		});
	}

	public void addModifyListener(ModifyListener listener) {
		addListener(SWT.Modify, e -> listener.modifyText(new ModifyEvent(e)));
	}

	/** Adds a certificate read from a file, unless the same certificate is listed already. */
	public void addCertificate(SSLCertificate cert, String filename) {
		for (Entry e: list) {
			if (e.cert().equals(cert))
				return;
		}
		list.addItem(new Entry(cert, filename));
	}

	public void clearCertificateList() {
		list.clearAll();
		notifyListeners(SWT.Modify, new Event());
	}

	/** @return the certificate selected, or null */
	public SSLCertificate getSelectedCert() {
		Entry e = list.getSelected();
		return e == null ? null : e.cert();
	}

	/** @return the file of the certificate selected, or null */
	public String getSelectedExtraInfo() {
		Entry e = list.getSelected();
		return e == null ? null : e.file();
	}
}
