/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The service controls sent with each operation. */
public class CommonArgs {

	private boolean disableVerification;
	private boolean manageDsaIT;
	private boolean subentries;

	/** @param disable true to skip the verification of the server's identity when binding */
	public void setDisableVerification(boolean disable) {
		this.disableVerification = disable;
	}

	/** @param manageDsaIT true to act on DSA-specific entries (referrals) themselves */
	public void setManageDsaIT(boolean manageDsaIT) {
		this.manageDsaIT = manageDsaIT;
	}

	public boolean getManageDsaIT() {
		return manageDsaIT;
	}

	/** @return true if searches return subentries instead of ordinary entries */
	public boolean getSubentries() {
		return subentries;
	}
}
