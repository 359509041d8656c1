/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

/** A clearance, in its BER encoding. */
public class JRClearance {

	public JRClearance(byte[] ber, int length) throws JRException {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public byte[] getBER() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public String getPolicyID() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}
}
