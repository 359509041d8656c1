/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.util.IPAddress;

/**
 * A presentation address in the string form of RFC 1278: up to three
 * selectors (presentation, session, transport), each followed by
 * <code>/</code>, then network addresses separated by <code>|</code>, e.g.
 * <code>"p"/"s"/'0A'H/URI+0000+URL+itot://host:102|URI+0000+URL+ldap://host:389</code>.
 */
public class PresentationAddress {

	private static final int MAX_ADDRESSES = 8;

	private final Selector pSelector, sSelector, tSelector;
	private final List<NetworkAddress> addresses;

	public PresentationAddress(String s) throws BadValueException, BadSyntaxException {
		if (s == null)
			throw new BadValueException("No presentation address");
		List<Selector> selectors = new ArrayList<Selector>();
		String rest = s;
		while (selectors.size() < 3) {
			int end;
			if (rest.startsWith("/"))
				end = 0;
			else if (rest.startsWith("\""))
				end = rest.indexOf('"', 1) + 1;
			else if (rest.startsWith("'"))
				end = rest.indexOf("'H", 1) + 2;
			else
				break;
			if ((end == 0 && !rest.startsWith("/")) || end == 1 || !rest.startsWith("/", end))
				throw new BadSyntaxException("Bad selector in \"" + s + "\": a selector is \"text\" or 'hex'H followed by /");
			selectors.add(end == 0 ? null : Selector.parse(rest.substring(0, end)));
			rest = rest.substring(end + 1);
		}
		while (selectors.size() < 3)
			selectors.add(0, null);
		pSelector = selectors.get(0);
		sSelector = selectors.get(1);
		tSelector = selectors.get(2);
		List<NetworkAddress> list = new ArrayList<NetworkAddress>();
		for (String na: rest.split("\\|", -1))
			list.add(NetworkAddress.parse(na));
		addresses = checkAddresses(list);
	}

	public PresentationAddress(NetworkAddress na) throws BadSyntaxException {
		pSelector = sSelector = tSelector = null;
		addresses = Collections.singletonList(na);
	}

	/**
	 * @param p the presentation selector, or null
	 * @param s the session selector, or null
	 * @param t the transport selector, or null
	 * @throws BadValueException if there are no network addresses, or too many
	 */
	public PresentationAddress(Selector p, Selector s, Selector t, List<NetworkAddress> list)
			throws BadValueException, BadSyntaxException {
		pSelector = p;
		sSelector = s;
		tSelector = t;
		addresses = checkAddresses(list);
	}

	private static List<NetworkAddress> checkAddresses(List<NetworkAddress> list) throws BadValueException {
		if (list.isEmpty())
			throw new BadValueException("A presentation address needs a network address");
		if (list.size() > MAX_ADDRESSES)
			throw new BadValueException("A presentation address holds at most " + MAX_ADDRESSES + " network addresses");
		return Collections.unmodifiableList(new ArrayList<NetworkAddress>(list));
	}

	/** @return the default address of a server on the host: ITOT and LDAP on their default ports */
	public static PresentationAddress createDefaultServerAddress(String host) throws BadValueException, BadSyntaxException {
		List<NetworkAddress> list = new ArrayList<NetworkAddress>();
		for (NetworkAddress.Type t: new NetworkAddress.Type[] { NetworkAddress.Type.ITOT, NetworkAddress.Type.LDAP })
			list.add(NetworkAddress.createNetworkAddress(t, host, t.getDefaultPort()));
		return new PresentationAddress(null, null, null, list);
	}

	public static int getMaxAddresses() {
		return MAX_ADDRESSES;
	}

	public Selector getPresentationSelector() {
		return pSelector;
	}

	public Selector getSessionSelector() {
		return sSelector;
	}

	public Selector getTransportSelector() {
		return tSelector;
	}

	/** @return true if the address holds a network address to reach */
	public boolean isValid() {
		return !addresses.isEmpty();
	}

	public List<NetworkAddress> getNetworkAddresses() {
		return addresses;
	}

	/** An address of the network addresses given, without selectors. */
	public PresentationAddress(List<NetworkAddress> list) throws BadValueException, BadSyntaxException {
		this(null, null, null, list);
	}

	/** @return the address for display: its selectors, if any, then its network addresses, hosts and ports as URLs */
	public String getDisplayString() {
		StringBuilder sb = new StringBuilder(pSelector == null && sSelector == null && tSelector == null ? "" : getSelectorDisplay() + ": ");
		for (int i = 0; i < addresses.size(); i++) {
			NetworkAddress na = addresses.get(i);
			sb.append(i == 0 ? "" : ", ");
			sb.append(na.getHost() == null || na.getFormat() != NetworkAddress.Format.URL ? na.toString()
					: na.getType().getScheme() + "://" + na.getHost() + (na.getPort() < 0 ? "" : ":" + na.getPort()));
		}
		return sb.toString();
	}

	/** @return the hosts of the network addresses (the text of those that have none), each once, separated by | */
	public String getHostnames() {
		List<String> hosts = new ArrayList<String>();
		for (NetworkAddress na: addresses) {
			String host = na.getHost() != null ? na.getHost() : na.toString();
			if (!hosts.contains(host))
				hosts.add(host);
		}
		return String.join("|", hosts);
	}

	/**
	 * @param names true to include the host names of the network addresses
	 * @param ipv4 true to include IPv4 addresses, and ipv6 IPv6 ones: those the network addresses give and, if
	 *        resolve, those their host names resolve to
	 * @return the hosts, in the order found
	 */
	public Set<String> getAllAddresses(boolean names, boolean ipv4, boolean ipv6, boolean resolve) {
		Set<String> all = new LinkedHashSet<String>();
		for (NetworkAddress na: addresses) {
			String host = na.getHost() == null ? null : na.getHost().replaceAll("^\\[|\\]$", "");
			boolean literal = host != null && IPAddress.isValid(host);
			if (host != null && !literal && names)
				all.add(host);
			try {
				for (InetAddress a: host != null && (literal || resolve) ? InetAddress.getAllByName(host) : new InetAddress[0]) {
					if (a instanceof Inet4Address ? ipv4 : ipv6)
						all.add(a.getHostAddress());
				}
			} catch (UnknownHostException e) {
				// a name that does not resolve gives no addresses
			}
		}
		return all;
	}

	public String getSelectorDisplay() {
		return getSelectorDisplay(pSelector, sSelector, tSelector);
	}

	/** @return the selectors for display, e.g. <code>P: "a", S: none, T: '0A'H</code>, or "None" */
	public static String getSelectorDisplay(Selector p, Selector s, Selector t) {
		if (p == null && s == null && t == null)
			return "None";
		return "P: " + (p == null ? "none" : p) + ", S: " + (s == null ? "none" : s) + ", T: " + (t == null ? "none" : t);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof PresentationAddress) && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (pSelector != null)
			sb.append(pSelector).append('/');
		if (pSelector != null || sSelector != null)
			sb.append(sSelector == null ? "" : sSelector).append('/');
		if (pSelector != null || sSelector != null || tSelector != null)
			sb.append(tSelector == null ? "" : tSelector).append('/');
		for (int i = 0; i < addresses.size(); i++)
			sb.append(i == 0 ? "" : "|").append(addresses.get(i));
		return sb.toString();
	}
}
