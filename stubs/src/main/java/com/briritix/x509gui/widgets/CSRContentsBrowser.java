/* Stand-in for the maker's library com.briritix.x509gui.widgets (see README). */
package com.briritix.x509gui.widgets;

import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.SubjectAltName;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * The choice of what a certificate signing request carries besides its
 * subject: a box to tick for each candidate subject alternative name, and one
 * for each candidate clearance, with, where a clearance provider is given,
 * the means to view a clearance and to add one the user chooses. By default
 * nothing is ticked. Its modify listeners hear each change.
 */
public class CSRContentsBrowser extends Composite {

	/** Gives the clearances a request may carry, chosen by the user. */
	public static interface ICustomClearanceProvider {

		OtherName getCustomClearance();

		void viewClearance(OtherName otherName);

		String getClearanceDescription(OtherName otherName);
	}

	private final ICustomClearanceProvider provider;
	private final List<Button> altNames = new ArrayList<Button>(), clearances = new ArrayList<Button>();
	private final Composite clearanceRows;

	/**
	 * @param altNames the candidate subject alternative names, or null
	 * @param otherNames the candidate clearances, or null
	 * @param provider gives clearances of the user's choice, or null for none
	 * @param source what the candidates come from, as in "the entry"
	 */
	public CSRContentsBrowser(Composite parent, int style, List<SubjectAltName> altNames, List<OtherName> otherNames,
			ICustomClearanceProvider provider, String source) {
		super(parent, style);
		this.provider = provider;
		setLayout(new GridLayout());
		Group names = group("Subject Alternative Names from the " + source);
		for (SubjectAltName n: altNames == null ? new ArrayList<SubjectAltName>() : altNames)
			this.altNames.add(box(names, n.toString(), n));
		if (this.altNames.isEmpty())
			new Label(names, SWT.NONE).setText("None");
		Group clearance = group("Clearance");
		clearanceRows = new Composite(clearance, SWT.NONE);
		clearanceRows.setLayout(new GridLayout(2, false));
		for (OtherName n: otherNames == null ? new ArrayList<OtherName>() : otherNames)
			addClearance(n);
		if (provider != null) {
			Button add = new Button(clearance, SWT.PUSH);
			add.setText("Add Clearance...");
			add.addListener(SWT.Selection, e -> {
				OtherName n = provider.getCustomClearance();
				if (n != null) {
					addClearance(n).setSelection(true);
					layout(true, true);
					modified();
				}
			});
		}
	}

	private Group group(String text) {
		Group g = new Group(this, SWT.NONE);
		g.setText(text);
		g.setLayout(new GridLayout());
		g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return g;
	}

	private Button box(Composite parent, String text, Object data) {
		Button b = new Button(parent, SWT.CHECK);
		b.setText(text);
		b.setData(data);
		b.addListener(SWT.Selection, e -> modified());
		return b;
	}

	private Button addClearance(OtherName n) {
		Button b = box(clearanceRows, provider == null ? n.toString() : provider.getClearanceDescription(n), n);
		clearances.add(b);
		if (provider != null) {
			Button view = new Button(clearanceRows, SWT.PUSH);
			view.setText("View...");
			view.addListener(SWT.Selection, e -> provider.viewClearance(n));
		} else {
			new Label(clearanceRows, SWT.NONE);
		}
		return b;
	}

	private void modified() {
		notifyListeners(SWT.Modify, new Event());
	}

	public void addModifyListener(ModifyListener listener) {
		addListener(SWT.Modify, e -> listener.modifyText(new ModifyEvent(e)));
	}

	/** @return true if nothing is ticked */
	public boolean areDefaultSelcted() {
		return selected(altNames).isEmpty() && selected(clearances).isEmpty();
	}

	/** Unticks everything. */
	public void resetToDefaultOptions() {
		for (Button b: altNames)
			b.setSelection(false);
		for (Button b: clearances)
			b.setSelection(false);
		modified();
	}

	/** @return true: any choice, none included, makes a request */
	public boolean isUserSelectionComplete() {
		return true;
	}

	/** Ticks the names given that are candidates. */
	public void selectSubjectAltNames(List<SubjectAltName> names) {
		for (Button b: altNames)
			b.setSelection(names != null && names.contains(b.getData()));
	}

	public List<SubjectAltName> getSelectedSubjectAltNames() {
		return selected(altNames);
	}

	/** @return the clearances ticked */
	public List<OtherName> getSelectedExtensions() {
		return selected(clearances);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> selected(List<Button> boxes) {
		List<T> chosen = new ArrayList<T>();
		for (Button b: boxes) {
			if (b.getSelection())
				chosen.add((T) b.getData());
		}
		return chosen;
	}
}
