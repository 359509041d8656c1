/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadValueException;

/** A server's address as a URL of a scheme, host and port. */
public class URIData {

	private final String url;

	public URIData(String host, int port, String scheme) throws BadValueException {
		GenericAddress.validateHost(host);
		GenericAddress.validateAbsolutePort(port);
		url = scheme + "://" + (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
	}

	@Override
	public String toString() {
		return url;
	}
}
