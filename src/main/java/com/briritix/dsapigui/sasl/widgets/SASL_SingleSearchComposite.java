/*
 * Binds a two-column SWT form to a SASL_SingleSearch mapping with a search base DN picker and a
 * username attribute field. Each widget's listener writes its value into the current saslObj and
 * then calls notifyChangeListener. setSaslObj loads an object into the widgets with the change
 * listener switched off, and falls back to the default object when it is given a different type.
 * The isGssapi flag only picks which tooltip text the username field shows.
 */
package com.briritix.dsapigui.sasl.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.sasl.SASL_SingleSearch;
import com.briritix.dsapigui.widgets.DITContentProvider;
import com.briritix.dsapigui.widgets.DNPicker;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SASL_SingleSearchComposite extends SASL_BaseComposite {

    private Text userNameAttrTypeTxt;
    private DNPicker searchBaseDNPicker;
    /**
     * The object the widgets edit. The listeners read this field when they fire, so once
     * setSaslObj replaces it, later edits go to the new object.
     */
    private SASL_SingleSearch saslObj = new SASL_SingleSearch();
    /**
     * Fallback that setSaslObj uses when it is given null or another SASL_Object subtype.
     */
    private SASL_SingleSearch defaultObj = new SASL_SingleSearch();

    private static final String tt_userNameAttType = "Attribute which should have a value matching the SASL ID (user@domain)";
    private static final String tt_userNameAttTypeGssapi = "Attribute which should have a value matching the principal (user@domain)";
    private static final String tt_searchBaseDN = "Base DN to search from for a matching entry";

    public SASL_SingleSearchComposite(Composite parent, int style, final boolean isGssapi, boolean allowUnknownAttributeType) {
        super(parent, style,allowUnknownAttributeType);

        SWTUtil.setGridLayout(this, 2);

        searchBaseDNPicker = addDNPicker(this, null, "Search Base DN", tt_searchBaseDN, null);
        // Each DN change is copied into the current saslObj before the listener is notified.
        searchBaseDNPicker.setChangeListener(new IChangeListener() {

            public void updateOccurred() {
                saslObj.setSearchBaseDN(searchBaseDNPicker.getDN());
                notifyChangeListener();
            }
        });

        userNameAttrTypeTxt = addAttributeTypeText(this, null, "Username Attribute",
                isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
        userNameAttrTypeTxt.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // The text is handed to checkAttrType along with the tooltip variant that matches
                // isGssapi. Whatever it returns, including a possible null, replaces the stored
                // username type.
                AttributeType at = checkAttrType(userNameAttrTypeTxt, isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
                saslObj.setUserNameAttrType(at);
                notifyChangeListener();
            }
        });
    }
    
    public void updateDITContentProvider(DITContentProvider ditContentProvider){
    	searchBaseDNPicker.setDITContentProvider(ditContentProvider);
    }

    @Override
    public void setDefaultSaslObject(SASL_Object defaultObj) {
        // A null or another subtype fails instanceof, so defaultObj is replaced by a fresh empty
        // instance and never becomes null.
        if (defaultObj instanceof SASL_SingleSearch)
            this.defaultObj = (SASL_SingleSearch)defaultObj;
        else
            this.defaultObj = new SASL_SingleSearch();
    }

    @Override
    public void setSaslObj(SASL_Object saslObj) {
        // The fallback assigns the default instance itself, so later edits made through the
        // widgets change that default object.
        this.saslObj = (saslObj instanceof SASL_SingleSearch) ? (SASL_SingleSearch) saslObj : this.defaultObj;
        // set the displayed values with change listener disabled
        IChangeListener l = setChangeListener(null);

        // SWT setText raises a ModifyEvent, so the username listener runs here and writes the
        // parsed type back into this.saslObj. A null type is shown as empty text.
        userNameAttrTypeTxt.setText(this.saslObj.getUserNameAttrType() != null ?
            this.saslObj.getUserNameAttrType().getAttributeTypeName() : "");
        searchBaseDNPicker.setDNToDisplay(this.saslObj.getSearchBaseDN());

        // Restores the listener that was saved above so that user edits notify it again.
        setChangeListener(l);
    }

    @Override
    public SASL_SingleSearch getSaslObj() {
        return saslObj;
    }

    @Override
    public MAPPING_RULES getMappingRule() {
        return MAPPING_RULES.SINGLE_SEARCH;
    }
}
