/*
 * Binds a two-column SWT form to a SASL_TwoSearches mapping. The form has a search base DN picker,
 * a default domain text, a domain attribute field and a username attribute field. Every widget
 * listener writes its value into the saslObj that is current when it fires and then calls
 * notifyChangeListener. setSaslObj works the other way: it copies an object's values into the
 * widgets with the change listener switched off, and falls back to defaultObj for other types.
 * When isGssapi is set, the labels and tooltips say realm and principal instead of domain and SASL
 * ID.
 */
package com.briritix.dsapigui.sasl.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.sasl.SASL_TwoSearches;
import com.briritix.dsapigui.widgets.DNPicker;
import com.briritix.swt.SWTUtil;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class SASL_TwoSearchesComposite extends SASL_BaseComposite {

    private Text userNameAttrTypeTxt;
    private Text domainNameAttrTypeTxt;
    private Text defaultDomainTxt;
    private DNPicker searchBaseDNPicker;

    /**
     * Set to null here, but the constructor replaces it with an empty instance before any listener
     * is attached, so the listeners never see null.
     */
    private SASL_TwoSearches saslObj = null;
    /**
     * Fallback for setSaslObj. The constructor creates it, and setDefaultSaslObject may replace
     * it.
     */
    private SASL_TwoSearches defaultObj;

    private static final String tt_defDomain = "Default domain value";
    private static final String tt_defDomainGssapi = "Default realm value";
    private static final String tt_domainAt = "Attribute containing the domain specified in the SASL ID, used if SASL ID's domain differs from Default Domain";
    private static final String tt_domainAtGssapi = "Attribute containing the realm specified in the principal, used if principal's realm differs from Default Realm";
    private static final String tt_userNameAttType = "Attribute type containing the user name of the SASL ID used when searching the subtree. The resulting match is used as the DN of the user.";
    private static final String tt_userNameAttTypeGssapi = "Attribute type containing the user name of the principal used when searching the subtree. The resulting match is used as the DN of the user.";
    private static final String tt_searchBaseDN = "If the SASL ID's domain is default, this value will be used for subtree search base. Otherwise a search is performed from here to find " +
        "an entry containing the domain attribute with value=domain, the result of which will be used as subtree search base.";
    private static final String tt_searchBaseDNGssapi = "If the SASL ID's realm is default, this value will be used for subtree search base. Otherwise, a search is performed from here to find " +
        "an entry containing the realm attribute with value=realm, the result of which will be used as subtree search base.";

    
    public SASL_TwoSearchesComposite(Composite parent, int style, final boolean isGssapi, boolean allowUnknownAttributeType) {
        super(parent,style,allowUnknownAttributeType);
        SWTUtil.setGridLayout(this, 2);

        defaultObj = new SASL_TwoSearches();
        saslObj = new SASL_TwoSearches();

        searchBaseDNPicker = addDNPicker(this, null, "Search base DN", (isGssapi ? tt_searchBaseDNGssapi : tt_searchBaseDN), null);
        // The picked DN is copied into the current saslObj on each change.
        searchBaseDNPicker.setChangeListener(new IChangeListener() {

            public void updateOccurred() {
                saslObj.setSearchBaseDN(searchBaseDNPicker.getDN());
                notifyChangeListener();
            }
        });

        defaultDomainTxt = addStringText(this, isGssapi ? "Default Realm" : "Default Domain", isGssapi ? tt_defDomainGssapi : tt_defDomain, null);
        defaultDomainTxt.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // Input is trimmed, and blank input is stored as null rather than as an empty
                // string. For example, "  corp  " is stored as "corp", and "   " is stored as
                // null.
                String defaultDomain = defaultDomainTxt.getText().trim();
                saslObj.setDefaultDomain((defaultDomain.length() > 0) ? defaultDomain : null);
                notifyChangeListener();
            }
        });

        domainNameAttrTypeTxt = addAttributeTypeText(this, null, "Domain Attribute",isGssapi ? tt_domainAtGssapi : tt_domainAt);
        domainNameAttrTypeTxt.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // checkAttrType turns the text into an AttributeType using the tooltip that
                // matches isGssapi. Its result replaces the stored domain attribute type.
                AttributeType at = checkAttrType(domainNameAttrTypeTxt, isGssapi ? tt_domainAtGssapi : tt_domainAt);
                saslObj.setDomainAttrType(at);
                notifyChangeListener();
            }
        });

        userNameAttrTypeTxt = addAttributeTypeText(this, null, "Username Attribute",
                isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
        userNameAttrTypeTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Same handling as the domain field, but the result goes into the username
                // attribute type.
                AttributeType at = checkAttrType(userNameAttrTypeTxt, isGssapi ? tt_userNameAttTypeGssapi : tt_userNameAttType);
                saslObj.setUserNameAttrType(at);
                notifyChangeListener();
            }
        });
    }

    public SASL_TwoSearches getSaslObj() {
        return saslObj;
    }

    @Override
    public void setSaslObj(SASL_Object saslObj) {
        // Anything that is not a SASL_TwoSearches, including null, selects the default instance
        // itself and not a copy. Later edits therefore change defaultObj.
        this.saslObj = (saslObj instanceof SASL_TwoSearches) ? (SASL_TwoSearches) saslObj : defaultObj;
        // set the displayed values with change listener disabled
        IChangeListener l = setChangeListener(null);

        searchBaseDNPicker.setDNToDisplay(this.saslObj.getSearchBaseDN());
        // Each setText below raises a ModifyEvent, so the matching listener runs and writes the
        // trimmed or parsed value back into this.saslObj. Null values are shown as empty text.
        defaultDomainTxt.setText(this.saslObj.getDefaultDomain() != null ? this.saslObj.getDefaultDomain() : "");
        domainNameAttrTypeTxt.setText(this.saslObj.getDomainAttrType() != null ?
            this.saslObj.getDomainAttrType().getAttributeTypeName() : "");
        userNameAttrTypeTxt.setText(this.saslObj.getUserNameAttrType() != null ?
            this.saslObj.getUserNameAttrType().getAttributeTypeName() : "");

        // Puts back the listener that was saved above, so only user edits made after this point
        // notify it.
        setChangeListener(l);
    }

    @Override
    public MAPPING_RULES getMappingRule() {
        return MAPPING_RULES.TWO_SEARCHES;
    }

    @Override
    public void setDefaultSaslObject(SASL_Object defaultObj) {
        // A null or non-matching argument fails instanceof and gets a fresh empty instance, so
        // defaultObj stays non-null.
        if (defaultObj instanceof SASL_TwoSearches)
            this.defaultObj = (SASL_TwoSearches)defaultObj;
        else
            this.defaultObj = new SASL_TwoSearches();
    }
}
