/* Stand-in for the maker's library com.briritix.dsapi.profile (see README). */
package com.briritix.dsapi.profile;

import com.briritix.dsapi.DN;

import java.util.ArrayList;
import java.util.List;

/** The user's bind profiles. */
public class BindProfileList {

	private final List<BindProfile> profiles = new ArrayList<BindProfile>();

	/** @return the profile of the DSA with this DN, or null if there is none */
	public BindProfile getProfile(DN dsaDN) {
		for (BindProfile p: profiles) {
			if (p.getAP() != null && p.getAP().getName().equals(dsaDN))
				return p;
		}
		return null;
	}
}
