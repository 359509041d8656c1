/*
 * Holds the settings for the two searches rule: an optional search base, a default domain, and
 * attribute types for the user name and the domain. isValid requires both attribute types before
 * getExplanation describes anything. The explanation covers a first subtree search for the domain
 * entry, whose result becomes the base for a second search for the user. The first search is left
 * out when the default domain is blank or matches the id's domain, ignoring case.
 */
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.util.SaslId;
import com.briritix.util.BriritixUtil;

/**
 * Rule: Two searches
 */
public class SASL_TwoSearches extends SASL_Object {
  private DN searchBaseDN;
  /**
   * When the id's domain equals this value, ignoring case, the domain search is skipped and only
   * the user search remains.
   */
  private String defaultDomain;
  private AttributeType userNameAttrType;
  private AttributeType domainAttrType;

  public SASL_TwoSearches() {
    super();
  }

  public SASL_TwoSearches(DN searchBaseDN,
                     String defaultDomain,
                     AttributeType userAttrType,
                     AttributeType domainAttrType) {
    super();
    this.searchBaseDN = searchBaseDN;
    this.defaultDomain = defaultDomain;
    this.userNameAttrType = userAttrType;
    this.domainAttrType = domainAttrType;
  }

  public boolean equals(Object other) {
    if (!(other instanceof SASL_TwoSearches)) {
      return false;
    }

    SASL_TwoSearches otherObj = (SASL_TwoSearches) other;
    // A null base and a root base count as equal through areDNsSame. The remaining fields use
    // null-aware equality.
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
    // A root or null base adds nothing to the hash, in step with areDNsSame.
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
   * Both attribute types are required, and every missing one is named in a single message. For
   * example, with only the user name missing it returns "Invalid value for user name attribute
   * type.".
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
    return MAPPING_RULES.TWO_SEARCHES;
  }

  /**
   * Example: base "o=corp", default "home", id domain "sales", user "jdoe", with attributes
   * printing as ou and uid. The text reads: Find the entry by searching the subtree below "o=corp"
   * that contains "ou=sales", and then use the result as base DN to search an entry that contains
   * the attribute "uid=jdoe".
   */
  public String getExplanation(SaslId saslID) {
    if(saslID == null)
      throw new NullPointerException("saslID may not be null");

    if (isValid() != null)
      return null;

    String domain = saslID.getDomain();

    String result = "Find the entry ";
    // A root base reads as a search of the whole directory, the same as a null base.
    if (this.searchBaseDN != null && !searchBaseDN.isRootDN()) {
      result += "by searching the subtree below \"" + searchBaseDN + "\"";
    } else {
      result += "in the directory";
    }

    // The first search is described only for a non-blank default domain that differs from the id's
    // domain. Otherwise the text goes straight to the user attribute match.
    if (BriritixUtil.hasNonWhiteSpaceContents(defaultDomain)
        && !defaultDomain.equalsIgnoreCase(domain)) {

      result += " that contains \"" + domainAttrType + "=" + domain + "\"";
      result += ", and then use the result as base DN to search an entry";
    }

    result += " that contains the attribute \"" + userNameAttrType + "=" + saslID.getUserName() + "\"";
    return result;
  }
}
