package com.briritix.dsapigui.widgets;

import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Builds an LDAP filter that approximately matches the typed string against each attribute name in
 * defAttr, and reports changes in validity to an UpdateListener.
 */
public class SimpleFilterComposite extends Composite {
	private String[] defAttr;

	// The string last searched for. Retained statically between instances.
	private static String lastSimpleSearch = "Babs Jensen";

	// The current string being typed and searched for
	private String simpleSearch;

	// The "Simple" string entry field
	private Text simpleText;

	// The entry field that displays the filter that will be generated from simpleSearch
	private final Text filterText;

	private boolean isStateValid = true;
	private UpdateListener updateListener = null;
	
	public SimpleFilterComposite(Composite parent, String [] defAttr) {
		super(parent, SWT.NONE);

		this.defAttr = defAttr;
		setLayout(new GridLayout());

		VLabel vlabel = new VLabel(this, SWT.WRAP);
		vlabel.setText("Enter the string you want to search for. A search filter will be generated based on the string you enter.");
		vlabel.setToolTipText("The string you enter will be converted to an LDAP search filter which uses it as the attribute value for an approximate match against some commonly used attribute names");	
		vlabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		simpleText = new Text(this, SWT.BORDER);
		simpleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		simpleText.setText(lastSimpleSearch);
		simpleText.addModifyListener(new ModifyListener() {
			/**
			 * When the text in the "Simple" text field is changed, validate it, construct the filter
			 * from it and change the colours of the text field so that currently valid text
			 * is shown on the standard background, and invalid text on the error background
			 */
			@Override
			public void modifyText(ModifyEvent e) {
				simpleSearch = simpleText.getText();
				validate();
			}
		});

		// fill out the next two rows
		new VLabel(this, SWT.NONE);
		new VLabel(this, SWT.NONE);

		VLabel label = new VLabel(this, SWT.WRAP);
		label.setText("Generated Filter");

		filterText = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
		filterText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

		// The listener was added after setText, so it never ran for the initial text. This must
		// follow the creation of filterText, which validate writes to.
		simpleSearch = lastSimpleSearch;
		validate();		
	}

	private void validate() {
		boolean newValid = true;
		if (simpleSearch.length() == 0)
			newValid = false;

		// The listener hears only about changes in validity, not every edit. Starting from true
		// means a non-empty initial string sends nothing.
		if (isStateValid != newValid) {
			isStateValid = newValid;
			if (updateListener != null)
				updateListener.updated(newValid);
		}
	
		String generatedFilter = getFilter();

		if (generatedFilter.length() == 0) {
			filterText.setText("");
			filterText.setToolTipText("No search string specified");
		}
		else {
			filterText.setText(generatedFilter);
			filterText.setToolTipText("The generated search filter may be selected and copied to the clipboard");
		}
		
		SWTUtil.showErrorColors(simpleText, ! isStateValid, false, "The string that will be searched for", "Please enter a string to be searched for", null);	
		// The wrapped, multi-line filter can change height, so the parent is laid out again.
		filterText.getParent().layout();
	}
	
	/**
	 * Also stores simpleSearch in the static lastSimpleSearch, so every keystroke becomes the
	 * default for the next instance. Example: defAttr {"cn","sn"} and "x" give
	 * "(|(cn~=x)(sn~=x))". A single attribute is still wrapped in "(|...)", and an empty defAttr
	 * yields "".
	 */
	public String getFilter() {
		lastSimpleSearch = simpleSearch;
		
		if (simpleSearch.length() == 0)
			return "";
		
		String filter = "";
		if (defAttr.length > 0) 
			filter = "(|";

		for (int i = 0; i < defAttr.length; i++) 
			filter += "(" + defAttr[i] + "~=" + BriritixUtil.encSpclChar(simpleSearch) + ")";
		
		if (defAttr.length > 0) 
			filter += ")";
		return filter;	
	}
	
	@Override
	public String toString() {
		return simpleSearch;
	}
	
	public void setUpdateListener(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	@Override
	public boolean setFocus() {
		simpleText.setFocus();
		// Selecting the text lets typing replace the previous search.
		simpleText.selectAll();
		return true;
	}
}
