package com.briritix.dsapigui.sasl;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.util.SaslId;

/**
 * Parent class for the different SASL options
 */
public abstract class SASL_Object {
  /**
   * Returns null if the object is valid else error string.
   * @return String
   */
  public abstract String isValid();
  /**
   * This names the MAPPING_RULES entry this object models.
   */
  public abstract MAPPING_RULES getMappingRule();
  /**
   * Null and the root DN count as the same DN. Subclass hashCode methods skip root DNs so equal
   * objects hash alike.
   */
  protected boolean areDNsSame(DN dn1, DN dn2) {
    if (dn1 == null) {
      if (dn2 == null || dn2.isRootDN()) {
        return true;
      }
      return false;
    }
    if (dn2 == null) {
      if (dn1.isRootDN()) {
        return true;
      }
      return false;
    }
    return dn1.equals(dn2);
  }
  /**
   * This function will return the explanation of how the SaslID passed will be mapped to the DN of the
   * entry in DS. Returns null if the SASL object is not valid.
   * @param saslID SaslId
   * @return String
   */
  public abstract String getExplanation(SaslId saslID);
}
