/* Stand-in for the maker's library com.briritix.crypto (see README). */
package com.briritix.crypto;

/**
 * The fields of a certificate that a {@link com.briritix.swt.TextFieldChecker}
 * may check: its subject and issuer, and the kinds of subject alternative name,
 * each with the entry attribute that holds the same kind of name.
 */
public enum CheckerType {
	SUBJECTDN("Subject DN", null),
	ISSUERDN("Issuer DN", null),
	DN("Directory name", null),
	EMAIL("Email address", "mail"),
	URI("URI", "labeledURI"),
	ORADDR("O/R address", "mhsORAddresses");

	private final String type;
	private final String attributeName;

	CheckerType(String type, String attributeName) {
		this.type = type;
		this.attributeName = attributeName;
	}

	/** @return the name of the field, as a warning about it says */
	public String getType() {
		return type;
	}

	/** @return the name of the entry attribute holding names of this kind, or null for a DN */
	public String getAttributeName() {
		return attributeName;
	}
}
