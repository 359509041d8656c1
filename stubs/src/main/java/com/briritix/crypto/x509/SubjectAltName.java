/* Stand-in for the maker's library com.briritix.crypto.x509 (see README). */
package com.briritix.crypto.x509;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.util.IPAddress;

/** A subject alternative name of a certificate or request: its form and value, checked, as a BouncyCastle GeneralName. */
public class SubjectAltName {

	private static final String LABEL = "[A-Za-z0-9_]([A-Za-z0-9_-]*[A-Za-z0-9])?";

	private final SubjectAltNameType type;
	private final String value;
	private final GeneralName name;

	/**
	 * @param value an email address, a DNS name, a DN in its LDAP string form, or an IP address
	 * @throws SubjectAltNameException if the value does not fit the form; other names come from {@link OtherName#convertToSubjectAltName()}
	 */
	public SubjectAltName(SubjectAltNameType type, String value) throws SubjectAltNameException {
		this.type = type;
		this.value = value;
		boolean ok;
		switch (type) {
		case RFC822_NAME:
			ok = value.matches("[^@\\s]+@" + LABEL + "(\\." + LABEL + ")*");
			break;
		case DNS_NAME:
			ok = !IPAddress.isValid(value) && value.matches("(\\*\\.)?" + LABEL + "(\\." + LABEL + ")*");
			break;
		case IP_ADDRESS:
			ok = IPAddress.isValid(value);
			break;
		case DIRECTORY_NAME:
			try {
				name = new GeneralName(X500Name.getInstance(new X500Principal(value).getEncoded()));
				return;
			} catch (IllegalArgumentException e) {
				throw new SubjectAltNameException("\"" + value + "\" is not a DN: " + e.getMessage());
			}
		default:
			ok = false;
		}
		if (!ok)
			throw new SubjectAltNameException("\"" + value + "\" is not a valid " + type + " name");
		name = new GeneralName(type.tag, value);
	}

	SubjectAltName(OtherName other, GeneralName name) {
		this.type = SubjectAltNameType.OTHER_NAME;
		this.value = other.toString();
		this.name = name;
	}

	public SubjectAltNameType getType() {
		return type;
	}

	GeneralName toGeneralName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SubjectAltName && name.equals(((SubjectAltName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** @return the form and value, such as <code>DNS: host.example.com</code> */
	@Override
	public String toString() {
		return type == SubjectAltNameType.OTHER_NAME ? value : type + ": " + value;
	}
}
