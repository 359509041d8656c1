/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import org.bouncycastle.asn1.x509.GeneralName;

/** The forms of subject alternative name, each with its GeneralName tag. */
public enum SubjectAltNameType {
	OTHER_NAME(GeneralName.otherName, "Other name"), RFC822_NAME(GeneralName.rfc822Name, "Email"),
	DNS_NAME(GeneralName.dNSName, "DNS"), DIRECTORY_NAME(GeneralName.directoryName, "Directory name"),
	IP_ADDRESS(GeneralName.iPAddress, "IP address");

	final int tag;
	private final String label;

	SubjectAltNameType(int tag, String label) {
		this.tag = tag;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
