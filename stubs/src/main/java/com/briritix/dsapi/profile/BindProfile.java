/* Stand-in for the maker's library com.briritix.dsapi.profile (see README). */
package com.briritix.dsapi.profile;

import com.briritix.dsapi.syntax.AccessPoint;

/** A bind profile: how to reach and bind to one directory, under a display name. */
public class BindProfile {

	private String displayName;
	private AccessPoint ap;

	public String getDisplayName() {
		return displayName;
	}

	/** @return the access point of the DSA the profile binds to, or null if it names none */
	public AccessPoint getAP() {
		return ap;
	}
}
