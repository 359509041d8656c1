/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CertificatePair;
import com.briritix.swt.widgets.ListBrowser;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A list of cross-certificate pairs, one row each with the subjects of its two certificates, and a Details
 * button, enabled while a pair is selected, whose action the caller sets.
 */
public class CertificatePairListBrowser extends Composite {

	private final ListBrowser<CertificatePair> list;
	private final Button details;

	/** @param heading a heading above the list, or null for none */
	public CertificatePairListBrowser(Composite parent, int style, String heading) {
		super(parent, style);
		setLayout(new GridLayout());
		if (heading != null)
			new Label(this, SWT.NONE).setText(heading);
		list = new ListBrowser<CertificatePair>(this, SWT.NONE, new int[] { 50, 50 },
				new String[] { "Issued to this CA", "Issued by this CA" });
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		list.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<CertificatePair>() {
			public Image getImage(CertificatePair item, int col) {
				return null;
			}

			public String getText(CertificatePair item, int col) {
				return CertificatePairBrowser.describe(col == 0 ? item.getIssuedToThisCA() : item.getIssuedByThisCA());
			}
		});
		details = new Button(this, SWT.PUSH);
		details.setText("Details...");
		details.setEnabled(false);
		list.addSelectionChangedListener(e -> details.setEnabled(getSelected() != null));
	}

	public void addSelectionChangedListener(ISelectionChangedListener l) {
		list.addSelectionChangedListener(l);
	}

	public void addDoubleClickListener(IDoubleClickListener l) {
		list.addDoubleClickListener(l);
	}

	/** Sets what pressing Details does. */
	public void setDetailsButtonListener(SelectionListener l) {
		details.addSelectionListener(l);
	}

	public void addCertificatePair(CertificatePair pair) {
		list.addItem(pair);
	}

	public void clearAll() {
		list.clearAll();
	}

	/** @return the pair selected, or null */
	public CertificatePair getSelected() {
		return list.getSelected();
	}

	public void setSelected(CertificatePair pair) {
		list.setSelected(pair);
	}
}
