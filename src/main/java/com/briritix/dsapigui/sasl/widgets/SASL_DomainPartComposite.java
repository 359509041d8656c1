/*
 * Editor panel for the domain-part search rule: a search base DN picker, a default domain or realm
 * text, and domain and username attribute type texts. Each one writes one field of the
 * SASL_DomainPart held in saslObj and then fires the change listener. setSaslObj loads an object,
 * falling back to defaultObj, and refreshes the widgets with the listener detached. isGssapi
 * chooses realm and principal wording for labels and tooltips.
 */
package com.briritix.dsapigui.sasl.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_DomainPart;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.widgets.DNPicker;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SASL_DomainPartComposite extends SASL_BaseComposite
{   
    // Region Variables
    static final String tt_userNameAttTypeGssapi = "Attribute type to use to form least significant part of RDN using the user name value from principal";
    static final String tt_userNameAttType = "Attribute type to use to form least significant part of RDN using the user name value from SASL ID";
    static final String tt_searchBaseDNGssapi = "If the SASL ID's realm is default, this RDN sequence will be appended to "+
            "the RDN for user name in the principal. " +
            "Otherwise, a search is done from here for an entry containing SASL ID's realm in the realm type attribute.";
    static final String tt_searchBaseDN = "If the SASL ID's domain is default, this RDN equence will be appended to user name RDN. "+
            "Otherwise, a search is done from here for an entry containing SASL ID's domain in the domain type attribute.";
    private static final String tt_defDomainGssapi = "Default realm value";
    private static final String tt_defDomain = "Default domain value";
    static final String tt_domainAtGssapi = "Attribute containing the realm specified in the principal, used if principal's realm differs from Default Realm";
    static final String tt_domainAt = "Attribute containing the domain specified in the SASL ID, used if SASL ID's domain differs from Default Domain";

    private Text userNameAttrTypeTxt;
    private Text domainNameAttrTypeTxt;
    private Text defaultDomainTxt; 
    private DNPicker searchBaseDNPicker;
    /**
     * Replaced in the constructor before any widget exists, so no listener ever sees it as null.
     */
    private SASL_DomainPart saslObj = null;
    private SASL_DomainPart defaultObj;
    // End Region Variables
 
    public SASL_DomainPartComposite(Composite parent, int style, final boolean isGssapi, 
            boolean allowUnknownAttributeType)
    {
        super(parent, style, allowUnknownAttributeType);                
        
        SWTUtil.setGridLayout(this, 2);
        
        // Both objects are created before the widgets whose listeners write into saslObj.
        defaultObj = new SASL_DomainPart();
        saslObj = new SASL_DomainPart();
            
        // Default Search base DN
        searchBaseDNPicker = addDNPicker(this, null, "Search base DN",
                isGssapi ? tt_searchBaseDNGssapi : tt_searchBaseDN, null);
        searchBaseDNPicker.setChangeListener(new IChangeListener()
        {
            public void updateOccurred()
            {
                saslObj.setSearchBaseDN(searchBaseDNPicker.getDN());
                notifyChangeListener();
            }
        });
        
        // Default Domain
        defaultDomainTxt = addStringText(this, isGssapi ? "Default Realm" : "Default Domain",
                isGssapi ? tt_defDomainGssapi : tt_defDomain, null);
        defaultDomainTxt.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // Trimmed first, and blank is stored as null; for example " corp " is stored as
                // "corp" and "  " as no default domain.
                String strVal = defaultDomainTxt.getText().trim();
                saslObj.setDefaultDomain(strVal.length() > 0 ? strVal : null);
                notifyChangeListener();
            }
        });
        
        // Domain Attribute Type
        domainNameAttrTypeTxt = addAttributeTypeText(this, null, "Domain Attribute", 
                isGssapi ? tt_domainAtGssapi : tt_domainAt);
        domainNameAttrTypeTxt.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // checkAttrType gives null for empty or rejected names, so the object's domain
                // type is cleared in those cases.
                AttributeType at = checkAttrType(domainNameAttrTypeTxt, 
                        isGssapi ? tt_domainAtGssapi : tt_domainAt);
                saslObj.setDomainAttrType(at);
                notifyChangeListener();
            }
        });

        // SASL ID ATTRIBUTE Type
        userNameAttrTypeTxt = addAttributeTypeText(this, null, "Username Attribute", 
                isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
        userNameAttrTypeTxt.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                AttributeType at = checkAttrType(userNameAttrTypeTxt, 
                        isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
                saslObj.setUserNameAttrType(at);
                notifyChangeListener();
            }
        });        
        
    }

    @Override
    public SASL_DomainPart getSaslObj()
    {
        return saslObj;
    }
    
    @Override
    public void setSaslObj(SASL_Object saslObject)
    {
        // The fallback is used by reference, so edits after a fallback change defaultObj itself.
        saslObj = (saslObject instanceof SASL_DomainPart) ? (SASL_DomainPart)saslObject : defaultObj;
        // set the displayed values with change listener disabled
        IChangeListener l = setChangeListener(null);
        
        // The setText calls below run the modify listeners, which parse the values again and write
        // them back into saslObj; only the outward notification is silenced.
        searchBaseDNPicker.setDNToDisplay(saslObj.getSearchBaseDN()); 
        defaultDomainTxt.setText(saslObj.getDefaultDomain() != null ? saslObj.getDefaultDomain() : "");
        domainNameAttrTypeTxt.setText(saslObj.getDomainAttrType() != null ? saslObj.getDomainAttrType().getAttributeTypeName() : "");
        userNameAttrTypeTxt.setText(saslObj.getUserNameAttrType() != null ? saslObj.getUserNameAttrType().getAttributeTypeName() : "");

        // Puts the earlier listener back once loading is done.
        setChangeListener(l);
    }
    
    public MAPPING_RULES getMappingRule()
    {
        // Fixed for this panel, whatever object it holds.
        return MAPPING_RULES.DOMAINPART_SEARCH;
    }

    @Override
    public void setDefaultSaslObject(SASL_Object saslObject)
    {
        // Null or an object of another type resets the fallback to a fresh SASL_DomainPart; it
        // takes effect at the next setSaslObj.
        if (saslObject instanceof SASL_DomainPart) {
            defaultObj = (SASL_DomainPart)saslObject;
        } else {
            defaultObj = new SASL_DomainPart();
        }
    }
}
