/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The relative distinguished name of an entry, as in its DN's first component. */
public class RDN {

	private final com.unboundid.ldap.sdk.RDN rdn;

	RDN(com.unboundid.ldap.sdk.RDN rdn) {
		this.rdn = rdn;
	}

	/** @return the i-th attribute type and value of the RDN */
	public Attribute getAttribute(int i) {
		Attribute a;
		try {
			a = new Attribute(new AttributeType(rdn.getAttributeNames()[i]));
		} catch (BadAttributeTypeException e) {
			throw new IllegalStateException("The DN parser let a bad attribute type through", e);
		}
		a.addValue(new AttributeValue(rdn.getByteArrayAttributeValues()[i]));
		return a;
	}

	@Override
	public String toString() {
		return rdn.toString();
	}
}
