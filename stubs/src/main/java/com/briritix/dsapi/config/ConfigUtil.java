/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.List;

/** Small helpers for a DSA's configuration. */
public class ConfigUtil {

	/** @return the authentication modes the protocol allows, in a list the caller may change */
	public static List<PeerAuthMode> getAllowedModes(Protocol protocol) {
		return new ArrayList<PeerAuthMode>(protocol.allowedModes);
	}
}
