/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One network address of a presentation address, in the string forms of
 * RFC 1278 that the editors show: a URL held as an NSAP
 * (<code>URI+0000+URL+ldap://host:389</code>), an RFC 1006 address
 * (<code>Internet=host+102</code>), or a plain NSAP (<code>NS+hexdigits</code>).
 */
public class NetworkAddress {

	/** The kinds of network address; all but OTHER are a host and port reached by one protocol. */
	public enum Type {
		ITOT("itot", 102), ITOTS("itots", -1), LDAP("ldap", 389), LDAPS("ldaps", 636), IDM("idm", -1), OTHER(null, -1);

		private final String scheme;
		private final int standardPort;

		Type(String scheme, int standardPort) {
			this.scheme = scheme;
			this.standardPort = standardPort;
		}

		/** @return the URL scheme of this type, or null for OTHER */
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

	/** How the address is written: as a host and port in a URL or RFC 1006 form, or as other text. */
	public enum Format {
		URL, INTERNET, OTHER
	}

	private static final String URL_PREFIX = "URI+0000+URL+";
	private static final Pattern URL_FORM = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*)://(\\[[^\\]]+\\]|[^:/\\[]+)(?::([0-9]+))?/?");
	private static final Pattern INTERNET_FORM = Pattern.compile("Internet=([^+]+)(?:\\+([0-9]+))?");
	private static final Pattern NSAP_FORM = Pattern.compile("NS\\+([0-9A-Fa-f]{2})+");

	private Type type;
	private Format format;
	private String host;
	private int port = -1;
	private final String str;

	private NetworkAddress(String str) {
		this.str = str;
	}

	/**
	 * Makes an address of the given type from its string form.
	 * @throws BadValueException if the string is no network address, or one of another type than asked
	 */
	public NetworkAddress(Type type, String s) throws BadValueException {
		NetworkAddress na;
		try {
			na = parse(s);
		} catch (BadSyntaxException e) {
			throw new BadValueException(e.getMessage(), e);
		}
		str = na.str;
		if (type == Type.OTHER) {
			this.type = Type.OTHER;
			format = Format.OTHER;
			return;
		}
		if (na.type != type)
			throw new BadValueException(s + " is not a network address of type " + type);
		this.type = na.type;
		format = na.format;
		host = na.host;
		port = na.port;
	}

	/**
	 * Makes the URL form of an address of a host and port.
	 * @param port the port, or -1 for the type's standard port
	 */
	public static NetworkAddress createNetworkAddress(Type type, String host, int port) throws BadValueException {
		if (type == null || type == Type.OTHER)
			throw new BadValueException("A host and port address needs a protocol type");
		GenericAddress.validateHost(host);
		if (port == -1 && type.getStandardPort() == -1)
			throw new BadValueException("A " + type + " address needs a port");
		if (port != -1)
			GenericAddress.validateAbsolutePort(port);
		String h = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
		NetworkAddress na = new NetworkAddress(URL_PREFIX + type.getScheme() + "://" + h + (port == -1 ? "" : ":" + port));
		na.type = type;
		na.format = Format.URL;
		na.host = host;
		na.port = port;
		return na;
	}

	/** Parses one network address in its string form. */
	static NetworkAddress parse(String s) throws BadSyntaxException {
		NetworkAddress na = new NetworkAddress(s);
		Matcher m;
		if (s.startsWith(URL_PREFIX) && (m = URL_FORM.matcher(s.substring(URL_PREFIX.length()))).matches()) {
			na.type = Type.OTHER;
			for (Type t: Type.values()) {
				if (t.getScheme() != null && t.getScheme().equals(m.group(1).toLowerCase(Locale.ROOT)))
					na.type = t;
			}
			if (na.type == Type.OTHER) {
				na.format = Format.OTHER;
				return na;
			}
			na.format = Format.URL;
			na.host = m.group(2).startsWith("[") ? m.group(2).substring(1, m.group(2).length() - 1) : m.group(2);
			na.port = m.group(3) == null ? -1 : parsePort(m.group(3), s);
		} else if ((m = INTERNET_FORM.matcher(s)).matches()) {
			na.type = Type.ITOT;
			na.format = Format.INTERNET;
			na.host = m.group(1);
			na.port = m.group(2) == null ? -1 : parsePort(m.group(2), s);
		} else if (NSAP_FORM.matcher(s).matches()) {
			na.type = Type.OTHER;
			na.format = Format.OTHER;
			return na;
		} else {
			throw new BadSyntaxException("\"" + s + "\" is not a network address");
		}
		try {
			GenericAddress.validateHost(na.host);
		} catch (BadValueException e) {
			throw new BadSyntaxException(e.getMessage(), e);
		}
		return na;
	}

	private static int parsePort(String p, String s) throws BadSyntaxException {
		try {
			int port = Integer.parseInt(p);
			GenericAddress.validateAbsolutePort(port);
			return port;
		} catch (NumberFormatException | BadValueException e) {
			throw new BadSyntaxException("Bad port in network address \"" + s + "\"", e);
		}
	}

	public Type getType() {
		return type;
	}

	public Format getFormat() {
		return format;
	}

	/** @return the host of a URL or RFC 1006 address */
	public String getHost() {
		return host;
	}

	/** @return the port of a URL or RFC 1006 address, or -1 if it names none */
	public int getPort() {
		return port;
	}

	/** @return the string form of an address of the OTHER format */
	public String getOtherStr() {
		return str;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof NetworkAddress) && str.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return str.hashCode();
	}

	@Override
	public String toString() {
		return str;
	}
}
