/*
 * Builds a search filter on two tabs, a simple form and an advanced one, and getFilter reads from
 * whichever tab is selected. Each tab reports its validity to a listener that stores it per tab
 * and forwards it to the single outside listener. Switching tabs re-sends the stored validity of
 * the new tab and moves focus into it. The tab in use when getFilter is called is kept in a static
 * field, so the next instance opens on it.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.AttributeType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class FilterOptComposite extends Composite {
	
	/**
	 * Tabs are mapped to constants by position, so this order must match the order the tabs are
	 * added: index 0 is SIMPLE and 1 is ADVANCED.
	 */
	private static enum TabSelection {SIMPLE, ADVANCED};
	
	// This variable stores the last tab that the user used so that this can be
	// preselected when the dialog is reopened.
	private static TabSelection lastTabSelection = TabSelection.SIMPLE;
	private TabSelection tabSelection;
	
	private final AdvancedFilterComposite advancedFilterComposite;
	private final SimpleFilterComposite simpleFilterComposite;
	private boolean isSimpleFilterValid = true;
	private boolean isAdvancedFilterValid = true;
	private UpdateListener updateListener = null;
	
	/**
	 * Each entry is passed through AttributeType.getAlias twice. The advanced tab offers all
	 * seven, and the simple tab gets all but the first.
	 */
	private static final String[] defAttr = {
		AttributeType.getAlias(AttributeType.getAlias("2.5.4.6")),
		AttributeType.getAlias(AttributeType.getAlias("2.5.4.3")),
		AttributeType.getAlias(AttributeType.getAlias("0.9.2342.19200300.100.1.3")),
		AttributeType.getAlias(AttributeType.getAlias("2.5.4.10")),
		AttributeType.getAlias(AttributeType.getAlias("2.5.4.11")),
		AttributeType.getAlias(AttributeType.getAlias("2.5.4.4")),
		AttributeType.getAlias(AttributeType.getAlias("0.9.2342.19200300.100.1.1"))
	};

	public FilterOptComposite(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		
		final TabFolder tabFolder = new TabFolder(this, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Copies entries 1 to 6 into a six-slot array, running each through getAlias once more.
		String[] availableAttribs = new String[defAttr.length - 1];
		for(int i = 1; i < defAttr.length; i++) {
			availableAttribs[i - 1] = AttributeType.getAlias(defAttr[i]);
		}
		
		// Simple tab
		TabItem simpleTab = new TabItem(tabFolder, SWT.NONE);
		simpleTab.setText("Simple Search");
		simpleFilterComposite = new SimpleFilterComposite(tabFolder, availableAttribs);
		simpleFilterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		simpleFilterComposite.setUpdateListener(new UpdateListener() {
			
			@Override
			public void updated(boolean valid) {
				// The validity is forwarded whichever tab is showing, and the stored flag is what
				// a later tab switch re-sends.
				if(updateListener != null) {
					updateListener.updated(valid);
				}
				
				isSimpleFilterValid = valid;
			}
		});
		simpleTab.setControl(simpleFilterComposite);
		
		// Advanced tab
		TabItem advancedTab = new TabItem(tabFolder, SWT.NONE);
		advancedTab.setText("Advanced Search");
		advancedFilterComposite = new AdvancedFilterComposite(tabFolder, defAttr);
		advancedFilterComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		advancedFilterComposite.setUpdateListener(new UpdateListener() {
			
			@Override
			public void updated(boolean valid) {
				if(updateListener != null) {
					updateListener.updated(valid);
				}
				
				isAdvancedFilterValid = valid;
			}
		});
		advancedTab.setControl(advancedFilterComposite);
		
		// Add a selection listener to the tabFolder in order to set the
		// focus correctly and also update any update listeners
		tabFolder.addSelectionListener(new SelectionAdapter() { 
			@Override
			public void widgetSelected(SelectionEvent e)  {
				tabSelection = TabSelection.values()[tabFolder.getSelectionIndex()];
				
				if(updateListener != null) {
					// Update using the validity of the current tab
					if(tabSelection == TabSelection.ADVANCED) {
						updateListener.updated(isAdvancedFilterValid);
					} else {
						updateListener.updated(isSimpleFilterValid);
					}
				}
				
				setFocus();
			}} );	
		
		// Set the selection to the previous one used by the user and also
		// set the focus
		tabFolder.setSelection(lastTabSelection.ordinal());
		// SWT sends no selection event for a programmatic setSelection, so the starting tab is
		// recorded here directly.
		tabSelection = lastTabSelection;
		setFocus();
	}
	
	/**
	 * Correctly set the focus to the current tab
	 */
	public boolean setFocus() {
		if(tabSelection == TabSelection.ADVANCED) {
			advancedFilterComposite.setFocus();
		}
		else {
			simpleFilterComposite.setFocus();
		}

		return true;
	}

	public String getFilter() {
		// The remembered tab changes only here, so closing without reading the filter keeps the
		// previous choice.
		lastTabSelection = tabSelection;
		
		if(tabSelection == TabSelection.ADVANCED) {
			return advancedFilterComposite.getFilter();
		}
		else {
			return simpleFilterComposite.getFilter();
		}
	}
	
	@Override
	public String toString() {
		if(tabSelection == TabSelection.ADVANCED) {
			return advancedFilterComposite.toString();
		}
		else {
			return simpleFilterComposite.toString();
		}
	}
	
	public void setUpdateListener(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}
}
