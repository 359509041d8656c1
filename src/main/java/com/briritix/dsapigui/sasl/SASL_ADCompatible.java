/*
 * Holds the settings for the Active Directory compatible rule: a required user name attribute type
 * plus an optional container DN and suffix DN. Equality and hashing treat a null DN and the root
 * DN as the same value. getExplanation turns a SASL id into the entry DN the rule would build,
 * joining in order the user name, the container, the id's domain split into dc components, and the
 * suffix.
 */
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.util.SaslId;
import com.briritix.util.BriritixUtil;

/**
 * Rule: Active Directory Compatible
 * This class captures the rules which are defined to map out the SASL name from the DS.
 */
public class SASL_ADCompatible extends SASL_Object {
    /**
     * Required. isValid rejects the object while this is null.
     */
    private AttributeType userNameAttrType;
    private DN container;
    private DN suffix;

    public SASL_ADCompatible() {
        super();
    }

    public SASL_ADCompatible(AttributeType userNameAttrType, DN container, DN suffix) {
        super();
        this.userNameAttrType = userNameAttrType;
        this.container = container;
        this.suffix = suffix;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof SASL_ADCompatible)) {
            return false;
        }

        SASL_ADCompatible other = (SASL_ADCompatible) obj;

        // The DN fields go through areDNsSame so that a null DN equals the root DN, while the
        // attribute type is compared directly.
        if (!BriritixUtil.checkEqualsWhenNull(userNameAttrType, other.userNameAttrType)) {
            return false;
        }
        if (!areDNsSame(container, other.container)) {
            return false;
        }
        if (!areDNsSame(suffix, other.suffix)) {
            return false;
        }
        return true;
    }

    public DN getContainer() {
        return container;
    }

    public DN getSuffix() {
        return suffix;
    }

    public AttributeType getUserNameAttrType() {
        return userNameAttrType;
    }

    /**
     * A root or null DN adds nothing, in line with areDNsSame, so two objects that differ only by
     * null versus root DN hash alike. The attribute contributes through the hash of its type name.
     */
    public int hashCode() {
        int code = 0;
        if (userNameAttrType != null) {
            code += userNameAttrType.getAttributeTypeName().hashCode();
        }
        if (container != null && !container.isRootDN()) {
            code += container.hashCode();
        }
        if (suffix != null && !suffix.isRootDN()) {
            code += suffix.hashCode();
        }
        return code;
    }

    /**
     * Only the user name attribute type is required. A null container or suffix just leaves that
     * part out of the explanation.
     */
    public String isValid() {
        if (userNameAttrType == null) {
            return "Invalid user name attribute type";
        }
        return null;
    }

    public void setContainer(DN container) {
        this.container = container;
    }

    public void setSuffix(DN suffix) {
        this.suffix = suffix;
    }

    public void setUserNameAttrType(AttributeType userNameAttrType) {
        this.userNameAttrType = userNameAttrType;
    }

    public String toString() {
        return "Container = " + container + ", Suffix = " + suffix + ", User Name Attribute = " + userNameAttrType;
    }

    public MAPPING_RULES getMappingRule() {
        return MAPPING_RULES.ACTIVE_DIRECTORY;
    }

    /**
     * Example: with the attribute printing as cn, user "jdoe", container "ou=Users", domain
     * "example.com" and no suffix, the result is: Use the entry
     * "cn=jdoe,ou=Users,dc=example,dc=com".
     */
    public String getExplanation(SaslId saslID) {
        if (saslID == null)
            throw new NullPointerException("saslID may not be null");

        if (isValid() != null) {
            return null;
        }
        String result = "Use the entry ";
        result += "\"" + this.userNameAttrType + "=" + saslID.getUserName();
        // A root container is skipped like a null one, so it adds no empty component.
        if (this.container != null && !this.container.isRootDN()) {
            result += "," + this.container;
        }

        String domain = saslID.getDomain();
        if (domain != null) {
            // Each dot starts a new dc component, so "a.b.c" becomes ",dc=a,dc=b,dc=c". When the
            // id has no domain, no dc part is added.
            result += ",dc=" + domain.replace(".", ",dc=");
        }

        if (this.suffix != null && !this.suffix.isRootDN()) {
            result += "," + this.suffix;
        }

        result += "\"";

        return result;
    }
}
