/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The service controls sent with each operation; the stand-in uses the LDAP defaults. */
public class CommonArgs {

	private boolean disableVerification;

	/** @param disable true to skip the verification of the server's identity when binding */
	public void setDisableVerification(boolean disable) {
		this.disableVerification = disable;
	}
}
