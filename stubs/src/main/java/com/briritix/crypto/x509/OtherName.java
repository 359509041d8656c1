/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

/** An otherName of a subject alternative name: its type and encoded value. */
public class OtherName {

	public enum OTHER_NAME_TYPE {
		CLEARANCE
	}

	public OtherName(OTHER_NAME_TYPE type, byte[] value) throws OtherNameException {
		throw new UnsupportedOperationException("Other names come with the identities group (issue 9)");
	}

	public byte[] getEncodedValue() {
		throw new UnsupportedOperationException("Other names come with the identities group (issue 9)");
	}
}
