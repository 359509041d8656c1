/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;

/** The address a bind profile connects to: a presentation address that a session is made from. */
public class BindProfileAddress {

	/** The order in which the network addresses of a presentation address are tried for a bind. */
	private static final NetworkAddress.Type[] BIND_ORDER = { NetworkAddress.Type.LDAP, NetworkAddress.Type.LDAPS,
			NetworkAddress.Type.ITOT, NetworkAddress.Type.ITOTS, NetworkAddress.Type.IDM, NetworkAddress.Type.OTHER };

	private final PresentationAddress pa;

	public BindProfileAddress(PresentationAddress pa) {
		this.pa = pa;
	}

	/** @return the address of the network address a session binds through most readily (LDAP first) */
	public static BindProfileAddress getMostBindableAddress(PresentationAddress pa) throws BadSyntaxException {
		for (NetworkAddress.Type t: BIND_ORDER) {
			for (NetworkAddress na: pa.getNetworkAddresses()) {
				if (na.getType() == t)
					return new BindProfileAddress(new PresentationAddress(na));
			}
		}
		throw new BadSyntaxException("No network address in " + pa);
	}

	/** @return the address in the form a session is made from */
	public String getStringRepresentation() {
		return pa.toString();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof BindProfileAddress) && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return pa.toString();
	}
}
