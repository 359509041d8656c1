package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.mhs.ORName;
import com.briritix.dsapigui.dialog.ORAddressDialog;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** <p>
 * Display and edit a ORName.
 * <p>
 */

public class ORNameEditor extends Composite {
    private static final Logger logger = Logger.getLogger();
    private ORName orname = null;
    private ORName lockPattern = null;
    private boolean valid = true;
    private Text orAddrText = null;
    private boolean orAddrValid = true;
    private Text dnText = null;
    private boolean dnValid = true;
    private boolean pattern = false;
    private UpdateListener updateListener = null;
    private int fixedForm = -1;
    
    /**
     * A null O/R name becomes an empty ORName. The last step of createWidgets rebuilds orname from
     * the two text fields, so getValue returns a new object rather than the one passed in.
     */
    public ORNameEditor(Composite parent, ORName orname, boolean pattern){
        super(parent, SWT.NONE);
        this.pattern = pattern;
        if (orname == null) {
            this.orname = new ORName();
        } else {
            this.orname = orname;
        }
        createWidgets();
    }
    
    /**
     * Create a O/R name editor with the given O/R name and
     * a fixed O/R form, which is passed to the O/R address
     * dialog opened by the "Edit" button.
     * @param parent the Composite parent
     * @param orname the O/R name to display
     * @param pattern whether this editor should edit pattern
     * @param fixedForm the O/R form to use in the O/R address dialog
     * @param readOnly whether the O/R address text field is read-only
     */
    public ORNameEditor(Composite parent, ORName orname, boolean pattern, 
            int fixedForm, boolean readOnly){
        // The widgets already exist at this point because the chained constructor built them, so
        // orAddrText can be made read-only here.
        this(parent, orname, pattern);
        this.fixedForm = fixedForm;
        if (readOnly) {
            orAddrText.setEditable(false);
        }
    }

    private void createWidgets(){
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        layout.marginTop = 8;
        layout.marginBottom = 8;
        layout.marginLeft = 8;
        layout.marginRight = 8;
        layout.verticalSpacing = 12;
        layout.horizontalSpacing = 12;
        setLayout(layout);

        VLabel distingushedNameLabel = new VLabel(this, SWT.NULL);
        distingushedNameLabel.setText("Distinguished Name");
        distingushedNameLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, 
                false, false));
        dnText = new Text(this, SWT.BORDER);
        GridData gridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        gridData.horizontalSpan = 2;
        dnText.setLayoutData(gridData);

        VLabel oraddLabel = new VLabel(this, SWT.NULL);
        oraddLabel.setText("O/R Address");
        oraddLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, 
                false, false));
        orAddrText = new Text(this, SWT.BORDER);
        gridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        orAddrText.setLayoutData(gridData);

        // Filling the fields before the modify listeners are attached keeps the initial text from
        // triggering validation and update_orname.
        populate();
        
        dnText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                final Text widget = (Text) e.widget;
                try {
                    // The text is checked on a throwaway ORName, using index 1 as the DN, as
                    // populate does. orname itself is only replaced in update_orname.
                    new ORName().set(1, widget.getText());
                    dnValid = true;
                } catch (BadValueException ex) {
                    dnValid = false;
                } catch (BadSyntaxException ex) {
                    dnValid = false;
                }
                update_orname();
                SWTUtil.showErrorColors(widget, !dnValid,
                        false);
            }
        });
        orAddrText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                final Text widget = (Text) e.widget;
                try {
                    // Index 0 holds the O/R address, matching populate.
                    new ORName().set(0, widget.getText());
                    orAddrValid = true;
                } catch (BadValueException ex) {
                    orAddrValid = false;
                } catch (BadSyntaxException ex) {
                    orAddrValid = false;
                }
                update_orname();
                SWTUtil.showErrorColors(widget, !orAddrValid,
                  false);
            }
        });

        Button editBtn = new Button(this, SWT.PUSH);
        editBtn.setText("Edit");
        editBtn.addSelectionListener(new SelectionAdapter()  {
            public void widgetSelected(SelectionEvent e)  {
                // The dialog starts from the last accepted O/R address in orname, not from the
                // current text. If that address is rejected, an error is shown and nothing
                // changes.
                String orAddr = orname.get(0);
                ORAddressDialog addrDlg;
                try {
                    addrDlg = new ORAddressDialog(getShell(), orAddr,  
                            pattern, fixedForm);
                } catch(BadValueException be) {
                    MessageDialog.openError(getShell(), 
                            "Failed to Edit O/R Address",
                            "Can't edit an invalid O/R address: " + orAddr);
                    return;
                }
                // While locked, the dialog is restricted to the O/R address of the name captured
                // by lock().
                if (lockPattern != null) {
                    addrDlg.lock(lockPattern.getORAddress());
                }
                
                addrDlg.open();
                if (addrDlg.getReturnCode() != IDialogConstants.OK_ID) {
                    return;
                }

                orAddr = addrDlg.getORAddress();
                orAddrText.setText(orAddr);
                try {
                    new ORName().set(0, orAddr);
                    orAddrValid = true;
                } catch (BadValueException ex) {
                    orAddrValid = false;
                } catch (BadSyntaxException ex) {
                    orAddrValid = false;
                }
                update_orname();
                SWTUtil.showErrorColors(orAddrText, !orAddrValid,
                  false);
            }
        });
        
        // This syncs orname with the fields and sets valid once at startup. No update listener can
        // be registered yet.
        update_orname();
    }
    
    private void populate(){
        String dn = this.orname.get(1);
        String orAddr = this.orname.get(0);
        dnText.setText(dn != null ? dn : "");
        orAddrText.setText(orAddr != null ? orAddr : "");
    }
    
    /**
     * Get the O/R name.
     * 
     * @return the O/R name.
     */
    public ORName getValue() {
        return orname;
    }
    
    /**
     * Set the O/R name.
     * The O/R name is immediately displayed
     * on the GUI.
     * @param orname the O/R name.
     */
    public void setValue(ORName orname) {
        // orname must not be null, because populate reads it directly. Setting the text fires the
        // modify listeners, which rebuild orname from the fields.
        this.orname = orname;
        populate();
    }
    
    /**
     * Lock the O/R name.
     * The current O/R name becomes the lock pattern whose O/R address
     * the O/R address dialog is locked to.
     */
    public void lock() {
        // This keeps a reference to the current name. Later edits replace orname with a new
        // object, so the lock stays at this value.
        lockPattern = this.orname;
    }
    
    /**
     * Unlock the O/R name.
     * Unlock removes the lock pattern of the O/R name editor.
     */
    public void unlock() {
        this.lockPattern = null;
    }
    
    public void setForm(int form) {
        this.fixedForm = form;
    }
    
    /**
     * Check the validity of the input
     * 
     * @return true if the input is valid or false.
     */
    public boolean isInputValid() {
        return valid;
    }
    
    /**
     * Set an UpdateListener.
     * The update listener is invoked when the content of this
     * control is updated.
     * 
     * @param listener the update listener
     */
    public void setUpdateListener(UpdateListener listener) {
        this.updateListener = listener;
    }
    
    /**
     * orname is only rebuilt when both fields pass validation. Otherwise it keeps its last valid
     * value, and the listener is told false.
     */
    private void update_orname() {
        valid = dnValid && orAddrValid;
        
        if (valid) {
            try {
                orname = new ORName();
                orname.set(1, dnText.getText());
                orname.set(0, orAddrText.getText());
            } catch (BadValueException ex) {
                // Both values passed the same set calls in the listeners, so a rejection here is
                // treated as unexpected.
                throw logger.unexpected(ex);
            } catch (BadSyntaxException ex) {
                throw logger.unexpected(ex);
            }
        }
        
        if (updateListener != null) {
            updateListener.updated(valid);
        }
    }
    
}
