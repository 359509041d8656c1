/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadAttributeTypeException;

/** The attribute types of the directory standards that the library names. */
public class DSAttrType {

	public static final AttributeType commonName = type("cn");
	public static final AttributeType objectclass = type("objectClass");
	public static final AttributeType hasSubordinates = type("hasSubordinates");
	public static final AttributeType dseType = type("dseType");
	public static final AttributeType administrativeRole = type("administrativeRole");
	public static final AttributeType accessControlScheme = type("accessControlScheme");
	public static final AttributeType entryACI = type("entryACI");
	public static final AttributeType collectiveExclusions = type("collectiveExclusions");
	public static final AttributeType subtreeSpecification = type("subtreeSpecification");
	public static final AttributeType userCertificate = type("userCertificate");
	public static final AttributeType caCertificate = type("cACertificate");
	public static final AttributeType certificateRevocationList = type("certificateRevocationList");
	public static final AttributeType authorityRevocationList = type("authorityRevocationList");
	public static final AttributeType crossCertificatePair = type("crossCertificatePair");
	/** The S/MIME certificate of RFC 2798: a PKCS#7 SignedData carrying the user's certificate. */
	public static final AttributeType smimeCertificate = type("userSMIMECertificate");

	private static AttributeType type(String name) {
		try {
			return new AttributeType(name);
		} catch (BadAttributeTypeException e) {
			throw new IllegalStateException(e);
		}
	}
}
