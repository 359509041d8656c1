package com.briritix.dsapigui.x509;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;
import com.briritix.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Base class for all editors for PKI attributes.
 */
public abstract class BasePkiAttributeEditor extends Composite {
	
	/**
	 * Wraps a raw value so that list lookups such as contains compare byte content rather than
	 * array identity.
	 */
	class Bytes {
		byte[] bytes;
		
		public Bytes(byte[] bytes) {
			this.bytes = bytes;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Two instances are equal when their arrays hold the same bytes, which is how
			// duplicate loads and the tab to select are found.
			if(obj instanceof Bytes) {
				Bytes b = (Bytes)obj;
				return Arrays.equals(bytes, b.bytes);
			} else {
				return false;
			}
		}
		
	}
	
	// Map of attribute types and friendly names
	enum FRIENDLY_ATTR_NAME {
		ARL(DSAttrType.authorityRevocationList, "Authority Revocation List"), 
		CA_CERTIFICATE(DSAttrType.caCertificate, "CA Certificate"), 
		CRL(DSAttrType.certificateRevocationList, "Certificate Revocation List"),
		CROSS_CERT(DSAttrType.crossCertificatePair, "Certificate Pair"),
		SMIME_CERTIFICATE(DSAttrType.smimeCertificate, "User S/MIME Certificate"),
		USER_CERTIFICATE(DSAttrType.userCertificate, "User Certificate");
		
		AttributeType attrType;
		String friendlyString;
		
		FRIENDLY_ATTR_NAME(AttributeType attrType, String friendlyString) {
			this.attrType = attrType;
			this.friendlyString = friendlyString;
		}
	};
	
	protected static String getFriendlyString(AttributeType attrType) {
		for(FRIENDLY_ATTR_NAME m : FRIENDLY_ATTR_NAME.values()) {
			if(m.attrType.equals(attrType)) {
				return m.friendlyString;
			}
		}
		
		// Types missing from FRIENDLY_ATTR_NAME fall back to their plain type name.
		return attrType.getAttributeTypeName();
	}
	/**
	 * Get the name of the PKI object type edited by this dialog.
	 * 
	 * @return The name of the PKI object type edited by this dialog.
	 */
	protected abstract String getPKIObjectName();
	/**
	 * May be overridden by subclasses to create the editor-specific buttons  (i.e. Import, Export)
	 * @param buttonsComposite
	 */
	protected void createEditorSpecificButtons(Composite buttonsComposite) {
        // we don't have any
    }
	
	/**
	 * Entry associated with the attribute to be edited
	 */
	protected Entry entry;
	
	// List of values of the attribute
	protected List<Bytes> attrValList = new ArrayList<Bytes>();
	
	/**
	 * PKI attribute handled by this dialog
	 */
	protected Attribute attribute;

	/**
	 * Type of the attribute to be modified
	 */
	protected AttributeType attributeType;

	/**
	 * Composite to hold the attribute browser and its content
	 */
	protected Composite attrComposite;
	
	/**
	 * Folder to hold attribute browser in tabs
	 */
	private TabFolder folder;
	
	// Buttons
	protected Button saveButton;
	protected Button removeButton;
	protected Button loadButton;
	protected Button savePemButton;
	
	protected boolean isReadOnly;
	
	/**
	 * Change listener
	 */
	protected IChangeListener changeListener;

	protected static Logger logger = Logger.getLogger();
	
	/**
	 * Method to be implemented by subclasses to load the PKI object.
	 * 
	 * @return The callback to load the object
	 */
	protected abstract LoadCryptoObjectCallback loadObject();
	protected interface LoadCryptoObjectCallback {
		public byte[] loadObject() throws CryptoException;
	}
	
	protected abstract boolean validate(byte[] derBytes);
	
	/**
	 * Method to be implemented by subclasses to save the PKI object.
	 * 
	 * @return The callback to save the object in either PEM or DER format
	 */
	protected abstract SaveCryptoObjectCallback saveObject();
	protected interface SaveCryptoObjectCallback {
		public void saveDerObject(byte[] data) throws IOException;
		public void savePemObject(byte[] data) throws IOException;
	}
	
	/**
	 * Method to be implemented by subclasses to create a viewer for the PKI object
	 * @param parent
	 * @param derBytes
	 * @return The viewer composite
	 */
	protected abstract Composite createBrowser(Composite parent, byte[] derBytes);
	
	/**
	 * Constructor with editable values.
	 * 
	 * @param parent
	 * @param attrType
	 */
	public BasePkiAttributeEditor(Composite parent, AttributeType attrType) {
        this(parent, attrType, false);
    }
	
	/**
	 * Constructor with explicit control of readability.
	 * @param parent
	 * @param attrType
	 * @param isReadOnly
	 */
	public BasePkiAttributeEditor(Composite parent, AttributeType attrType, boolean isReadOnly) {
        super(parent, SWT.NONE);
        this.attributeType = attrType;
        attribute = new Attribute(attributeType);
        this.isReadOnly = isReadOnly;
        
        //
        // root composite
        //
        SWTUtil.setGridLayout(this, 1);

        //
        // outer group
        //
        Group showHideGroup = new Group(this, SWT.NONE);
        showHideGroup.setLayout(new GridLayout());
        showHideGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        showHideGroup.setText(getFriendlyString(attrType));
        
        attrComposite = new Composite(showHideGroup, SWT.NONE);
        {
            attrComposite.setLayout(new GridLayout());
            GridData gridData = new GridData(GridData.FILL_BOTH);
            attrComposite.setLayoutData(gridData);
        }

        Composite buttonsComposite = new Composite(showHideGroup, SWT.NONE);
        // Five columns per row; buttons beyond five wrap onto a new row.
        buttonsComposite.setLayout(new GridLayout(5, false));
        buttonsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // create the editor specific buttons e.g. export, import.
        createEditorSpecificButtons(buttonsComposite);

        // create common buttons i.e. save, remove, load
        createCommonButtons(buttonsComposite);
    }
	
	private void createCommonButtons(Composite buttonsComposite) {
		// save button
        saveButton = new Button(buttonsComposite, SWT.PUSH);
        saveButton.setText("Save...");
    	saveButton.setToolTipText("Save this " + getPKIObjectName() + " as a DER encoded value");
        // Disabled until correctButtons finds at least one value.
        saveButton.setEnabled(false);
        saveButton.addSelectionListener
	    (new SelectionAdapter() {
	        @Override
			public void widgetSelected(SelectionEvent e) {
	        	try {
		        	int idx = getSelectedAttrIndex();
		        	// With nothing selected the click is ignored without a message.
		        	if(idx == -1) {
		        		return;
		        	}

					Bytes b = attrValList.get(idx);
		        	
		        	saveObject().saveDerObject(b.bytes);
				} catch (IOException e1) {
					MessageDialog.openError(getShell(), 
							"Save Error",
					"Error while saving value for attribute type " + attributeType.getAttributeTypeName() + "to file: " + e1.getMessage()
					);		
				}
	        }
	    });
        
        savePemButton = new Button(buttonsComposite, SWT.PUSH);
        savePemButton.setText("Save as PEM...");
    	savePemButton.setToolTipText("Save this " + getPKIObjectName() + " in PEM format");
        savePemButton.setEnabled(false);
        savePemButton.addSelectionListener
	    (new SelectionAdapter() {
	        @Override
			public void widgetSelected(SelectionEvent e) {
	        	try {
		        	int idx = getSelectedAttrIndex();
		        	if(idx == -1) {
		        		return;
		        	}

					Bytes b = attrValList.get(idx);
		        	
		        	saveObject().savePemObject(b.bytes);
				} catch (IOException e1) {
					MessageDialog.openError(getShell(), 
							"Save Error",
					"Error while saving value for attribute type " + attributeType.getAttributeTypeName() + "to file: " + e1.getMessage()
					);		
				}
	        }
	    });
        
        // Remove button
        removeButton = new Button(buttonsComposite, SWT.PUSH);
        removeButton.setText("Remove");
    	removeButton.setToolTipText("Remove this " + getPKIObjectName() + " from the entry");
        removeButton.addSelectionListener
	    (new SelectionAdapter() {
	        @Override
			public void widgetSelected(SelectionEvent e) {
	        	int idx = getSelectedAttrIndex();
	        	if(idx == -1) {
	        		return;
	        	}
	        	
	        	//
	            // remove selected attribute value
	            //
	            attrValList.remove(idx);
	
	            //
	            // update attribute
	            //
	            computeAttribute();
	
	            //
	            // update display
	            //
	            displayAttribute(null);
	        }
	    });
        removeButton.setEnabled(false);
        
        // Load button
        loadButton = new Button(buttonsComposite, SWT.PUSH);
        loadButton.setText("Load...");
    	loadButton.setToolTipText("Load a new " + getPKIObjectName() + " from a file");
        loadButton.addSelectionListener
	    (new SelectionAdapter() {
	        @Override
			public void widgetSelected(SelectionEvent e) {
	        	try {
		        	byte[] data = loadObject().loadObject();
		        	// A null result ends the handler and leaves the list and attribute unchanged.
		        	if(data == null) { 
		        		return;
		        	}

		        	Bytes b = new Bytes(data);
		        	// Duplicates are found by byte content, so loading the same bytes twice only
		        	// shows an error.
		        	if(!attrValList.contains(b)) {
		        		//
		        		// add new value
		        		//
		        		attrValList.add(b);

		        		//
		        		// update attribute
		        		//
		        		computeAttribute();

		        		//
		        		// select just loaded value
		        		//
		        		displayAttribute(b);
		        	} else {
		        		// handle attribute value exists
		        		MessageDialog.openError(getShell(), 
		        				"Attribute Value Exists",
		        		"This " + getPKIObjectName() + " already exists for this entry"
		        		);		
		        	}
				} catch (CryptoException e1) {
					MessageDialog.openError(getShell(), 
							"Invalid " + attributeType.getAttributeTypeName(), 
					"File contains invalid value for attribute type " + attributeType.getAttributeTypeName() + ": " + e1.getMessage()
					);		
				}
	        }
	    });
		// Load stays fixed by isReadOnly; Remove is re-evaluated in correctButtons.
		loadButton.setEnabled(!isReadOnly);
	}
	
	public Attribute getAttribute() {
		return attribute;
	}
	
	public void initialise(Entry entry) {
		attrValList.clear();
		
		this.entry = entry;

        //
        // get attribute
        //
        try {
			// The entry's own attribute object is held until the first computeAttribute call
			// replaces it with a new one.
			this.attribute = entry.getAttribute(attributeType);
		} catch (NoSuchAttributeException e) {
			// With no such attribute, getAttribute returns null until the list is changed.
			this.attribute = null;
		}
        
        if(attribute != null) {
        	//
        	// add each value to the list
        	//
	        for(Iterator iter = attribute.iterator(); iter.hasNext(); ) {
	        	AttributeValue av = (AttributeValue) iter.next();
	        	
	        	byte[] derBytes = av.getBer();
	        	// Values without BER bytes are skipped and never shown.
	        	if(derBytes != null) {
		        	Bytes bytes = new Bytes(derBytes);
		        	attrValList.add(bytes);
	        	}
	    	}
        }

        displayAttribute(null);
	}

	/**
	 * Get the index of the selected attribute value.
	 * 
	 * @return The index of the selected attribute value, otherwise <tt>-1</tt>.
	 */
	protected int getSelectedAttrIndex() {
		//
		// browser tabs
		//
		int idx = -1;
		// With exactly one value no tab folder exists, so index 0 is the only choice; when a
		// folder is present, its selection overrides this.
		if(attrValList.size() == 1) {
			idx = 0;
		}

		if(SWTUtil.isWidgetThere(folder)) {
			// Tabs are created in list order, so a tab index is also an index into attrValList.
			// This returns -1 when no tab is selected.
			idx = folder.getSelectionIndex();
		}
		
		// Guards against a folder whose tabs no longer match the list; any out-of-range index
		// becomes -1.
		if(idx >= attrValList.size()) {
			idx = -1;
		} 
		
		return idx;
	}
	
	protected void computeAttribute() {
		// Rebuilt from scratch in list order on every change, so the attribute always mirrors
		// attrValList.
		attribute = new Attribute(attributeType);
		for(Bytes bytes : attrValList) {
			try {
				attribute.addValue(new AttributeValue(bytes.bytes, attributeType, true));
			} catch (DSAPIException e) {
				// A value rejected here is treated as a programming error rather than a user
				// error.
				throw logger.unexpected(e);
			}
		}

        // The listener is notified on every rebuild, including removal of the last value.
        notifyChangeListener();
	}
	

	/**
	 * Check whether the attribute has any values.
	 * 
	 * @return <tt>true</tt> if the attribute has at least one value, otherwise <tt>false</tt>.
	 */
	protected boolean isAttributeValueSelected() {
		return (attribute != null && attribute.getValueCount() > 0);
	}
	
	/**
	 * Notify change listener that changes occured.
	 */
	protected void notifyChangeListener() {
		if(changeListener != null) {
			changeListener.updateOccurred();
		}
	}

	protected void correctButtons() {
		boolean attributeValueSelected = isAttributeValueSelected();
		// Enabled only when there is at least one value and the editor is not read-only.
		removeButton.setEnabled(attributeValueSelected && !isReadOnly);
		
	    saveButton.setEnabled(attributeValueSelected);
	    savePemButton.setEnabled(attributeValueSelected);
	}

	protected void displayAttribute(Bytes bytes) {
		// remove all children
		SWTUtil.removeAllChildren(attrComposite);
		int i = 1;
		int select = 0;
		Composite child = null;
		for(Bytes b : attrValList) {
			byte[] derBytes = b.bytes;
			// A single value gets its browser placed directly in attrComposite with no tabs; two
			// or more values each get a tab in one shared folder.
			if(attrValList.size() <= 1) {
				child = createBrowser(attrComposite, derBytes);
			} else {
				// The folder was disposed by removeAllChildren above, so it is created afresh on
				// each redisplay with two or more values.
				if(!SWTUtil.isWidgetThere(folder)) {
					folder = new TabFolder(attrComposite, SWT.NONE);
			        folder.setLayoutData(new GridData(GridData.FILL_BOTH));
				}
				Composite browser = createBrowser(folder, derBytes);
			    browser.setLayoutData(new GridData(GridData.FILL_BOTH));
				browser.layout();
				
				TabItem item = new TabItem(folder, SWT.NONE);
				item.setControl(browser);
				// Tab labels are 1-based: the value at list index 0 shows as "1".
				item.setText(String.valueOf(i));
				
				//
				// set selection
				//
				if(bytes != null && b.equals(bytes)) {
					// Tab label i belongs to list index i - 1. If bytes is null or not in the
					// list, select stays 0 and the first tab is shown.
					select = i - 1;
				}
				i++;
			}

			// child is only assigned in the single-value branch, so this layout step never touches
			// tabbed browsers.
			if(child != null) {
				child.setLayoutData(new GridData(GridData.FILL_BOTH));
				child.layout();
			}
		}
		
		//
		// select the given value's tab, or the first one
		//
		if(SWTUtil.isWidgetThere(folder)) {
			folder.setSelection(select);
		}
		
		// Buttons are updated from the rebuilt attribute, so computeAttribute must run before this
		// method whenever the list changes.
		correctButtons();

		attrComposite.layout();
		attrComposite.getParent().layout();
		SWTUtil.forceScrollerRelayout(attrComposite);
	}

	/**
	 * Set a change listener. The IChangeListener's updateOccurred method is called whenever a 
	 * change occurs on the dialog.
	 * 
	 * @param changeListener
	 */
	protected void setChangeListener(IChangeListener changeListener) {
		this.changeListener = changeListener;
	}
	
	
}
