/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadValueException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The checks of the parts of an address: host names, IP addresses and ports. */
public class GenericAddress {

	private static final String IPV4 = "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
	private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";

	/** Checks that a string is a host name or an IP address. */
	public static void validateHost(String host) throws BadValueException {
		if (host == null || host.length() == 0)
			throw new BadValueException("A hostname or IP address is needed");
		if (host.matches(IPV4) || isIPv6(host))
			return;
		if (host.length() > 253 || !host.matches(LABEL + "(\\." + LABEL + ")*\\.?") || host.matches("[0-9.]+"))
			throw new BadValueException("\"" + host + "\" is not a valid hostname or IP address");
	}

	/** Checks that a string is an IP address, not a host name. */
	public static void checkIP(String host) throws BadValueException {
		if (host == null || !(host.matches(IPV4) || isIPv6(host)))
			throw new BadValueException("\"" + host + "\" is not an IP address");
	}

	private static boolean isIPv6(String host) {
		if (!host.matches("[0-9A-Fa-f:.]+") || host.indexOf(':') < 0)
			return false;
		try {
			InetAddress.getByName(host);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/** Checks that a port is one a server can listen on. */
	public static void validateAbsolutePort(int port) throws BadValueException {
		if (port < 1 || port > 65535)
			throw new BadValueException("The port must be a number from 1 to 65535");
	}

	/** Checks that the host name can be resolved to an address. */
	public static void validateHostAccessible(String host) throws BadValueException {
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new BadValueException("The host \"" + host + "\" cannot be found", e);
		}
	}
}
