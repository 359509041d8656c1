/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import java.util.Arrays;
import java.util.List;

/** A protocol between peer DSAs whose authentication is configured, with the modes it allows. */
public enum Protocol {
	/** Shadowing: a supplier DSA copying entries to a consumer. */
	DISP(PeerAuthMode.values());

	final List<PeerAuthMode> allowedModes;

	Protocol(PeerAuthMode... allowedModes) {
		this.allowedModes = Arrays.asList(allowedModes);
	}
}
