/* Stand-in for the maker's library com.briritix.dsapi.profile (see README). */
package com.briritix.dsapi.profile;

/** The bind profiles of the user, shared by the application. */
public class BriritixBindProfiles {

	/** The profiles held; none until a profile file is loaded. */
	private static final BindProfileList bindProfileList = new BindProfileList();

	public static BindProfileList getBindProfileList() {
		return bindProfileList;
	}
}
