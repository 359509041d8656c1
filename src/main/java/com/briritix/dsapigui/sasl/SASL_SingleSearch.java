/*
 * Holds the settings for the single search rule: an optional search base and the attribute type
 * that must hold the whole SASL id. Equality and hashing treat a null search base and a root
 * search base alike. getExplanation, which needs the attribute type to pass isValid, describes the
 * lookup in a single sentence.
 */
package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.util.SaslId;
import com.briritix.util.BriritixUtil;

/**
 * Rule: Single search
 */
public class SASL_SingleSearch extends SASL_Object {
  /**
   * Optional. A null or root base means the search covers the whole directory.
   */
  private DN searchBaseDN;
  private AttributeType userNameAttrType;

  public SASL_SingleSearch() {
    super();
  }

  public SASL_SingleSearch(DN searchBaseDN,
                     AttributeType userNameAttrType) {
    super();
    this.searchBaseDN = searchBaseDN;
    this.userNameAttrType = userNameAttrType;
  }

  public boolean equals(Object other) {
    if (!(other instanceof SASL_SingleSearch)) {
      return false;
    }

    SASL_SingleSearch otherObj = (SASL_SingleSearch) other;
    // areDNsSame makes a null base equal to a root base, and the attribute type uses null-aware
    // equality.
    if (!areDNsSame(searchBaseDN, otherObj.searchBaseDN)) {
      return false;
    }

    if (!BriritixUtil.checkEqualsWhenNull(userNameAttrType, otherObj.userNameAttrType)) {
      return false;
    }
    return true;
  }

  public DN getSearchBaseDN() {
    return searchBaseDN;
  }

  public AttributeType getUserNameAttrType() {
    return userNameAttrType;
  }

  public int hashCode() {
    int code = 0;
    // A root or null base adds nothing, which keeps the hash in line with areDNsSame.
    if (searchBaseDN != null && !searchBaseDN.isRootDN()) {
      code += searchBaseDN.hashCode();
    }
    if (userNameAttrType != null) {
      code += userNameAttrType.hashCode();
    }
    return code;
  }

  /**
   * Only the attribute type is required, and null is returned when it is set.
   */
  public String isValid() {
    String result = null;
    if (this.userNameAttrType == null) {
      result = "Invalid value for full user name attribute type";
    }
    return result;
  }

  public void setSearchBaseDN(DN searchBaseDN) {
    this.searchBaseDN = searchBaseDN;
  }

  public void setUserNameAttrType(AttributeType userNameAttrType) {
    this.userNameAttrType = userNameAttrType;
  }

  public String toString() {
    return "Search Base DN = " + searchBaseDN +
            ", User Name Attribute = " + userNameAttrType;
  }

  public MAPPING_RULES getMappingRule() {
    return MAPPING_RULES.SINGLE_SEARCH;
  }

  public String getExplanation(SaslId saslID) {
    if(saslID == null)
      throw new NullPointerException("saslID may not be null");

    if (isValid() != null)
      return null;

    String result = "Use the entry ";

    // The root DN is described the same way as a missing base.
    if (this.searchBaseDN != null && !searchBaseDN.isRootDN()) {
      result += "below \"" + searchBaseDN + "\"";
    } else {
      result += "in the directory";
    }

    // Unlike the other rules, this one matches the full id from getID rather than only its user
    // name part. Example: with base "o=corp" and the attribute printing as uid, the text is: Use
    // the entry below "o=corp" that contains "uid=" followed by the id.
    result += " that contains \"" + userNameAttrType + "=" + saslID.getID() + "\"";
    return result;
  }
}
