/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;

/** The relative distinguished name of an entry, as in its DN's first component. */
public class RDN {

	private final com.unboundid.ldap.sdk.RDN rdn;

	RDN(com.unboundid.ldap.sdk.RDN rdn) {
		this.rdn = rdn;
	}

	public RDN(String s) throws BadDNException {
		try {
			rdn = new com.unboundid.ldap.sdk.RDN(s);
		} catch (LDAPException e) {
			throw new BadDNException("Bad RDN \"" + s + "\": " + e.getMessage(), e);
		}
	}

	com.unboundid.ldap.sdk.RDN toLDAP() {
		return rdn;
	}

	/** @return the i-th attribute type and value of the RDN */
	public Attribute getAttribute(int i) {
		Attribute a;
		try {
			a = new Attribute(new AttributeType(rdn.getAttributeNames()[i]));
		} catch (BadAttributeTypeException e) {
			throw new IllegalStateException("The DN parser let a bad attribute type through", e);
		}
		a.addValue(new AttributeValue(rdn.getByteArrayAttributeValues()[i], a.getAttributeType()));
		return a;
	}

	/** @return the RDN's value for display, without its type (several values joined by +) */
	public String toUIString() {
		return String.join("+", rdn.getAttributeValues());
	}

	@Override
	public String toString() {
		return rdn.toString();
	}
}
