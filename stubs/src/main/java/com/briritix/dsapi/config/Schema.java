/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;

/** Names the DSA itself defines. */
public class Schema {

	/** The DSA's superuser, who manages a DSA that has no manager entry of its own. */
	public static final DN d3SuperUserDN;

	static {
		try {
			d3SuperUserDN = new DN("cn=superuser");
		} catch (BadDNException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
