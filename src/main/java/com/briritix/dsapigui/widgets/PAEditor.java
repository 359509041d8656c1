package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.NetworkAddress.Type;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapi.syntax.Selector;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.ExtensibleDialog;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/** A widget for editing presentation addresses.
 *
 * PAEditor is a widget that are used for editing
 * presentation addresses (com.briritix.dsapi.syntax.PresentationAddress).
 *
 * @see com.briritix.dsapi.syntax.PresentationAddress com.briritix.dsapi.syntax.PresentationAddress
 * @see SelectorEditor SelectorEditor
 * @see NAEditor NAEditor
 * @see PAStringEditor PAStringEditor
 */
public class PAEditor extends Composite {

  private static final Logger logger = Logger.getLogger();
  /**
   * List showing the network addresses.
   */
  private ListBrowser<NetworkAddress> presAddrListBrowser = null;

  /**
   * Currently selected item in presAddrListBrowser
   */
  private NetworkAddress currentSelected = null;

  /** "Add..." button. */
  private Button addButton = null;
  /** "Edit..." button. */
  private Button editBtn = null;
  /** "Remove" button. */
  private Button removeBtn = null;
  /** Selector "Edit..." button */
  private Button selBtn = null;
  /** The composite containing the buttons. */
  private Composite btnComp = null;

  private VLabel selLabel;
  private Selector pSelector, sSelector, tSelector;

  /** Presentation Address currently being edited. */
  private PresentationAddress pa;

  /** PAE Options. */
  public static class PAEOptions {
    /** Is PresentationAddress read-only? */
    private boolean isReadOnly = false;
    /** To display selectors field */
    private boolean displaySelectors = true;
    /** To display clipboard buttons. */
    private boolean displayClipboardButtons = true;
    /** NAE Options to send to NAEditor */
    private NAEditor.NAEOptions naeOptions = null;
    /** SE Options to send to SelectorEditor */
    private SelectorEditor.SEOptions seOptions = null;

    public void setReadOnly(boolean isReadOnly) {
      this.isReadOnly = isReadOnly;
    }
    public boolean getReadOnly() {
      return isReadOnly;
    }
    public void setDisplaySelectors(boolean displaySelectors) {
      this.displaySelectors = displaySelectors;
    }
    public boolean getDisplaySelectors() {
      return displaySelectors;
    }
    public void setDisplayClipboardButtons(boolean displayClipboardButtons) {
      this.displayClipboardButtons = displayClipboardButtons;
    }
    public boolean getDisplayClipboardButtons() {
      return displayClipboardButtons;
    }
    public void setNAEOptions(NAEditor.NAEOptions naeOptions) {
      this.naeOptions = naeOptions;
    }
    public NAEditor.NAEOptions getNAEOptions() {
      return naeOptions;
    }
    public void setSEOptions(SelectorEditor.SEOptions seOptions) {
      this.seOptions = seOptions;
    }
    public SelectorEditor.SEOptions getSEOptions() {
      return seOptions;
    }
  }

  private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();
  private PAEOptions paeOptions;

  /** Creates a new instance of PAEditor.
   * @param parent Parent composite of presentation address editor
   * @param style Style for parent
   * @see SWT SWT
   */
  public PAEditor(Composite parent, int style) {
    this(parent, style, null, null);
  }

  /** Creates a new instance of PAEditor.
   * @param parent Parent composite of presentation address editor
   * @param style Style for parent
   * @param pa A com.briritix.dsapi.syntax.PresentationAddress
   * @see SWT SWT
   */
  public PAEditor(Composite parent, int style, PresentationAddress pa) {
    this(parent, style, pa, null);
  }

  /** Creates a new instance of PAEditor.
   * @param parent Parent composite of presentation address editor
   * @param style Style for parent
   * @param paeOptions Presentation address editor options
   * @see PAEOptions PAEOptions
   * @see SWT SWT
   */
  public PAEditor(Composite parent, int style, PAEOptions paeOptions) {
    this(parent, style, null, paeOptions);
  }

  /** Creates a new instance of PAEditor.
   * @param parent Parent composite of presentation address editor
   * @param style Style for parent
   * @param pa A com.briritix.dsapi.syntax.PresentationAddress
   * @param paeOptions Presentation address editor options
   * @see PAEOptions PAEOptions
   * @see com.briritix.dsapi.syntax.PresentationAddress com.briritix.dsapi.syntax.PresentationAddress
   * @see SWT SWT
   */
  public PAEditor(Composite parent, int style, PresentationAddress pa, PAEOptions paeOptions) {
    super(parent, style);

    setLayout(new GridLayout(2, false));

    this.pa = pa;

    // Set up PAEOptions
    if (paeOptions != null) {
      this.paeOptions = paeOptions;
    } else {
      this.paeOptions = new PAEOptions();
    }

    // Set up NAEOptions
    if (this.paeOptions.naeOptions == null) {
      this.paeOptions.naeOptions = new NAEditor.NAEOptions();
    }

    // createWidgets must run before repopulateTable, which uses the list browser and, through
    // makeUIConsistent, the buttons.
    extractSelectors();
    createWidgets();
    repopulateTable();
  }

  /** Extract sub-selector snapshots from PresentationAddress snapshot. */
  private void extractSelectors() {
    // clear
    if (pa == null) {
      pSelector = null;
      sSelector = null;
      tSelector = null;
      return;
    }

    pSelector = pa.getPresentationSelector();
    sSelector = pa.getSessionSelector();
    tSelector = pa.getTransportSelector();
  }

  /** Set the current presentation address shown.
   * @param pa A com.briritix.dsapi.syntax.PresentationAddress
   * @see com.briritix.dsapi.syntax.PresentationAddress com.briritix.dsapi.syntax.PresentationAddress
   */
  public void setPresentationAddress(PresentationAddress pa) {
    this.pa = pa;
    extractSelectors();
    repopulateTable();
  }

  /** Repopulate the list with the network addresses of the
   * presentation address.
   */
  public void repopulateTable() {
    presAddrListBrowser.clearAll();
    if (pa != null) {
      for (NetworkAddress na : new ArrayList<NetworkAddress>(pa.getNetworkAddresses())) {
        presAddrListBrowser.addItem(na);
      }
    }
    makeUIConsistent();
  }

  /** Get current PresentationAddress
   * @return The current presentation address
   */
  public PresentationAddress getPresentationAddress() {
    return pa;
  }

  /** Return a String representation of the Presentation Address.
   * <p>
   * This is overridden to provide a String representation of the
   * com.briritix.dsapi.syntax.PresentationAddress being edited.
   * @return A string representation of the presentation address
   * @see com.briritix.dsapi.syntax.PresentationAddress com.briritix.dsapi.syntax.PresentationAddress
   */
  @Override
  public String toString() {
    return (pa == null ? "" : pa.toString());
  }

  /**
   * Add an UpdateListener
   * <p>
   *
   * @param ul
   *          presentation address editor update listener
   * @see UpdateListener UpdateListener
   */
  public void addUpdateListener(UpdateListener ul) {
    listenerList.add(ul);
  }

  /**
   * Remove an UpdateListener
   * <p>
   *
   * @param ul
   *          presentation address editor update listener
   * @see UpdateListener UpdateListener
   */
  public void removeUpdateListener(UpdateListener ul) {
    listenerList.remove(ul);
  }

  /* Setup phase: create widgets. */
  private void createWidgets() {
    String[] headers;
    int[] widths;

    if (paeOptions.naeOptions.getDisplayPort()) {
      headers = new String[]{"Type", "Hostname or network address", "Port number"};
      // Each set of column widths totals 100.
      widths = new int[]{15, 60, 25};
    } else {
      headers = new String[]{"Type", "Hostname or network address"};
      widths = new int[]{25, 75};
    }

    // Multi-column list of network addresses
    presAddrListBrowser = new ListBrowser<NetworkAddress>(this, SWT.NONE, widths, headers);
    GridData gdml = new GridData(
      GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL |
      GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL);
    gdml.widthHint = SWTUtil.convertWidthInCharsToPixels(presAddrListBrowser, 50);
    presAddrListBrowser.setLayoutData(gdml);
    presAddrListBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        currentSelected = presAddrListBrowser.getSelected();
        makeUIConsistent();
      }
    });
    presAddrListBrowser.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        currentSelected = presAddrListBrowser.getSelected();
        makeUIConsistent();
        // Double-click only edits when the Edit button is enabled. This means read-only mode or a
        // missing selection never opens the dialog.
        if (editBtn.getEnabled()) {
          editNetworkAddress();
        }
      }
    });
    presAddrListBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<NetworkAddress>() {
      @Override
      public Image getImage(NetworkAddress na, int col) {
        return null;
      }

      @Override
      public String getText(NetworkAddress na, int col) {
        // Convert to OTHER if not allowed
        NetworkAddress naOut;
        naOut = na;
        // A type the NAEditor options do not allow is shown as OTHER, built from its string form.
        // The stored item itself is not changed.
        if (!paeOptions.naeOptions.getAllow(na.getType())) {
          try {
            naOut = new NetworkAddress(Type.OTHER, na.toString());
          } catch (BadValueException bve) {
            throw logger.unexpected(bve);
          }
        }

        String other = null;
        String hostname = null;
        Type type;
        int port = -1;

        if (naOut.getType() == Type.OTHER) {
          other = naOut.getOtherStr();
        } else {
          hostname = naOut.getHost();
          port = naOut.getPort();
        }

        type = naOut.getType();
        // -1 means no explicit port, so the type's standard port is shown instead. The port column
        // stays blank for OTHER, and also when the standard port is -1 too.
        if (port == -1) {
          port = type.getStandardPort();
        }



        if (col == 0) {
          return paeOptions.naeOptions.getTypeLabel(type);
        }
        if (col == 1) {
          return (type == Type.OTHER ? other : hostname);
        }
        if (col == 2) {
          String portStr = "";
          if ((type != Type.OTHER) && (port != -1)) {
            portStr = port + "";
          }
          return portStr;
        }
        return null;
      }
    });

    btnComp = new Composite(this, SWT.NONE);

    SWTUtil.setGridLayout(btnComp, 1);
    GridData gdbc = new GridData(SWT.FILL, SWT.FILL, false, true);
    btnComp.setLayoutData(gdbc);

    addButton = new Button(btnComp, SWT.PUSH);
    addButton.setText(" Add... ");
    addButton.setToolTipText("Add network address");
    addButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    addButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        ExtensibleDialog edlg = new ExtensibleDialog(null, "Network Address") {
          @Override
          protected Point getInitialSize() {
            final int MIN_CHARS_WIDTH = 80;
            int width = convertWidthInCharsToPixels(MIN_CHARS_WIDTH);
            return getShell().computeSize(width, SWT.DEFAULT);
          }
        };
        edlg.setResizable(false);
        edlg.setAutoResize(true);
        DX_NetworkAddress dxna = new DX_NetworkAddress(edlg, paeOptions.naeOptions);

        int retCode = edlg.open();
        if (retCode != IDialogConstants.OK_ID) {
          return;
        }

        NetworkAddress na = dxna.getNetworkAddress();
        // The dialog can close with OK yet produce no address; in that case nothing is added.
        if (na == null) {
          return;
        }

        // Add
        presAddrListBrowser.addItem(na);
        presAddrListBrowser.setSelected(na);

        // Update
        updatePresentationAddress();
      }
    });



    editBtn = new Button(btnComp, SWT.PUSH);
    editBtn.setText(" Edit... ");
    editBtn.setEnabled(false);
    editBtn.setToolTipText("Edit selected network address");
    editBtn.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    editBtn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (currentSelected == null) {
          return;
        }
        editNetworkAddress();
      }
    });

    removeBtn = new Button(btnComp, SWT.PUSH);
    removeBtn.setText(" Remove ");
    removeBtn.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    removeBtn.setToolTipText("Remove selected network address");
    removeBtn.setEnabled(false);
    removeBtn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (currentSelected == null) {
          return;
        }
        // Remove selected item
        presAddrListBrowser.removeItem(currentSelected);
        // Update selection
        if (presAddrListBrowser.getItemCount() > 0) {
          presAddrListBrowser.setSelected(presAddrListBrowser.getItem(0));
        }
        updatePresentationAddress();
      }
    });

    // Selector button
    if (paeOptions.displaySelectors) {
      selBtn = new Button(btnComp, SWT.PUSH);
      selBtn.setText(" Selectors... ");
      selBtn.setToolTipText("Edit the selectors of the presentation address");
      selBtn.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
      selBtn.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Get info from user
          ExtensibleDialog edlg = new ExtensibleDialog(null, "Selectors") {
            @Override
            protected Point getInitialSize() {
              final int MIN_CHARS_WIDTH = 50;
              int width = convertWidthInCharsToPixels(MIN_CHARS_WIDTH);
              return getShell().computeSize(width, SWT.DEFAULT);
            }
          };
          edlg.setResizable(true);

          // The dialog starts from the selectors currently held, which may be null. seOptions may
          // also be null.
          DX_Selectors dxsel = new DX_Selectors(edlg, pSelector, sSelector, tSelector, paeOptions.seOptions);

          int retCode = edlg.open();
          if (retCode != IDialogConstants.OK_ID) {
            return;
          }

          // The new selectors only take effect in pa through the following
          // updatePresentationAddress.
          pSelector = dxsel.getPSelector();
          sSelector = dxsel.getSSelector();
          tSelector = dxsel.getTSelector();

          // Update
          updatePresentationAddress();
        }
      });

      // Label showing the current selectors below the list and buttons
      selLabel = new VLabel(this, SWT.BORDER);
      selLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    Button adv_btn = new Button(btnComp, SWT.PUSH);
    adv_btn.setText(" Advanced... ");
    // The tooltip leaves out "or edit " when the options are read-only.
    adv_btn.setToolTipText("View " + (paeOptions.isReadOnly ? "" : "or edit ") +
        "the string representation of the presentation address");
    adv_btn.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
    adv_btn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Get info from user
        ExtensibleDialog edlg = new ExtensibleDialog(null, "Presentation Address string representation") {
        };
        edlg.setResizable(true);

        PAStringEditor.PASEOptions paseOptions = new PAStringEditor.PASEOptions();
        paseOptions.setReadOnly(paeOptions.getReadOnly());

        DX_PAString dxpa = new DX_PAString(edlg, pa, paseOptions);

        int retCode = edlg.open();
        if (retCode != IDialogConstants.OK_ID) {
          return;
        }

        // In read-only mode the dialog is for viewing only, and its result is discarded.
        if (!paeOptions.getReadOnly()) {
          // Get pa from dxpa and set it
          pa = dxpa.getPresentationAddress();
          // Sync pa with selector PresentationAddressEditor vars
          extractSelectors();
          repopulateTable();
          notifyListeners();
        }
      }
    });
  }

  /** Method for adding a custom button.
   * @param label Label for the custom button added
   * @param style Style for the custom button added
   * @return Button added
   */
  public Button addCustomButton(String label, int style) {
    // Custom buttons go into the button column after the built-in ones, aligned to the end like
    // Advanced.
    Button btn = new Button(btnComp, style);
    btn.setText(label);
    btn.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
    return btn;
  }

  /* Edit network address pointed to by currentSelected via a dialog. */
  private void editNetworkAddress() {

    ExtensibleDialog edlg = new ExtensibleDialog(null, "Network Address") {
      @Override
      protected Point getInitialSize() {
        final int MIN_CHARS_WIDTH = 80;
        int width = convertWidthInCharsToPixels(MIN_CHARS_WIDTH);
        return getShell().computeSize(width, SWT.DEFAULT);
      }
    };
    edlg.setResizable(false);
    edlg.setAutoResize(true);
    // The dialog starts from the selected address. On OK with a result, that address is replaced
    // by the new one, which then becomes the selection.
    DX_NetworkAddress dxna = new DX_NetworkAddress(edlg, currentSelected, paeOptions.naeOptions);

    int retCode = edlg.open();
    if (retCode != IDialogConstants.OK_ID) {
      return;
    }

    NetworkAddress na = dxna.getNetworkAddress();
    if (na == null) {
      return;
    }

    // Replace
    presAddrListBrowser.removeItem(currentSelected);
    presAddrListBrowser.addItem(na);
    presAddrListBrowser.setSelected(na);

    // Update
    updatePresentationAddress();
  }

  /**
   * pa is rebuilt from the list's items in iteration order plus the three selector fields. If the
   * constructor rejects them, pa becomes null, the list keeps its items, and listeners receive
   * false. Button states are only refreshed on success.
   */
  private void updatePresentationAddress() {
    List<NetworkAddress> list = new ArrayList<NetworkAddress>();
    for (NetworkAddress n : presAddrListBrowser) {
      list.add(n);
    }

    // Update pa
    try {
      pa = new PresentationAddress(pSelector, sSelector, tSelector, list);
      makeUIConsistent();
    } catch (BadValueException bve) {
      pa = null;
    } catch (BadSyntaxException bse) {
      pa = null;
    }
    notifyListeners();
  }

  /**
   * Each listener is told whether a valid presentation address exists. Null entries are skipped.
   */
  private void notifyListeners() {

    for (UpdateListener ul : listenerList) {
      if (ul != null) {
        ul.updated(pa != null);
      }
    }
  }

  /* Enable or disable the controls according to the current state. */
  private void makeUIConsistent() {
    boolean canAdd = true;
    boolean canRemove = true;
    boolean canEdit = true;
    boolean canEditSelectors = true;
    boolean readOnly = paeOptions.isReadOnly;

    if (readOnly) {
      canEditSelectors = false;
      canEdit = false;
      canRemove = false;
      canAdd = false;
    } else {
      if (pa == null) {
        canEdit = false;
        canRemove = false;
      } else {
        if (pa.getNetworkAddresses().size() == PresentationAddress.getMaxAddresses()) {
          canAdd = false;
        }
        if (presAddrListBrowser.getSelected() == null) {
          canEdit = false;
          canRemove = false;
        }
      }
    }
    addButton.setEnabled(canAdd);
    removeBtn.setEnabled(canRemove);
    editBtn.setEnabled(canEdit);
    // selBtn and selLabel only exist when selectors are displayed.
    if (selBtn != null) {
      selBtn.setEnabled(canEditSelectors);
    }

    if (paeOptions.displaySelectors) {

      // When pa is null, the label shows the display form of three null selectors.
      selLabel.setText("Selectors : " + (pa != null ? pa.getSelectorDisplay() : PresentationAddress.getSelectorDisplay(null, null, null)));

    }
  }
}
