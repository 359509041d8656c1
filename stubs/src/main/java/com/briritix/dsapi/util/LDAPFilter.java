/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

import java.text.ParseException;

/** An LDAP search filter in its RFC 4515 string form, parsed through the UnboundID LDAP SDK. */
public class LDAPFilter {

	private final Filter filter;

	public LDAPFilter(String s) throws ParseException {
		try {
			filter = Filter.create(s);
		} catch (LDAPException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	@Override
	public String toString() {
		return filter.toString();
	}
}
