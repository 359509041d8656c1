/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

/** How a DSA authenticates to a peer, or the peer to it. */
public enum PeerAuthMode {
	None("None", "No authentication"),
	Name("Name", "The DSA's name only"),
	Simple("Simple", "The DSA's name and a password"),
	SimpleProtected("Simple protected", "The DSA's name and a protected password"),
	Strong("Strong", "The DSA's X.509 identity");

	private final String friendly, description;

	PeerAuthMode(String friendly, String description) {
		this.friendly = friendly;
		this.description = description;
	}

	public String userFriendlyStr() {
		return friendly;
	}

	public String getDescription() {
		return description;
	}
}
