/*
 * Shared base for the SASL mapping-rule editor panels. It provides helpers that build labelled
 * rows in a two-column grid, a single change-listener slot that subclasses fire through
 * notifyChangeListener, and a default isValid that asks the panel's SASL object. checkAttrType
 * checks a typed attribute type name against the schema, then recolours the field and rewrites its
 * tooltip. allowUnknownAttributeType, fixed at construction, decides whether names missing from
 * the schema are accepted with a warning. Subclasses supply the object, its rule and how defaults
 * are handled.
 */
package com.briritix.dsapigui.sasl.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.DN;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.widgets.DNPicker;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class SASL_BaseComposite extends Composite
{  
    // Region Variables
    private static final int WIDTH_OF_LARGEST_LABEL = 22;

    /**
     * Only one listener is held; setChangeListener returns the old one so a caller can detach it
     * for a while and put it back.
     */
    private IChangeListener changeListener;
    protected boolean allowUnknownAttributeType = false;    
    // End Region Variables
    
    public SASL_BaseComposite(Composite parent, int style)
    {
        super(parent, style);
    }   

    public SASL_BaseComposite(Composite parent, int style, boolean allowUnknownAttributeType)
    {
        super(parent, style);
        this.allowUnknownAttributeType = allowUnknownAttributeType;
    }

    public Text addAttributeTypeText(Composite parent, String defaultValue, String labelText, String toolTip)
    {
        // Null becomes empty, which checkAttrType below then flags as an error.
        if (defaultValue == null) defaultValue = "";

        createFixedLengthLabel(parent, labelText);

        Text t = new Text(parent, SWT.BORDER);
        t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        t.setText(defaultValue);
        t.setToolTipText(toolTip);

        // Checking at once colours the new field and sets its tooltip before the user types
        // anything.
        checkAttrType(t, toolTip);

        return t;
    }     
    
    public DNPicker addDNPicker(Composite parent,
            DN defaultDN,
            String groupName,
            String toolTip,
            DSADITContentProvider defaultDitContentProvider)
    {
        // The final flag is true only when a content provider is passed in.
        DNPicker dnp = new DNPicker(parent,
                SWT.NONE,
                groupName,
                WIDTH_OF_LARGEST_LABEL,
                toolTip,
                defaultDN,
                defaultDitContentProvider,
                defaultDitContentProvider != null);
        // Spans both grid columns, so the picker takes a full row with its own group label.
        dnp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        return dnp;
    }    

    public Text addStringText(Composite parent, final String labelText, String toolTip, String defaultValue)
    {
        createFixedLengthLabel(parent, labelText);

        Text t = new Text(parent, SWT.BORDER);
        t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Unlike addAttributeTypeText, no check is run here; any string is accepted.
        t.setText(defaultValue != null ? defaultValue : "");
        t.setToolTipText(toolTip);

        return t;
    }

    public IChangeListener getChangeListener()
    {
        return changeListener;
    }
    
    public abstract SASL_Object getSaslObj();
    
    public String isValid()
    {
        String result = null;
        
        SASL_Object saslObject = getSaslObj();
        
        if (saslObject != null) {
            result = saslObject.isValid();
        } else {
            result = "< Null SASL Object >";
        }
        
        return result;
    }
    
    /**
     * Returns the previous listener, which may be null, so it can be restored later.
     */
    public IChangeListener setChangeListener(IChangeListener changeListener)
    {
        IChangeListener old = this.changeListener;
        this.changeListener = changeListener;
        return old;
    }
    
    public abstract void setSaslObj(SASL_Object saslObject);

    /**
     * Returns AttributeType instance if 'text' contains a valid attribute type name. In case
     * allowUnknownAttributeType is set to true, then AttributeType with name not included
     * in the current schema is accepted as valid but with a warning
     * @param type Text that contains a attribute type name;
     * @param toolTip The tool tip provided when widget is called
     * @return AttributeType instance if 'text' represents an existing attribute type name,
     *         null otherwise.
     */
    protected AttributeType checkAttrType(Text type, String toolTip)
    {
        // With allowUnknownAttributeType false and the text "xyz" not an attribute: only the
        // second try runs, it throws, and the result is null with error colours and the tooltip
        // "\"xyz\" is not the name of an attribute".
        String attrName = type.getText();

        // if true, attribute type wasn't found in the current schema
        boolean showWarning = false;
        boolean showError = false;
        String possibleIssues = toolTip;

        AttributeType attrType = null;

        if (attrName.length() > 0) {
                // This first try uses the one-argument constructor only to tell whether the name
                // is in the current schema; a failure sets the warning and its message.
                if (allowUnknownAttributeType) {
                    try {
                        attrType = new AttributeType(attrName); // if it's in schema then no warning
                        showWarning = false;
                    } catch (BadAttributeTypeException e) {
                        showWarning = true;
                        possibleIssues = "\"" + attrName + "\"" +
                                " is not recognised value in the current schema but may"+
                                " be valid in the directory server";
                    }
                }

                try {
                    // The two-argument result overwrites the first try's. If this one throws after
                    // the first succeeded, the first object is still returned, but with the error
                    // shown.
                    attrType = new AttributeType(attrName, allowUnknownAttributeType); // valid attr type
                } catch (BadAttributeTypeException ex) {
                    showError = true;
                    // Overwrites any warning message set just above.
                    possibleIssues = "\"" + attrName + "\"" +
                            " is not the name of an attribute";
                }
        } else {
            // Empty text is always an error with a null result, and the tooltip becomes a prompt
            // followed by the original tooltip.
            showError = true;
            possibleIssues = "Provide an attribute type name. " + toolTip;
        }

        // Both flags are passed on, and SWTUtil picks the colours.
        SWTUtil.showErrorColors(type, showError, showWarning);
        // When there is no issue the original tooltip is set back, so correcting a name clears an
        // earlier message.
        type.setToolTipText(possibleIssues);

        return attrType;
    }
    
    /**
     * Creates a label with a fixed width (WIDTH_OF_LARGEST_LABEL characters).
     * @param   parent      The parent widget.
     * @param   text        The text of the label.
     */
    public static void createFixedLengthLabel(Composite parent, String text)
    {
        Label titleLabel = new VLabel(parent, SWT.NONE);
        titleLabel.setText(text);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        // Converts the character count to pixels using the label's own font.
        gd.widthHint = SWTUtil.convertWidthInCharsToPixels(titleLabel, WIDTH_OF_LARGEST_LABEL);
        titleLabel.setLayoutData(gd);
    }
    
    protected void notifyChangeListener()
    {
        // Does nothing while no listener is set, which is how subclasses load values silently.
        if (changeListener != null) {
            changeListener.updateOccurred();
        }
    }

    public abstract MAPPING_RULES getMappingRule();
    
    /**
     * Subclasses keep it as the fallback their setSaslObj uses.
     */
    public abstract void setDefaultSaslObject(SASL_Object saslObject);
}
