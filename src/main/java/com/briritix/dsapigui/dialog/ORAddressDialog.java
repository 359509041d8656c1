package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.mhs.OR;
import com.briritix.dsapi.syntax.mhs.ORAddress;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ORAddressDialog extends Dialog {
	private static final Logger logger = Logger.getLogger();
	
    /**
     * the OR Address being edited
     */
    private ORAddress or_addr = null;
    /**
     * lock pattern when authorization restricts attribute values
     */
    private ORAddress lockPattern = null;
    /**
     * Name form identifiers, also used as indices in the form selector
     */
    public final static int CN = 0;
    public final static int PERSONAL = 1;
    public final static int NUMERIC = 2;
    public final static int TERMINAL = 3;
    public final static int OU = 4;
    public final static int PARTIAL = 5;
    public final static int MTA= 6;
    public final static int AMHS_CASS = 7;
    public final static int AMHS_XF = 8;
    /**
     * Form type constant, see the above constants for possible values
     */
    private int form_id = CN;
    private int fixed_form = -1;
    private int default_form = -1;
    /**
     * Helpers for keeping track of all the dynamic stuff
     */
    HashMap<Object, Object> problems = new HashMap<Object, Object>();
    HashMap<Integer, Object> handled = new HashMap<Integer, Object>();
    HashMap<Integer, Object> required = new HashMap<Integer, Object>();
    HashMap<Integer, Text> widgets = new HashMap<Integer, Text>();

    /**
     * Helper class for the DDA section
     */
    private static class DDRow {
        String type;
        String value;
        boolean error;
        Text typeText, valueText;
        Button add;
    }

    private List<DDRow> ddrows = new ArrayList<DDRow>();
    /**
     * the main form selector combo box
     */
    private Combo form_selector = null;
    /**
     * the form pane
     */
    private Composite form;
    /**
     * for special labels, so we don't have to create them again
     */
    private Font mandatory_font = null;
    private boolean pattern = false;

    /**
     * Creates a dialog for editing OR Addresses.
     *
     * @param parent parent Shell of the Dialog
     * @param value  current AttributeValue
     * @param pattern true if a search pattern is being edited
     * @param fixed_type fixed form id, or -1 for none
     * @throws BadValueException if Attribute value is not parseable
     */
    public ORAddressDialog(Shell parent, String value, boolean pattern, int fixed_type) throws BadValueException {
        super(parent);

        // A parse failure is logged and rethrown as BadValueException, so callers deal with only
        // one exception type.
        try {
            or_addr = new ORAddress(value);
        } catch (BadSyntaxException e) {
            logger.warning(e.getMessage());
            throw new BadValueException(e.getMessage());
        }

        this.pattern = pattern;
        fixed_form = fixed_type;
        // Resizable, since form switches and DDA rows change the needed size.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Creates a dialog for editing OR Addresses
     * with default form selection
     *
     * @param parent    parent Shell of the Dialog
     * @param value     current AttributeValue
     * @param pattern   true if a search pattern is being edited
     * @param fixed_type fixed form id, or -1 for none
     * @param form_type default click on this type form of Address
     * @throws BadValueException if Attribute value is not parseable 
     */
    public ORAddressDialog(Shell parent, String value, boolean pattern, int fixed_type,int form_type)throws BadValueException {
    	super(parent);

        try {
            or_addr = new ORAddress(value);
        } catch (BadSyntaxException e) {
            logger.warning(e.getMessage());
            throw new BadValueException(e.getMessage());
        }

        this.pattern = pattern;       	
        fixed_form = fixed_type;
        setShellStyle(getShellStyle() | SWT.RESIZE);   
        
        default_form = form_type; // form_selector is made in createDialogArea
    }

    /**
     * Creates a dialog for editing OR Addresses.
     *
     * @param parent parent Shell of the Dialog
     * @param value  current AttributeValue
     * @throws BadValueException if Attribute value is not parseable
     */
    public ORAddressDialog(Shell parent, String value) throws BadValueException {
        this(parent, value, false, -1);
    }

    public ORAddressDialog(Shell parent, String value, boolean pattern) throws BadValueException {
        this(parent, value, pattern, -1);
    }

    /**
     * Constructs the actual dialog contents.
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginBottom = 2;
        layout.marginTop = 2;
        layout.marginLeft = 2;
        layout.marginRight = 2;
        composite.setLayout(layout);

        VLabel label = new VLabel(composite, SWT.NONE);
        label.setText("Name Form");
        label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

        form_selector = new Combo(composite, SWT.READ_ONLY);
        form_selector.add("Common Name", CN);
        form_selector.add("Personal Name", PERSONAL);
        form_selector.add("Numeric Identifier", NUMERIC);
        form_selector.add("Terminal/Network Address", TERMINAL);
        form_selector.add("Organizational Unit", OU);
        form_selector.add("Partial", PARTIAL);
        form_selector.add("MTA", MTA);
        form_selector.add("CAAS (AMHS)", AMHS_CASS);
        form_selector.add("XF (AMHS)", AMHS_XF);
        form_selector.setText("Personal Name");
        form_selector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        form_selector.setVisibleItemCount(form_selector.getItemCount());

        form = new Composite(composite, SWT.BORDER);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        GridLayout layout2 = new GridLayout();
        layout2.numColumns = 2;
        layout2.horizontalSpacing = 6;
        layout2.verticalSpacing = 6;
        form.setLayout(layout2);

        // default_form, if given, overrides the form guessed from the address. A fixed form is
        // applied later, in createContents.
        if (default_form != -1) selectForm(default_form, false); else selectForm(false);
        // switch to the name form chosen in the selector
        form_selector.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Combo w = (Combo) e.widget;
                form_id = w.getSelectionIndex();
                //changes the layout, need to resize
                selectForm(form_id, true);
            }
        });

        composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
        composite.layout(true);

        // The OK button does not exist yet here; updateOkayButton tolerates that. Its initial
        // state is set in createButtonsForButtonBar.
        updateOkayButton();

        return composite;
    }

    /**
     * Overridden the createContents method to do some fix form adjusting
     */
    protected Control createContents(Composite parent) {

        // The fixed form is selected only after the button bar exists, so its updateOkayButton
        // call reaches the OK button. The selector is disabled so the form cannot be changed.
        Control c = super.createContents(parent);

        if (fixed_form != -1) {
            selectForm(fixed_form, false);
            form_selector.setEnabled(false);
        }
        return c;
    }


    /**
     * Selects an address form that will be suitable for editing the current O/R
     * Address.
     */
    private void selectForm(boolean resize) {
        int type;

        if (fixed_form == -1) {

            // The checks run in a fixed priority order. A terminal address component wins over
            // numeric, numeric over common name, and common name over OU. An address with none of
            // these opens the personal form.
            if (or_addr.get(5) != null) {
                type = TERMINAL;
            } else if (or_addr.get(7) != null) {
                type = NUMERIC;
            } else if (or_addr.get(16) != null) {
                type = CN;
            } else if (or_addr.get(12) != null) {
                type = OU;
            } else {
                type = PERSONAL;
            }
        } else {
            type = fixed_form;
        }
        selectForm(type, resize);
    }

    /**
     * Selects the given type of form.
     */
    private void selectForm(int type, boolean resize) {
        // Old widgets and bookkeeping go first; otherwise handled would still list the previous
        // form's components, and addMiscFields would skip them.
        clearForm();

        switch (type) {
            case CN:
                createCommonNameForm();
                break;
            case PERSONAL:
                createPersonalForm();
                break;
            case NUMERIC:
                createNumericForm();
                break;
            case TERMINAL:
                createTerminalForm();
                break;
            case OU:
                createOUForm();
                break;
            case PARTIAL:
                createPartialForm();
                break;
            case MTA:
                createLOCORForm();
                break;
            case AMHS_CASS:
                createCASSForm();
                break;
            case AMHS_XF:
                createXFForm();
                break;
            default:
                // Any id outside the constants above is rejected here.
                throw logger.fatal("Unsupported ID passed to ORAddressDialog.selectForm(): " + type);
        }
        // The AMHS forms show only their own fields, with no extra component or DDA rows.
        if (type != AMHS_CASS && type != AMHS_XF) {
            addMiscFields();
            addDDAFields();
        }

        updateOkayButton();

        // Keeps the combo in step when a form is chosen by code rather than by the user.
        form_selector.select(type);
        form_id = type;  // enables confirming to previous choice

        form.layout();

        //resize shell size
        if (resize) {
            resizeShell();
        }
    }

    /**
     * Clears the form pane in preparation of a new set of widgets.
     */
    private void clearForm() {
        Control[] widgets = form.getChildren();
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].dispose();
        }
        ddrows.clear();
        problems.clear();
        handled.clear();
        required.clear();
    }

    /**
     * Adds widgets to display a Personal Address Form.
     */
    private void createPersonalForm() {
        createTextEditor(form, 1, 1, true);
        createTextEditor(form, 2, 1, true);
        createTextEditor(form, 3, 1, false);
        createTextEditor(form, 4, 1, false);
        createTextEditor(form, 12, 1, false);
        createTextEditor(form, 13, 1, false);
        createTextEditor(form, 14, 1, false);
        createTextEditor(form, 15, 1, false);
        createTextEditor(form, 8, 1, true);
        createTextEditor(form, 10, 1, false);
        createTextEditor(form, 9, 1, false);
        createTextEditor(form, 11, 1, false);
    }

    /**
     * Adds widgets to display a Numeric Address Form.
     */
    private void createNumericForm() {
        createTextEditor(form, 1, 2, true);
        createTextEditor(form, 2, 1, true);
        createTextEditor(form, 3, 1, false);
        createTextEditor(form, 7, 2, true);
    }

    /**
     * Adds widgets to display a Terminal Address Form.
     */
    private void createTerminalForm() {
        createTextEditor(form, 1, 2, false);
        createTextEditor(form, 2, 1, false);
        createTextEditor(form, 3, 1, false);
        createTextEditor(form, 5, 2, true);
        createTextEditor(form, 6, 2, false);
    }

    /**
     * Adds widgets to display a Common Name Address Form.
     */
    private void createCommonNameForm() {
        createTextEditor(form, 1, 1, true);
        createTextEditor(form, 2, 1, true);
        createTextEditor(form, 3, 1, false);
        createTextEditor(form, 4, 1, false);
        createTextEditor(form, 12, 1, false);
        createTextEditor(form, 13, 1, false);
        createTextEditor(form, 14, 1, false);
        createTextEditor(form, 15, 1, false);
        createTextEditor(form, 16, 2, true);
    }

    /**
     * Adds widgets to display a Organizational Unit Form.
     */
    private void createOUForm() {
        createTextEditor(form, 1, 1, true);
        createTextEditor(form, 2, 1, true);
        createTextEditor(form, 3, 1, false);
        createTextEditor(form, 4, 1, false);
        createTextEditor(form, 12, 1, true);
        createTextEditor(form, 13, 1, false);
        createTextEditor(form, 14, 1, false);
        createTextEditor(form, 15, 1, false);
    }

    /**
     * Adds widgets to display a simple CASS Form.
     */
    private void createCASSForm() {
        // The following default values are relative to ICAO AMHS
        or_addr.setCountryName("XX");
        or_addr.setADMD("ICAO");
        // Set the ICAO code if not defined...
        String ICAOCode = or_addr.getOU(0);
        // An empty first OU is taken from the first four characters of the common name. For
        // example, "ABCDEFGH" gives "ABCD". A common name shorter than four characters leaves the
        // OU empty.
        if ((ICAOCode == null) || (ICAOCode.length() == 0)) {
            String commonName = or_addr.getCommonName();
            if (commonName != null && commonName.length() >= 4) {
                String ICAO = commonName.substring(0, 4);
                or_addr.setOU(ICAO, 0);
            }
        }
        // Common fields with default value
        createTextEditor(form, 1, 1, true);
        createTextEditor(form, 2, 1, true);
        createTextEditor(form, 3, 1, true);
        createTextEditor(form, 4, 1, true);
        createTextEditor(form, 12, 1, true);
        createTextEditor(form, 16, 1, true);
    }

    /**
     * Adds widgets to display a simple XF Form.
     */
    private void createXFForm() {
        // The following default values are relative to ICAO AMHS
        or_addr.setCountryName("XX");
        or_addr.setADMD("ICAO");
        or_addr.setOrganizationName("AFTN");
        // Common fields with default value
        createTextEditor(form, 1, 1, true);
        createTextEditor(form, 2, 1, true);
        createTextEditor(form, 3, 1, true);
        createTextEditor(form, 4, 1, true);
        createTextEditor(form, 12, 1, true);
    }

    /**
     * Adds widgets to display a Partial Address Form.
     */
    private void createPartialForm() {
        createTextEditor(form, 1, 1, false);
        createTextEditor(form, 2, 1, false);
        createTextEditor(form, 3, 1, false);
        createTextEditor(form, 4, 1, false);
        createTextEditor(form, 12, 1, false);
        createTextEditor(form, 13, 1, false);
        createTextEditor(form, 14, 1, false);
        createTextEditor(form, 15, 1, false);
        createTextEditor(form, 8, 1, false);
        createTextEditor(form, 10, 1, false);
        createTextEditor(form, 9, 1, false);
        createTextEditor(form, 11, 1, false);
        createTextEditor(form, 16, 2, false);
        createTextEditor(form, 5, 2, false);
        createTextEditor(form, 6, 2, false);
    }

    /**
     * Adds widgets to display a Location Oriented Address Form.
     */
    private void createLOCORForm() {
        createTextEditor(form, 1, 1, false);
        createTextEditor(form, 2, 1, false);
        createTextEditor(form, 3, 1, false);
        createTextEditor(form, 4, 1, false);
        createTextEditor(form, 12, 1, false);
        createTextEditor(form, 13, 1, false);
        createTextEditor(form, 14, 1, false);
        createTextEditor(form, 15, 1, false);
    }

    /**
     * Adds widgets for all unused components that are part of the current
     * Address or a pattern.
     */
    private void addMiscFields() {
        createOptionalEditor(form, 1, 2);
        createOptionalEditor(form, 2, 2);
        createOptionalEditor(form, 3, 2);
        createOptionalEditor(form, 4, 2);
        createOptionalEditor(form, 5, 2);
        createOptionalEditor(form, 6, 2);
        createOptionalEditor(form, 7, 2);
        createOptionalEditor(form, 8, 2);
        createOptionalEditor(form, 9, 2);
        createOptionalEditor(form, 10, 2);
        createOptionalEditor(form, 11, 2);
        createOptionalEditor(form, 12, 2);
        createOptionalEditor(form, 13, 2);
        createOptionalEditor(form, 14, 2);
        createOptionalEditor(form, 15, 2);
        createOptionalEditor(form, 16, 2);
    }

    /**
     * Adds a widget to display a component if is not required by the form.
     * Widgets for required components are added directly.
     *
     * @param parent    parent composite widget
     * @param component component identifier
     * @param width     span of the component in the form
     */
    private void createOptionalEditor(Composite parent, int component, int width) {
        // skip components the form already shows
        if (handled.containsKey(component)) {
            return;
        }

        // Components already covered by the form are skipped above. Of the rest, only those with a
        // value get an editor, so a form switch never hides data left over from another form.
        if (null != or_addr.get(component)) {
            createTextEditor(parent, component, width, false);
        }
    }

    /**
     * Creates a labeled Text editor with the given parent container and set of
     * values. Adds the component index to the "handled" HashMap.
     *
     * @param parent    container for the editor
     * @param component OR component being edited
     * @param width     span in columns
     * @param required  flag indicating whether contents are required
     */
    private void createTextEditor(Composite parent, int component, int width, boolean required) {

        handled.put(component, null); // do this first

        // When editing a pattern, no component is mandatory, and none is shown in bold.
        if (required && !pattern) {
            this.required.put(component, null);
        }

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, width, 1));
        GridLayout layout = new GridLayout();
        // Component 2 needs a third column for the Space check box.
        if ( component == 2 )
            layout.numColumns = 3;
        else
        	layout.numColumns = 2;
        container.setLayout(layout);

        VLabel label = new VLabel(container, SWT.NONE);

        if (required && !pattern) {
            // The bold font is derived once, from the first mandatory label, and reused for later
            // ones.
            if (mandatory_font == null) {
                mandatory_font = SWTResourceManager.getBoldFont(label.getFont());
            }
            label.setFont(mandatory_font);
        }

        label.setText(OR.getComponentName(component));
        label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

        final Text text = new Text(container, SWT.BORDER);
        widgets.put(component, text);

        String value = or_addr.get(component);
        if (value != null) {
            text.setText(value);
        }

        // Lock the Widget
        if (locked(component)) {
            text.setEnabled(false);
        }

        text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateComponent(text, component);

                checkOUs();
            }
        });
        text.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                updateComponent(text, component);
                checkOUs();
            }
        });

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Keeps each value field at least 16 characters wide when the shell is narrow.
        data.minimumWidth = convertWidthInCharsToPixels(16);
        text.setLayoutData(data);
        // check box to set the component to a single space or not
        if (component == 2) {
            final Button button = new Button(container, SWT.CHECK);
            button.setText("Space");
            button.setData(text);
            button.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    Button b = (Button) e.widget;
                    String value = "";
                    if (b.getSelection()) {
                        value = " ";
                    }
                    // Checking stores a single space in component 2, and unchecking stores an
                    // empty string. setText then fires the modify listener, which runs
                    // updateComponent with the same value.
                    or_addr.set(2, value);
                    Text text = (Text) b.getData();
                    text.setText(value);
                    text.setEnabled(!b.getSelection());
                }
            });
            //initial selection
            if (value != null && value.equals(" ")) {
                button.setSelection(true);
                text.setEnabled(false);
            }
            // a single space checks the box and disables the text box
            text.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    if (text.getText().equals(" ")) {
                        button.setSelection(true);
                        text.setEnabled(false);
                    }
                }
            });
        }

    }

    /**
     * Check the OU widgets for errors, since they go in blocks.
     */
    private void checkOUs() {

        // Walks i = 15, 14, 13 only. Component 12 is never flagged here because it has no
        // predecessor in the block.
        for (int i = 15; i > 12; i--) {
            boolean error = false;
            Text text = widgets.get(i);
            // The widgets map is never cleared, so an entry may be missing or may point to a Text
            // disposed with a previous form. This check guards against both.
            if (SWTUtil.isWidgetThere(text)) {
                String value = text.getText();
                if (value != null && value.length() > 0) {
                    // Text in OU widget i is flagged when component i-1 or i is absent from the
                    // address. For example, text in 14 with 13 empty flags 14. Component i is also
                    // absent when updateComponent emptied it as invalid.
                    if (or_addr.get(i - 1) == null || or_addr.get(i) == null) {
                        error = true;
                    }
                }
                problemStatus(text, error);
            }
        }
    }

    /**
     * Uses the value in the given Text widget to update the appropriate
     * component of the attribute value, then checks the whole value for
     * validity. If valid, the attribute value is updated, otherwise the Text
     * widget is highlighted until the change is undone.
     */
    private void updateComponent(Text text, int component) {
        // The component is blanked first to learn whether the rest of the address was valid on its
        // own. Only a change that turns a valid address invalid is flagged; if the address was
        // already invalid, no new error is blamed on this field.
        String value = text.getText();
        boolean error = false;

        or_addr.set(component, "");     // empty field
        boolean valid = or_addr.isValidOrBlank(); // if already invalid ignore errors
        or_addr.set(component, value);    // put back in

        updateOUs(component);

        // A value that breaks a valid address is not kept. The component is emptied again, so
        // or_addr never holds it while the widget stays highlighted.
        if (valid && !or_addr.isValidOrBlank()) {
            or_addr.set(component, "");   // again empty the field
            error = true;
        }

        problemStatus(text, error);
    }

    private void updateOUs(int component) {
        // So the user can clear multiple OUs
        if (component < 12 || component > 14) {
            return;
        }
        // After a change to OU 12, 13 or 14, the text of each later OU widget up to 15 is written
        // back into the address. Editing 13 re-sets 14 and 15, so the address follows what those
        // widgets show.
        for (int i = component + 1; i <= 15; i++) {
            Text w = widgets.get(i);
            if (SWTUtil.isWidgetThere(w)) {
                or_addr.set(i, w.getText());
            }
        }
    }

    /**
     * Add domain-defined attributes fields to the form for editing. These
     * attributes are not at the same level as the others, so they are treated
     * as a table. Generally <i>not</i> required, so add button always visible.
     */
    private void addDDAFields() {
        int n = or_addr.getDDACount();
        // one row per DDA, or at least one blank row
        for (int i = 0; i < (n > 1 ? n : 1); i++) {
            addDDARow(i);
        }
        correctDDAButtons();
    }

    /**
     * Helper method to move the DDA add button to the bottom.
     */
    private void correctDDAButtons() {
        Button lastbtn = null;
        for (DDRow ddrow : ddrows) {
            ddrow.add.setVisible(false);
            lastbtn = ddrow.add;
        }
        if (lastbtn != null) {
            lastbtn.setVisible(true);
        }
    }

    /**
     * Saves the values of all the DDA fields to the corresponding attribute
     * value.
     */
    private void saveDDAValues() {
//      step 1: remove all DDA values
        removeAllDDAs();
//      step 2: check value is valid
        boolean havevalid = or_addr.isValidOrBlank();
        boolean haderror = false;
//      step 3: iterate through all rows, setting value
        for (DDRow ddrow : ddrows) {
            ddrow.error = false;
            // A row with both type and value empty is not added.
            if (ddrow.type.length() != 0 || ddrow.value.length() != 0) {
//              step 4: set/add DDA value
                or_addr.addDDA(ddrow.type, ddrow.value);
//              step 5: if validity check previously passed, check again
                if (havevalid && !or_addr.isValidOrBlank()) {
                    ddrow.error = true;
                    // After a failing row, the DDAs added so far are dropped. Later rows are then
                    // checked without the earlier ones.
                    removeAllDDAs();
                    haderror = true;
                }
            }
            problemStatus(ddrow.typeText, ddrow.error);
            problemStatus(ddrow.valueText, ddrow.error);
        }
        if (haderror) {
            // The DDAs are rebuilt from every row not marked in error, so one bad row does not
            // discard the good ones.
            removeAllDDAs();
            for (DDRow ddrow : ddrows) {
                if (!ddrow.error) {
//                  step 6: add DDA back only if it didn't fail
                    or_addr.addDDA(ddrow.type, ddrow.value);
                }
            }
        }
    }

    /**
     * Removes all DDAs from the OR Address. Last-resort only.
     */
    private void removeAllDDAs() {
        or_addr.removeAllDDAs();
    }

    private void problemStatus(Control text, boolean error) {
        if (error) {
            // problems is keyed by widget; clearForm empties it when those widgets are disposed.
            problems.put(text, null);
        } else {
            problems.remove(text);
        }
        SWTUtil.showErrorColors(text, error, false);
        updateOkayButton();
    }

    /**
     * Adds a row to the DDA table editor.
     *
     * @param row     The row # (also used as index of DDA)
     */
    private void addDDARow(int row) {
        final DDRow ddrow = new DDRow();

        // A row index at or past the DDA count gives a blank row.
        if (row < or_addr.getDDACount()) {
            ddrow.type = or_addr.getDDAType(row);
            ddrow.value = or_addr.getDDAValue(row);
        } else {
            ddrow.type = "";
            ddrow.value = "";
        }

        Composite composite = new Composite(form, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        composite.setLayout(new GridLayout(5, false));

        VLabel label;

        label = new VLabel(composite, SWT.NONE);
        label.setText("Domain-defined type");
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        ddrow.typeText = new Text(composite, SWT.BORDER);
        GridData data;
        ddrow.typeText.setLayoutData(data = new GridData(SWT.FILL, GridData.CENTER, true, false));
        data.minimumWidth = convertWidthInCharsToPixels(10);
        ddrow.typeText.setText(ddrow.type);

        label = new VLabel(composite, SWT.NONE);
        label.setText(" = ");
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        ddrow.valueText = new Text(composite, SWT.BORDER);
        ddrow.valueText.setLayoutData(data = new GridData(SWT.FILL, GridData.CENTER, true, false));
        data.minimumWidth = convertWidthInCharsToPixels(20);
        ddrow.valueText.setText(ddrow.value);

        ddrow.add = new Button(composite, SWT.PUSH);
        ddrow.add.setText("+");
        ddrow.add.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The new row is appended last; focus moves to its type field, then the form is
                // laid out again and the shell resized to fit it.
                addDDARow(ddrows.size());
                correctDDAButtons();
                ddrows.get(ddrows.size() - 1).typeText.setFocus();
                form.layout();
                resizeShell();
            }
        });

        ddrow.typeText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                ddrow.type = ddrow.typeText.getText();
                saveDDAValues();
            }
        });
        ddrow.valueText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                ddrow.value = ddrow.valueText.getText();
                saveDDAValues();
            }
        });

        ddrows.add(ddrow);
    }


    /**
     * Resets the address and rebuilds the current form.
     */
    private void resetAddressValue() {
        or_addr.reset();
        selectForm(form_id, true);
    }


    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("O/R Address Editor");
    }

    /**
     * Obtains the final OR Address entered by the user.
     */
    public String getORAddress() {
        return or_addr.toString();
    }

    /**
     * Pattern and pattern value for authorization checks
     */
    public void lock(ORAddress pattern) {
        lockPattern = pattern;
    }

    /**
     * Forces a lock of the attribute component for authorization checks
     */
    private boolean locked(int component) {
        if (lockPattern == null) {
            return false;
        }
        if (lockPattern.get(component) == null) {
            return false;
        }
        return true;
    }

    /**
     * Enables the Okay button when there are no problems.
     */
    protected void updateOkayButton() {
        // OK needs three things: no widget in error, an address that is fully valid and not merely
        // blank, and a value for every required component of the current form.
        boolean complete = problems.isEmpty() && or_addr.isValid();
        if (complete) {
            Iterator<Integer> i = required.keySet().iterator();

            while (i.hasNext()) {
                Integer component = i.next();
                if (or_addr.get(component) == null) {
                    complete = false;
                    break;
                }
            }

        }

        Button okbutt = getButton(IDialogConstants.OK_ID);
        // Called before the button bar exists, for example from createDialogArea, when there is no
        // button yet.
        if (okbutt != null) {
            okbutt.setEnabled(complete);
        }
    }

    protected Control createButtonBar(Composite parent) {
        Composite c = (Composite) super.createButtonBar(parent);
        c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout dl = (GridLayout) c.getLayout();
        // Unequal columns let the Clear button take the extra width and stay at the left, away
        // from OK and Cancel.
        dl.makeColumnsEqualWidth = false;
        return c;
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // 15 is the id of the Clear button
        Button clrbutt = createButton(parent, 15, " Clear ", false);
        clrbutt.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        updateOkayButton();
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    protected void buttonPressed(int buttonId) {
        // Clear rebuilds the current form from a reset address instead of closing the dialog.
        if (buttonId == 15) {
            resetAddressValue();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    protected Point getInitialSize() {
        Point p = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The width is at least 100 average characters, or the natural width if wider. The height
        // is then computed for that width.
        int w = convertWidthInCharsToPixels(100);
        if (p.x > w) {
            w = p.x;
        }

        return getShell().computeSize(w, SWT.DEFAULT);
    }

    private void resizeShell() {
        // Reapplied after a form switch or a new DDA row, since either changes the needed size.
        getShell().setSize(getInitialSize());
    }
}
