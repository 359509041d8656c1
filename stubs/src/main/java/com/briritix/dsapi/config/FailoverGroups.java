/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;

/**
 * The failover groups of the user's DSAs: a DSA's bind profile names the group
 * it belongs to in its setting <code>failoverGroup</code>.
 */
public class FailoverGroups {

	/** @return true if a DSA of the user's bind profiles belongs to the group of that name */
	public static boolean isGroup(DN group) {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (group.equals(groupOf(list.getProfile(i))))
				return true;
		}
		return false;
	}

	/** @return the group of the DSA of that name, or null if it belongs to none */
	public static DN getGroupOfDSA(DN dsaDN) {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		BindProfile p = list == null ? null : list.getProfile(dsaDN);
		return p == null ? null : groupOf(p);
	}

	private static DN groupOf(BindProfile p) {
		try {
			return p.getSetting("failoverGroup") == null ? null : new DN(p.getSetting("failoverGroup"));
		} catch (BadDNException e) {
			return null;
		}
	}
}
