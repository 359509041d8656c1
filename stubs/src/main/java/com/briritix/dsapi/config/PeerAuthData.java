/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

/** The authentication of one protocol with a peer: the mode and password each way. */
public class PeerAuthData {

	final PeerAuthMode outMode, inMode;
	final String outPassword, inPassword;

	/**
	 * @param outMode how the DSA authenticates to the peer
	 * @param inMode how the peer authenticates to the DSA
	 */
	public PeerAuthData(PeerAuthMode outMode, PeerAuthMode inMode, String outPassword, String inPassword) {
		this.outMode = outMode;
		this.inMode = inMode;
		this.outPassword = outPassword;
		this.inPassword = inPassword;
	}

	/** The same mode and password both ways. */
	public PeerAuthData(PeerAuthMode mode, String password) {
		this(mode, mode, password, password);
	}

	/** @return how the DSA authenticates to the peer */
	public PeerAuthMode getAuthModeISend() {
		return outMode;
	}
}
