/*
 * Offers a labelled drop-down of GDAM entries taken from a session, plus a button that opens
 * NewGDAMDialog to create one. The list stays empty until setSessionDetails supplies a session
 * whose config manager and GDAM manager exist. That call fills the list and sets the enabled state
 * of the controls. Every rebuild and every user pick sets the selected entry and tells all
 * listeners whether one is selected. getGDAMAdded reports whether the dialog created an entry.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.GDAMEntry;
import com.briritix.dsapi.config.GDAMManager;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.dialog.NewGDAMDialog;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Displays and allows the user to select GDAMs.
 */
public class GDAMSelector extends Composite {

	private static final Logger logger = Logger.getLogger();
	
	private BriritixDirectorySession ds = null;
	private GDAMManager gdamManager = null;
	private HashMap<String, GDAMEntry> gdamMap = null;
	private GDAMEntry gdam = null;
    private Combo gdamCombo = null;
    private Button addBtn = null;
    private boolean availableGDAMsOnly = false;
    private boolean gdamAdded = false;
    private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();

	public GDAMSelector(Composite parent, int style) {
		super(parent, style);
		createWidgets();
	}

	public void setSessionDetails(BriritixDirectorySession session,
			boolean availableGDAMsOnly, boolean enabled, String selectedGDAM) {
		// A missing link makes the call a no-op, so repopulate, which needs ds and gdamManager,
		// never runs and the add button stays disabled.
		if((session == null) || (session.getConfigManager() == null) || (session.getConfigManager().getGdamManager() == null)) {
			return;
		}
		
		this.ds = session;
		this.gdamManager = ds.getConfigManager().getGdamManager();
		this.availableGDAMsOnly = availableGDAMsOnly;
		
		repopulate(selectedGDAM);
		addBtn.setEnabled(enabled);
		gdamCombo.setEnabled(enabled);
	}

	private void createWidgets() {
        setLayoutData(new GridData(SWT.FILL, GridData.BEGINNING, true, false));	
		final GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 6;
        gridLayout.verticalSpacing = 6;
        gridLayout.numColumns = 3;
		setLayout(gridLayout);
		
		VLabel dbLabel = new VLabel(this, SWT.NONE);
		dbLabel.setText("Database");
		dbLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false));
		
		gdamCombo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		gdamCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		gdamCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The map is keyed by entry name, and the combo text is used as the key. If the
				// text matches no key, gdam becomes null and listeners are told the selection is
				// invalid.
				gdam = gdamMap.get(gdamCombo.getText());
				validate();
			}
		});
		
		addBtn = new Button(this, SWT.PUSH);
		addBtn.setText("New database...");
		addBtn.setEnabled(false);
		addBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
		        NewGDAMDialog ngDialog = new NewGDAMDialog(getShell(), ds, gdamManager);
		        // Cancelling leaves the list and the added flag unchanged.
		        if(Window.OK != ngDialog.open()) return;
		        
		        GDAMEntry gdam = ngDialog.getGDAM();
		        if(gdam != null) {
		        	gdamAdded = true;
					// Rebuilding with the new entry's display text selects that entry if the
					// session now lists it; otherwise the first item is taken.
					repopulate(gdam.toString());
		        }
		      }
			});
	}
	
	private void validate() {
		final boolean valid = (gdam != null);
		
	    // Null listeners are skipped, and each of the others gets the same value in the order it
	    // was added.
	    for(UpdateListener listener : listenerList)
	    	if(listener != null)
	    		listener.updated(valid);
	}

	/**
	  * @return The selected GDAM.
	  */
	public GDAMEntry getGDAM() {
		return gdam;
	}
	
	/**
	  * Add validation listener.
	  * 
	  * @param l Update listener to be added.
	  */
	public void addUpdateListener(UpdateListener l) {
		listenerList.add(l);
	}
	
	/**
	  * Remove validation listener.
	  * 
	  * @param l Update listener to be removed.
	  */
	public void removeUpdateListener(UpdateListener l) {
		listenerList.remove(l);
	}
	
	/**
	  * Repopulate the list of GDAMs from available or master list.
	  * 
	  * @param selectedGDAM If not null, the GDAM with this value will be selected.
	  */
	private void repopulate(String selectedGDAM) {
		// Clearing the selection first lets the fallback below detect that no requested entry
		// matched.
		gdam = null;
		gdamCombo.removeAll();
		gdamMap = new HashMap<String, GDAMEntry>();
		
		for(DN gdamDN : ds.getAvailableGDAMs()) {
			GDAMEntry gdam = gdamManager.get(gdamDN);
			if(gdam != null) gdamMap.put(gdam.getName(), gdam);
		}
		
		// Master entries are put after the available ones, so a master entry with the same name
		// replaces the available one.
		if(!availableGDAMsOnly) {
			for(DN gdamDN : ds.getMasterGDAMs()) {
				GDAMEntry gdam = gdamManager.get(gdamDN);
				if(gdam != null) gdamMap.put(gdam.getName(), gdam);
			}
		}
		
		// HashMap iteration order is unspecified, so the combo order does not follow the session's
		// lists. The counter i keeps each combo position in step with its entry.
		int i = 0;
		for(GDAMEntry gdam : gdamMap.values()) {
			String gdamName = gdam.toString();
			
			gdamCombo.add(gdamName, i);
			if((selectedGDAM != null) && selectedGDAM.equalsIgnoreCase(gdamName)) {
				gdamCombo.select(i);
				this.gdam = gdam;
			}
			++i;
		}
		
		// Here gdam is the field again. With no match and, for example, three items, index 0 is
		// selected.
		if((gdam == null) && (gdamCombo.getItemCount() != 0)) {
			gdamCombo.select(0);
			gdam = gdamMap.get(gdamCombo.getText());
		}
		
		validate();
	}

	/**
	  * Indicate whether or not a new GDAM has been added through the New GDAM dialog.
	  * @return True if a GDAM was added.
	  */
	public boolean getGDAMAdded() {
		return gdamAdded;
	}
}
