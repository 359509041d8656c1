/*
 * Editor panel for the AD-compatible rule: a username attribute type text and container and suffix
 * DN pickers. Each widget writes its value straight into the SASL_ADCompatible held in saslObj and
 * then fires the base change listener. setSaslObj puts in a new object, or the default one, and
 * refreshes the widgets with the listener detached. isGssapi switches tooltips to principal and
 * realm wording.
 */
package com.briritix.dsapigui.sasl.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_ADCompatible;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.widgets.DNPicker;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SASL_ADCompatComposite extends SASL_BaseComposite
{
    // Region Variables    
    private static final String tt_userNameAttTypeGssapi = "The username part of the principal is used to form the least significant RDN, with this attribute type";
    private static final String tt_userNameAttType = "The username part of the SASL ID is used to form the least significant RDN, with this attribute type";
    private static final String tt_container = "optional \"glue container\" RDN sequence to be appended to user name";
    private static final String tt_suffixGssapi = "optional RDN sequence to be appended after splitting realm into DC-style RDN";
    private static final String tt_suffix = "optional RDN sequence to be appended after splitting domain into DC-style RDN";
    private Text userNameAttrTypeTxt;
    private DNPicker containerPicker;
    private DNPicker suffixPicker;
    /**
     * Object being edited; every widget listener changes it in place.
     */
    private SASL_ADCompatible saslObj = new SASL_ADCompatible();
    /**
     * Fallback that setSaslObj uses for null or an object of another type. setDefaultSaslObject
     * replaces it.
     */
    private SASL_ADCompatible defaultObj = new SASL_ADCompatible();
    // End Region Variables    
       
    public SASL_ADCompatComposite(Composite parent, int style, final boolean isGssapi,
        boolean allowUnknownAttributeType)
    {
        super(parent, style, allowUnknownAttributeType);

        SWTUtil.setGridLayout(this, 2);        
        
        // The field starts empty, so the checkAttrType call inside the helper marks it as an error
        // straight away.
        userNameAttrTypeTxt = addAttributeTypeText(this, null, "Username Attribute", 
                isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
        userNameAttrTypeTxt.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // Gives null for empty text or a name that is not accepted, and that null is
                // stored in the object.
                AttributeType attrType = checkAttrType(userNameAttrTypeTxt,
                        isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
                saslObj.setUserNameAttrType(attrType);
                notifyChangeListener();
            }
        });
        
        containerPicker = addDNPicker(this, null, "Container", tt_container, null);
        containerPicker.setChangeListener(new IChangeListener()
        {
            public void updateOccurred()
            {
                saslObj.setContainer(containerPicker.getDN());
                notifyChangeListener();
            }
        });
        
        suffixPicker = addDNPicker(this, null, "AD DN suffix", 
                isGssapi ? tt_suffixGssapi : tt_suffix, null);
        suffixPicker.setChangeListener(new IChangeListener()
        {
            public void updateOccurred()
            {
                saslObj.setSuffix(suffixPicker.getDN());
                notifyChangeListener();
            }
        });        
    }
    
    @Override
    public SASL_ADCompatible getSaslObj()
    {
        return saslObj;
    }
    
    public void setSaslObj(SASL_Object saslObject)
    {
        // The fallback is used by reference, so later edits after a fallback change defaultObj
        // itself.
        saslObj = (saslObject instanceof SASL_ADCompatible) ? (SASL_ADCompatible)saslObject : defaultObj;
        // set the displayed values with change listener disabled
        IChangeListener l = setChangeListener(null);
        
        // setText still runs the modify listener, which parses the name again, stores it and
        // recolours the field; only the notification is silenced, because the listener is null.
        userNameAttrTypeTxt.setText(saslObj.getUserNameAttrType() != null ? saslObj.getUserNameAttrType().getAttributeTypeName() : "");
        containerPicker.setDNToDisplay(saslObj.getContainer());
        suffixPicker.setDNToDisplay(saslObj.getSuffix());

        // Puts back whatever listener was there before, so outside listeners see only user edits.
        setChangeListener(l);
    }
    
    public MAPPING_RULES getMappingRule()
    {
        // Fixed for this panel, whatever object it holds.
        return MAPPING_RULES.ACTIVE_DIRECTORY;
    }

    public void setDefaultSaslObject(SASL_Object saslObject)
    {
        // Null or an object of another type resets the fallback to a fresh object; it is only used
        // at the next setSaslObj.
        if (saslObject instanceof SASL_ADCompatible) {
            defaultObj = (SASL_ADCompatible)saslObject;
        } else {
            defaultObj = new SASL_ADCompatible();
        }
    }    
}
