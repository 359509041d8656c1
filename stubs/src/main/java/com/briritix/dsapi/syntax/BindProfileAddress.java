/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

/**
 * The address a bind profile connects to: a presentation address that a
 * session is made from. One that holds a single DAP (ITOT), LDAP or LDAPS
 * host and port is of that type; any other is ADVANCED.
 */
public class BindProfileAddress {

	/** The kinds of address a bind profile may have, with their URL schemes and standard ports. */
	public enum AddressType {
		DAP("itot", 102), LDAP("ldap", 389), LDAPS("ldaps", 636), XMPP("xmpp", 5222), MCONSOLE("mconsole", -1),
		ADVANCED(null, -1), OTHER(null, -1);

		private final String scheme;
		private final int standardPort;

		AddressType(String scheme, int standardPort) {
			this.scheme = scheme;
			this.standardPort = standardPort;
		}

		public String getScheme() {
			return scheme;
		}

		/** @return the port the protocol is reached on when the address names none; -1 if it has none */
		public int getStandardPort() {
			return standardPort;
		}

		/** @return the port a new address of this type is offered with */
		public int getDefaultPort() {
			return standardPort;
		}
	}

	/** The order in which the network addresses of a presentation address are tried for a bind. */
	private static final NetworkAddress.Type[] BIND_ORDER = { NetworkAddress.Type.LDAP, NetworkAddress.Type.LDAPS,
			NetworkAddress.Type.ITOT, NetworkAddress.Type.ITOTS, NetworkAddress.Type.IDM, NetworkAddress.Type.OTHER };

	private final PresentationAddress pa;

	public BindProfileAddress(PresentationAddress pa) throws BadValueException {
		if (pa == null)
			throw new BadValueException("A bind profile address needs a presentation address");
		this.pa = pa;
	}

	public BindProfileAddress(URIData uri) throws BadValueException {
		try {
			pa = new PresentationAddress("URI+0000+URL+" + uri);
		} catch (BadSyntaxException e) {
			throw new BadValueException(e.getMessage(), e);
		}
	}

	/** @return the address of the network address a session binds through most readily (LDAP first) */
	public static BindProfileAddress getMostBindableAddress(PresentationAddress pa) throws BadSyntaxException {
		for (NetworkAddress.Type t: BIND_ORDER) {
			for (NetworkAddress na: pa.getNetworkAddresses()) {
				if (na.getType() == t) {
					try {
						return new BindProfileAddress(new PresentationAddress(na));
					} catch (BadValueException e) {
						throw new BadSyntaxException(e.getMessage(), e);
					}
				}
			}
		}
		throw new BadSyntaxException("No network address in " + pa);
	}

	/** @return the single host and port address, or null for an ADVANCED one */
	private NetworkAddress single() {
		if (pa.getNetworkAddresses().size() != 1 || pa.getPresentationSelector() != null
				|| pa.getSessionSelector() != null || pa.getTransportSelector() != null)
			return null;
		NetworkAddress na = pa.getNetworkAddresses().get(0);
		return na.getFormat() == NetworkAddress.Format.OTHER ? null : na;
	}

	public AddressType getAddressType() {
		NetworkAddress na = single();
		if (na == null)
			return AddressType.ADVANCED;
		switch (na.getType()) {
		case ITOT:
			return AddressType.DAP;
		case LDAP:
			return AddressType.LDAP;
		case LDAPS:
			return AddressType.LDAPS;
		default:
			return AddressType.ADVANCED;
		}
	}

	/** @return the host of a DAP, LDAP or LDAPS address, or null */
	public String getHost() {
		return getAddressType() == AddressType.ADVANCED ? null : single().getHost();
	}

	/** @return the port of a DAP, LDAP or LDAPS address, or -1 if it names none */
	public int getPort() {
		return getAddressType() == AddressType.ADVANCED ? -1 : single().getPort();
	}

	public PresentationAddress getPresentationAddress() {
		return pa;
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
