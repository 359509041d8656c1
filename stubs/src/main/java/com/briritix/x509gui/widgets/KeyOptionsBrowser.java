/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * The options of a new key: its algorithm, and its size in bits or, for
 * ECDSA, its curve. The default is RSA of 2048 bits. Its modify listeners
 * hear each change.
 */
public class KeyOptionsBrowser extends Composite {

	private final Combo algorithm, size;
	private final Label sizeLabel;

	public KeyOptionsBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		new Label(this, SWT.NONE).setText("Key algorithm");
		algorithm = new Combo(this, SWT.READ_ONLY);
		for (BRIRITIX_SUPPORTED_KEY_TYPES t: BRIRITIX_SUPPORTED_KEY_TYPES.values())
			algorithm.add(t.name());
		sizeLabel = new Label(this, SWT.NONE);
		size = new Combo(this, SWT.READ_ONLY);
		algorithm.addListener(SWT.Selection, e -> {
			sizes();
			modified();
		});
		size.addListener(SWT.Selection, e -> modified());
		resetToDefaultOptions();
	}

	/** Offers the sizes, or the curves, of the algorithm chosen, the default first chosen. */
	private void sizes() {
		size.removeAll();
		if (getAlgorithm().equals(BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA.name())) {
			sizeLabel.setText("Curve");
			for (String c: CryptoUtils.getEcCurves().keySet())
				size.add(c);
			size.select(0);
		} else {
			sizeLabel.setText("Key size");
			for (CryptoUtils.KEYSIZE k: CryptoUtils.KEYSIZE.values())
				size.add(String.valueOf(k.getValue()));
			size.select(size.indexOf(String.valueOf(CryptoUtils.KEYSIZE.KEYSIZE_2048.getValue())));
		}
		layout();
	}

	private void modified() {
		notifyListeners(SWT.Modify, new Event());
	}

	public void addModifyListener(ModifyListener listener) {
		addListener(SWT.Modify, e -> listener.modifyText(new ModifyEvent(e)));
	}

	/** @return true if RSA of 2048 bits is chosen */
	public boolean areDefaultSelcted() {
		return getAlgorithm().equals(BRIRITIX_SUPPORTED_KEY_TYPES.RSA.name()) && getKeySize() == CryptoUtils.KEYSIZE.KEYSIZE_2048.getValue();
	}

	public void resetToDefaultOptions() {
		algorithm.select(algorithm.indexOf(BRIRITIX_SUPPORTED_KEY_TYPES.RSA.name()));
		sizes();
		modified();
	}

	/** @return RSA, DSA or ECDSA */
	public String getAlgorithm() {
		return algorithm.getText();
	}

	/** @return the size of an RSA or DSA key in bits; 0 for ECDSA, whose curve gives it */
	public int getKeySize() {
		return getEcCurve() == null ? Integer.parseInt(size.getText()) : 0;
	}

	/** @return the curve of an ECDSA key, or null for the other algorithms */
	public String getEcCurve() {
		return getAlgorithm().equals(BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA.name()) ? size.getText() : null;
	}
}
