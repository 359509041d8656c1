/*
 * Holds the settings for the domain part rule: an optional search base, a default domain, and
 * attribute types for the user name and the domain. isValid requires both attribute types, and
 * getExplanation describes a mapping only after isValid passes. The explanation adds an
 * intermediate domain entry only when a non-blank default domain is set and differs, ignoring
 * case, from the id's domain. Otherwise the user entry is placed directly under the search base.
 */
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.util.SaslId;
import com.briritix.util.BriritixUtil;

/**
 * This object is the data model required for
 * Rule: Domain part
 */
public class SASL_DomainPart extends SASL_Object {
  private DN searchBaseDN;
  /**
   * Names the domain that needs no domain level of its own. A blank value means every id skips the
   * domain entry.
   */
  private String defaultDomain;
  private AttributeType userNameAttrType;
  private AttributeType domainAttrType;

  public SASL_DomainPart() {
    super();
  }

  public SASL_DomainPart(DN searchBaseDN,
                         String defaultDomain,
                         AttributeType userNameAttrType,
                         AttributeType domainAttrType) {
    super();
    this.searchBaseDN = searchBaseDN;
    this.defaultDomain = defaultDomain;
    this.userNameAttrType = userNameAttrType;
    this.domainAttrType = domainAttrType;
  }

  public boolean equals(Object other) {
    if (!(other instanceof SASL_DomainPart)) {
      return false;
    }

    SASL_DomainPart otherObj = (SASL_DomainPart) other;
    // Search bases are compared through areDNsSame, so a null base and a root base are equal. The
    // other three fields use null-aware equality.
    if (!areDNsSame(searchBaseDN, otherObj.searchBaseDN)) {
      return false;
    }

    if (!BriritixUtil.checkEqualsWhenNull(defaultDomain, otherObj.defaultDomain)) {
      return false;
    }

    if (!BriritixUtil.checkEqualsWhenNull(userNameAttrType, otherObj.userNameAttrType)) {
      return false;
    }

    if (!BriritixUtil.checkEqualsWhenNull(domainAttrType, otherObj.domainAttrType)) {
      return false;
    }

    return true;
  }

  public String getDefaultDomain() {
    return defaultDomain;
  }

  public AttributeType getDomainAttrType() {
    return (domainAttrType);
  }

  public DN getSearchBaseDN() {
    return searchBaseDN;
  }

  public AttributeType getUserNameAttrType() {
    return userNameAttrType;
  }

  public int hashCode() {
    int code = 0;
    // As in areDNsSame, a root or null base adds nothing to the hash.
    if (searchBaseDN != null && !searchBaseDN.isRootDN()) {
      code += searchBaseDN.hashCode();
    }
    if (defaultDomain != null) {
      code += defaultDomain.hashCode();
    }
    if (userNameAttrType != null) {
      code += userNameAttrType.hashCode();
    }
    if (domainAttrType != null) {
      code += domainAttrType.hashCode();
    }
    return code;
  }

  /**
   * Builds a single message that names every missing attribute type. With both missing it returns
   * "Invalid value for user name and domain attribute type.", with only the domain missing
   * "Invalid value for domain attribute type.", and null when both are set.
   */
  public String isValid() {
    String result = null;
    if (userNameAttrType == null || domainAttrType == null) {
      result = "";
      if (userNameAttrType == null) {
        result = "Invalid value for user name";
      }
      if (domainAttrType == null) {
        if (result.length() != 0) {
          result += " and domain";
        } else {
          result = "Invalid value for domain";
        }
      }
      result += " attribute type.";
    }
    return result;
  }

  public void setDefaultDomain(String defaultDomain) {
    this.defaultDomain = defaultDomain;
  }

  public void setDomainAttrType(AttributeType domainAttrType) {
    this.domainAttrType = domainAttrType;

  }

  public void setSearchBaseDN(DN searchBaseDN) {
    this.searchBaseDN = searchBaseDN;
  }

  public void setUserNameAttrType(AttributeType userNameAttrType) {
    this.userNameAttrType = userNameAttrType;
  }
  public String toString() {
    return "Search Base DN = " + searchBaseDN +
            ", Default Domain = " + defaultDomain +
            ", User Name Attribute = " + userNameAttrType +
            ", Domain Name Attribute = " + domainAttrType;
  }

  public MAPPING_RULES getMappingRule() {
    return MAPPING_RULES.DOMAINPART_SEARCH;
  }

  public String getExplanation(SaslId saslID) {
    if(saslID == null)
      throw new NullPointerException("saslID may not be null");

    if (isValid() != null)
      return null;

    String domain = saslID.getDomain();
    String dnDescription = "";
    // This holds the DN suffix used when the domain branch below is skipped. That branch replaces
    // it with the domain component followed by any non-root base.
    if(searchBaseDN != null) {
      dnDescription = searchBaseDN.toString();
    }
    String result = "";
    if (searchBaseDN != null && !searchBaseDN.isRootDN()) {
      result = "Find the entry in the directory below \"" + this.searchBaseDN + "\" ";
    } else {
      result = "Find the entry in the directory ";
    }
    // The domain level is used only when a default domain has non-whitespace content and differs
    // from the id's domain. For example, default "home" with id domain "HOME" skips it because the
    // comparison ignores case.
    if (BriritixUtil.hasNonWhiteSpaceContents(defaultDomain)
        && !defaultDomain.equalsIgnoreCase(domain)) {

      result += " that contains \"" + domainAttrType + "=" + domain + "\", and then find" +
                " an entry directly below it ";
      dnDescription = domainAttrType + "=" + domain;
      // A root base is not appended, so the DN then ends at the domain component.
      if (searchBaseDN != null && !searchBaseDN.isRootDN())
        dnDescription += "," + searchBaseDN.toString();
    }
    result += "that contains \"" + userNameAttrType + "=" + saslID.getUserName() + "\".";
    // Example: base "o=corp", default "home", id domain "sales", user "jdoe", with attributes
    // printing as ou and uid. The DN shown is "uid=jdoe,ou=sales,o=corp". With default "sales" it
    // would be "uid=jdoe,o=corp".
    result += " The DN to use will be \"" + userNameAttrType + "=" + saslID.getUserName() +
                ((dnDescription.length() > 0) ? "," + dnDescription : "") + "\".";
    return result;
  }

}
