package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.ExtensibleDialog;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * <p>
 * This widget edits an {@link AccessPoint} object by placing equivalent controls in a container into which it is dropped.
 * The necessary controls are added to the end of the layout of the container.
 * The bind profile list is obtained from <tt>BriritixBindProfiles.getBindProfileList()</tt>.</p> 
 * <p>
 * The EditorElement can be specified in 3 ways:
 * <ul>
 * <li> {@link AccessPointDSAEditor#AccessPointDSAEditor(Composite, int)}: use {@link AccessPointDSAEditor#setAP(AccessPoint)} to set a value
 * <li> {@link AccessPointDSAEditor#AccessPointDSAEditor(Composite, int, APDEOptions) }: create with an options object for configuration
 * <li> {@link AccessPointDSAEditor#AccessPointDSAEditor(Composite, int, AccessPoint)}: create passing in an existing value
 * </ul>
 * Both of the latter 2 call the {@link AccessPointDSAEditor#AccessPointDSAEditor(Composite, int, AccessPoint, APDEOptions)} constructor.
 * Add an {@link UpdateListener} if you need to take action when the value is changed.
 * <p>
 *
 */
public class AccessPointDSAEditor extends Composite {
	
	/** Current Access Point */
	private AccessPoint					ap						= null;
	
	/** Options */
	private APDEOptions					apdeOptions;

	/** Set when there is a list of DSAs to choose from */
	private Combo						dsaCombo				= null;
	
	/** Or display only in the form of a label */
	private VLabel						dsaLabel				= null;
	/**
	 * Copies the bind profile's access point over the current one.
	 */
	private Button						updateButton;

	/** Presentation address editor */
	private PAEditor						paEditor;
	/**
	 * Caption above the PA editor, shown and hidden with it.
	 */
	private VLabel						paLabel;

	/** The index to the special entry saying that something is not known */
	private int							unmatchedIndex;
	
	/** The index to the special entry saying update the bind profile list */
	private int							addAnotherIndex;
	
	/** Currently selected index */
	private int							selectionIndex			= -1;
	
	/** Flag to say that there is a mismatch between AP and bind profile */
	private boolean						paMismatch				= false;

	/** List of bind profiles */
	private BindProfileList				bpl;

	/** Array mapping entries to bind profiles thus: comboToDSA[index] */
	private int[]						comboToDSA;

	/** Flag to ignore combo modifications while the list is being rebuilt */
	private boolean						listCreation			= false;
	
	/** Listeners informed when the access point is updated */
	private final List<UpdateListener>	listenerList			= new ArrayList<UpdateListener>();
	protected static final Logger		logger					= Logger.getLogger();
	
	/**	true if BPL configuration was modified on 'add new DS' */
	private boolean bplModified = false;
	
	/**
	 * Default Constructor with no options
	 * @param parent the Composite in which this component is to be created
	 * @param style
	 */
	public AccessPointDSAEditor(Composite parent, int style) {
		this(parent, style, null, null);
	}
	
	/**
	 * Default Constructor with no options
	 * @param parent the Composite in which this component is to be created
	 * @param style
	 * @param ap initial value of access point 
	 */
	public AccessPointDSAEditor(Composite parent, int style, AccessPoint ap) {
		this(parent, style, ap, null);
	}
	
	/**
	 * Construct with options set
	 * @param parent the Composite in which this component is to be created
	 * @param apdeOptions Options object
	 */
	public AccessPointDSAEditor(Composite parent, int style, APDEOptions apdeOptions) {
		this(parent, style, null, apdeOptions);
	}
	/**
	 * Construct with options set
	 * @param parent the Composite in which this component is to be created
	 * @param ap initial value of access point 
	 * @param apdeOptions Options object
	 */
	public AccessPointDSAEditor(Composite parent, int style, AccessPoint ap, APDEOptions apdeOptions) {
		super(parent, style);
		SWTUtil.setGridLayout(this, 1);

		/* Retrieve Bind Profile List */
		bpl = BriritixBindProfiles.getBindProfileList();
		if (bpl == null) {
			MessageDialog.openError(getShell(), "Unable to continue", "The bind profile list was not read");
			return;
		}

		/* Create empty options object if necessary */
		this.apdeOptions = (apdeOptions != null) ? apdeOptions : new APDEOptions();

		/* Create DSA-specific fields */
		if (this.apdeOptions.showAET) {
			// The panel exists only when showAET is set. Otherwise dsaCombo and dsaLabel stay null
			// and only the PA is shown.
			Composite panel = new Composite(this, SWT.NONE);
			SWTUtil.setGridLayout(panel, 2);
			panel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

			/* Lay out the first 2 columns */
			VLabel l = new VLabel(panel, SWT.NONE);
			l.setText("DSA :");
			// With disallowSelection a read-only label replaces the combo, so no selection
			// handling is installed.
			if (this.apdeOptions.disallowSelection) {
				dsaLabel = new VLabel(panel, SWT.READ_ONLY | SWT.BORDER);
				dsaLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			} else {
				dsaCombo = new Combo(panel, SWT.DROP_DOWN | SWT.READ_ONLY);
				dsaCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
				
				dsaCombo.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						// This is cleared on every combo modification, including rebuilds, so
						// getBPLModified reports only on the latest change.
						bplModified = false;
						/* Handle selection of an entry, but not if we are updating the combo */
						if (listCreation) {
							return;
						}
						// selectionIndex is updated even when the checks below return early.
						selectionIndex = dsaCombo.getSelectionIndex();
						if ((selectionIndex == -1) || (selectionIndex == unmatchedIndex) || paMismatch) { /* Ignore if nothing selected, on highlighted error entry or while the PA does not
																							 * match the bind profile */
							return;
						}
						
						/* Add another directory server */
						if (selectionIndex == addAnotherIndex) {
								// The width is fixed at 80 characters and the height is computed
								// from the content.
								ExtensibleDialog dialog = new ExtensibleDialog(null, "Add known Directory Server") {
									protected Point getInitialSize() {
										int w = convertWidthInCharsToPixels(80);
										return getShell().computeSize(w, SWT.DEFAULT); 	// Default height
									}
								};
								dialog.setResizable(false);
								dialog.setAutoResize(true);
								
								DX_AccessPoint dx = new DX_AccessPoint(dialog, null, null);

								// On cancel, the selection moves from "Other" back to the row for
								// the unchanged ap.
								if (dialog.open() != Dialog.OK) {
									/* User cancelled adding new DSA -> reset selection on ap */
									setAP(AccessPointDSAEditor.this.ap);
									return;
								}
								
								AccessPointDSAEditor.this.ap = dx.getAccessPoint(); // AP, name and PA from the widget
								
								/* Create a bind profile */
								BindProfile bindProfile = new BindProfile(dx.getBindProfileAddress());
								bindProfile.setDisplayName(dx.getDisplayName());
								bindProfile.setKnownDsaDetails(AccessPointDSAEditor.this.ap, false);
								bindProfile.setBindable(false);
								bindProfile.profileCommonArgs = new CommonArgs();
								
								/* Add it to the store and to the combo*/
								bpl.makeNameUnique(bindProfile);
								// The name is made unique first. A failure to add the profile is
								// treated as unexpected.
								try {
									bpl.addProfile(bindProfile);
								} catch (OperationFailedException e1) {
									throw logger.unexpected(e1);
								}
								// A failed save is reported, but the profile stays in the
								// in-memory list and still appears in the rebuilt combo.
								try {
									bpl.saveConfiguration();
								} catch (IOException e1) {
									MessageDialog.openError(getShell(), "Error Saving Bind Profile", e1.getMessage());
								}
								// This rebuilds the list so the new profile gets a row. The
								// rebuild re-matches ap through setAP.
								createDsaList();
								// This is set after the rebuild because any modify event raised
								// while rebuilding clears the flag again.
								bplModified = true; // mark BPL is changed
								informListeners(true);
								return;
						} else {
							warningText(null);
							AccessPointDSAEditor.this.ap = (selectionIndex == 0) ? null : bpl.getProfile(comboToDSA[selectionIndex]).getAP();
							setPAInEditor();				
							/* If we have replaced the unmatched entry with the last correctly matched entry, then remove the unmatched entry from the combobox list */
							if (unmatchedIndex != -1) {
								// The unmatched row is after "Other", so removing it leaves every
								// comboToDSA index valid.
								dsaCombo.remove(unmatchedIndex);
								unmatchedIndex = -1;
							}
							paMismatch = false;
							informListeners(true);
						}
					}
				});
			}
		}
		paLabel = new VLabel(this, SWT.WRAP);
		paLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (this.apdeOptions.showAET) {
			// The leading newline leaves a blank line under the DSA row.
			paLabel.setText("\nThe presentation address in the access point is shown below.");
		} else {
			paLabel.setText("The presentation address in the access point is shown below.");
		}
		/* This flag dictates whether the network address editor is read-only or not */
		NAEditor.NAEOptions nae = new NAEditor.NAEOptions();
		nae.setReadOnly(this.apdeOptions.isPAReadOnly);

		/* This flag dictates whether the selector editor is read-only or not */
		SelectorEditor.SEOptions se = new SelectorEditor.SEOptions();
		se.setReadOnly(this.apdeOptions.isPAReadOnly);

		/* This flag dictates whether the presentation editor is read-only or not */
		PAEditor.PAEOptions options = new PAEditor.PAEOptions();
		options.setReadOnly(this.apdeOptions.isPAReadOnly);
		options.setNAEOptions(nae);
		options.setSEOptions(se);

		paEditor = new PAEditor(this, SWT.NONE, null, options);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The height hint is 14 character lines.
		gd.heightHint = SWTUtil.convertHeightInCharsToPixels(paEditor, 14);
		paEditor.setLayoutData(gd);
		/* Add listener for PAEditor updates so that we can inform other listeners */
		if (!this.apdeOptions.isPAReadOnly) {
			paEditor.addUpdateListener(new UpdateListener() {
				public void updated(boolean isValid) {
					/* Do not alter the Access Point unless the editor says that the Presentation Address is valid */
					DN dn = AccessPointDSAEditor.this.ap.getName();
					boolean isApValid = false;
					try {
						PresentationAddress pa = paEditor.getPresentationAddress();
						/* We must cope with cases where the PAEditor is initialised with a null or invalid PresentationAddress. We must not construct an AccessPoint in such cases.
						 * In these cases we are not interested in the PAEditor's isValid status. We only ever wish to record validity of the PresentationAddress itself. */
						if (pa != null && pa.isValid()) {
							AccessPointDSAEditor.this.ap = new AccessPoint(dn, pa);
							isApValid = true;
							/* The following causes the AccessPoint to to be compared to the bind profile list and acted upon. The comparison now gives accurate results since the Access Point
							 * is newly constructed from the PAEditor. */
							setAP(AccessPointDSAEditor.this.ap);
						}
						// This reports false when the PA is null or invalid, and ap keeps its
						// previous value.
						informListeners(isApValid);
					} catch (DSAPIException de) {
						throw logger.unexpected(de);
					}
				}
			});
		}
		
		// The button is created before createDsaList because setAP and warningText enable and
		// disable it.
		updateButton = paEditor.addCustomButton("Update", SWT.CENTER);
		updateButton.setToolTipText("Set the presentation address in the access point as the presentation address in the bind profile");
		updateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// This uses the row matched by setAP. The button is enabled only while that row's
				// profile has a different PA.
				AccessPointDSAEditor.this.ap = bpl.getProfile(comboToDSA[selectionIndex]).getAP();
				setPAInEditor();
				warningText(null);
				paMismatch = false;
				informListeners(true);
			}
		});

		// The field must be set before createDsaList, which re-applies it through setAP. setAP
		// uses paEditor, paLabel and updateButton, so this call has to come last.
		this.ap = ap;
		createDsaList();
	}

	/**
	 * Create a DSA List based on list of bind profiles. Keep the PA unchanged during update. Enabled to be called from external code.
	 */
	public void createDsaList() {
		createDsaList(null);
	}

    /**
	 * Create a DSA List based on list of bind profiles excluding profiles in a provided set. Keep the PA unchanged during update. Enabled to be called from external code.
	 * For example, to use when building the list of peer DSAs while excluding the DSAs already used as peers.
	 * @param avoidPeerDNs DNs to exclude from the list, or null to keep the current set
     */
	public void createDsaList(Set<DN> avoidPeerDNs) {
		// This keeps the modify listener from handling selection while rows are removed, added and
		// selected.
		listCreation = true;
		if (avoidPeerDNs != null) {
			this.apdeOptions.setAvoidPeers(avoidPeerDNs);
		}
		/* Remove all entries */
		addAnotherIndex = 0;
		if (dsaCombo != null) {
			dsaCombo.removeAll();
		}
		/* Reload the dsaDN combo dropdown list */
		comboToDSA = new int[bpl.getCount()+3];
		/* Ensure first entry is <none> */
		addRow("<none>");
		// addAnotherIndex serves as the running row counter. It ends on the "Other" row.
		comboToDSA[addAnotherIndex++] = -1;
		/* Update the combo with profile addresses, filtering out un-wanted ones - avoided peers and self */
		for (int i = 0; i < bpl.getCount(); i++) {
			BindProfile profile = bpl.getProfile(i);
			AccessPoint pap = profile.getAP();
			if (pap != null) {
				DN peerDN = profile.getKnownDsaDN();
				// If selfDN is null the equals test is false, so only the avoid set filters.
				if (!this.apdeOptions.avoidPeerDNs.contains(peerDN) && !peerDN.equals(this.apdeOptions.selfDN)) {
					addRow(profile.getDisplayName()+" <"+profile.getAP().getFriendlyString()+">");
					comboToDSA[addAnotherIndex++] = i;
				}
			}
		}
		addRow("<Other directory server ... >");
		// -1 marks rows with no bind profile, namely "Other" and the unmatched row.
		comboToDSA[addAnotherIndex] = -1;      /* Ensure defined */
		comboToDSA[addAnotherIndex+1] = -1;    /* Ensure defined */
		/* Select and show entry associated with AP */
		setAP(ap);
		listCreation = false;
	}

	/**
	 * Add a new line to the DSA combo box if one is in use
	 * @param text text for the new row
	 */
	private void addRow(String text) {
		if (dsaCombo != null) {
			dsaCombo.add(text);
		}
	}

	/**
	 * Set new AP
	 * @param ap the Access Point to set
	 */
	public void setAP(AccessPoint ap) {
		this.ap = ap;
		/* Reset flags */
		unmatchedIndex = -1;
		paMismatch = false;
		warningText(null);
		// The button is disabled here and re-enabled only when a matched profile has a different
		// PA.
		updateButton.setEnabled(false);

		/* Show the presentation address in the editor */
		setPAInEditor();

		/* See if there is a bind profile for the access point name */
		BindProfile profile = null;
		/* Ignore the case that the AP is not set */
		if (this.ap == null) {
			selectionIndex = 0;
		} else {
			/* Match the access point name against the list */
			if (this.ap.getName().equals(apdeOptions.selfDN)) {
				/* Controlled DSA or PTS or similar */
				unmatchedIndex = addAnotherIndex+1;
				selectionIndex = unmatchedIndex;
				warningText("DN of access point matches that of the managed node.");
			} else if (apdeOptions.avoidPeerDNs.contains(this.ap.getName())) {
				/* Peer DSA */
				unmatchedIndex = addAnotherIndex+1;
				selectionIndex = unmatchedIndex;
				warningText("DN of access point is already configured as a peer.");
			} else {
				profile = bpl.getProfile(this.ap.getName());

				if (profile != null) {
					/* Match found */
					for (int index = 1; index < addAnotherIndex; index++) {
						AccessPoint paAp = bpl.getProfile(comboToDSA[index]).getAP();				
						if (paAp.getName().equals(this.ap.getName())) {
							selectionIndex = index;
							break;
						}
					}

					/* Match name and PA only */
					if (profile.getAP().getPresentationAddress().equals(this.ap.getPresentationAddress()) == false) {
						// The name matched but the PA differs, so the row stays selected.
						// Selection handling is paused by paMismatch until Update or the next
						// setAP.
						warningText("Presentation address of access point does not match that in bind profile.");
						paMismatch = true;
						updateButton.setEnabled(true);
					}
				} else {
					unmatchedIndex = addAnotherIndex+1;
					selectionIndex = unmatchedIndex;
					warningText("Access point does not match any bind profile.");
				}
			}
		}
		
		if (selectionIndex == unmatchedIndex) {
			/* Add new entry or replace end of list entry if no match in bind profiles */
			if (dsaCombo != null) {
				// This reuses an existing unmatched row instead of adding a second one. With 2
				// listed profiles the rows are 0 to 3, so unmatched row 4 is added the first time
				// and replaced afterwards.
				if (dsaCombo.getItemCount() > unmatchedIndex) {
					dsaCombo.setItem(unmatchedIndex, this.ap.getFriendlyString());
				} else {
					dsaCombo.add(this.ap.getFriendlyString(), unmatchedIndex);
				}
				
				/* Always extend the number of displayed items to include the extra entry */
				dsaCombo.setVisibleItemCount(unmatchedIndex+1);
			} else {
				if (dsaLabel != null) {
					dsaLabel.setText(this.ap.getFriendlyString());
				}
			}
		} else {
			/* Show all entries up to the "other directory server" entry */
			if (dsaCombo != null) {
				// This shows rows up to and including "Other", which keeps any unmatched row out
				// of view.
				dsaCombo.setVisibleItemCount(addAnotherIndex+1);
			} else {
				if (dsaLabel != null) {
					// profile is non-null here whenever selectionIndex is not 0, because every
					// other path sets the unmatched index.
					dsaLabel.setText(selectionIndex == 0 ? "<none>" : profile.getDisplayName() + " <" + profile.getAP().getFriendlyString() + ">");
				}
			}
		}

		/* Select the entry associated with the AP */
		if (dsaCombo != null) {
			dsaCombo.select(selectionIndex);
		}
	}

	/**
	 * Set the PresentationAddress in the editor
	 */
	private void setPAInEditor() {
		// The editor and its caption are hidden when there is no access point, and the editor is
		// given a null PA.
		paEditor.setVisible((ap != null));
		paLabel.setVisible((ap != null));
		paEditor.setPresentationAddress(ap == null ? null : ap.getPresentationAddress());		
	}
	
	/** 
	 * Set combo box to show whether or not it is acceptable
	 * @param str warning message to display, or null to indicate valid
	 */
	private void warningText(String str) {
		// With showAET off neither control exists, so nothing is coloured and the Update button is
		// left as it is.
		Control control = dsaCombo != null ? dsaCombo : dsaLabel;
		if (control != null) {
			SWTUtil.showErrorColors(control, false, (str != null));
			if (str != null) {
				control.setToolTipText(str);
			} else {
				if (dsaCombo != null) {
					dsaCombo.setToolTipText("Select bind profile with the required access point");
				} else {
					dsaLabel.setToolTipText("");
				}
				// Clearing the warning always disables Update, so callers that clear it must
				// re-enable the button afterwards.
				updateButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Inform listeners of AP update
	 * @param isValid is the result valid?
	 */
	private void informListeners(boolean isValid) {
		for (UpdateListener listener : listenerList) {
			// Null entries are skipped. Duplicates are allowed, so a listener added twice is told
			// twice.
			if (listener != null) {
				listener.updated(isValid);
			}
		}
	}

	/**
	 * @return the current accessPoint value
	 */
	public AccessPoint getAccessPoint() {
		return ap;
	}
	
	public String toString() {
		// An empty string means no access point is set.
		if (ap == null) {
			return "";
		} else {
			return ap.toString();
		}
	}
	
	/**
	 * Add a listener to the listenerList set that will be informed when the AccessPoint is updated.
	 * @param listener
	 */
	public void addUpdateListener(UpdateListener listener) {
		listenerList.add(listener);
	}

	/**
	 * Remove a listener from the listenerList set.
	 * @param listener
	 */
	public void removeUpdateListener(UpdateListener listener) {
		listenerList.remove(listener);
	}
	
	/**	 
	 * @return true if BPL configuration was modified on 'add new DS' 
	 */
	public boolean getBPLModified() {
		return bplModified;
	}
	
	/**
	 * Options to specialise behaviour of this component. Some of these just provide information, others will cause layout changes.
	 *
	 */
	public static class APDEOptions {
		
		/** Self DN */
		private DN selfDN = null;
		
		/** Avoid set **/
		private HashSet<DN> avoidPeerDNs;

		/** No selection possible */
		private boolean disallowSelection = false;

		/** Show AET or just PA? */
		private boolean showAET = true;
		
		/** Is presentation address read-only? */
		private boolean isPAReadOnly = true;
		
		/**
		 * Constructor initialising defaults
		 */
		public APDEOptions() {
			super();
			// The avoid set is never null, so filtering can test it directly.
			avoidPeerDNs = new HashSet<DN>();
		}
		
		/**
		 * Set the DN of the managed node, which should not be presented to the user for selection
		 * @param selfDN DN of the managed node
		 */
		public void setSelfDN(DN selfDN) {
			this.selfDN = selfDN;
		}
		
		/**
		 * Return the DN of the managed node
		 * @return DN of the managed node
		 */
		public DN getSelfDN() {
			return selfDN;
		}
		
		/**
		 * Set a list of DSA names that should not be presented to the user for selection
		 * @param avoidPeerDNs the set to avoid
		 */
		public void setAvoidPeers(Set<DN> avoidPeerDNs) {
			// Elements are copied, so later changes to the caller's set are not seen.
			this.avoidPeerDNs.clear();
			for (DN dn : avoidPeerDNs) {
				this.avoidPeerDNs.add(dn);
			}
		}
		
		/**
		 * Return DSA names that should not be presented for selection
		 * @return DSA names to avoid
		 */
		public Set<DN> getAvoidPeers() {
			// This is the live set. Changes take effect at the next createDsaList or setAP.
			return avoidPeerDNs;
		}
		
		/**
		 * Disallow selection
		 * @param disallowSelection true in order to disallow selection
		 */
		public void setDisallowSelection(boolean disallowSelection) {
			this.disallowSelection = disallowSelection;
		}
		
		/**
		 * Return disallow selection
		 * @return true if selection is disallowed
		 */
		public boolean getDisallowSelection() {
			return disallowSelection;
		}

		/**
		 * Show AET?
		 * @param showAET true if AET should be showed
		 */
		public void setShowAET(boolean showAET) {
			this.showAET = showAET;
		}
		
		/**
		 * Return showAET
		 * @return true if AET should be showed
		 */
		public boolean getShowAET() {
			return showAET;
		}
	
		/**
		 * Accessor for isPAReadOnly
		 * @return isPAReadOnly
		 */
		public boolean isPAReadOnly() {
			return isPAReadOnly;
		}

		/**
		 * Mutator for isPAReadOnly
		 * @param isPAReadOnly
		 */
		public void setIsPAReadOnly(boolean isPAReadOnly) {
			this.isPAReadOnly = isPAReadOnly;
		}

	}	

}
