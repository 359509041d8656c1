/* Stand-in for the maker's library com.briritix.dsapi.syntax.mhs (see README). */
package com.briritix.dsapi.syntax.mhs;

import com.briritix.dsapi.BadSyntaxException;

/**
 * An X.400 DL submit permission (X.402) that names an O/R name, in the string form <code>choice:O/R name</code>,
 * the choice being <code>individual</code>, <code>member-of-dl</code> or <code>pattern</code> (an O/R name to
 * match), e.g. <code>pattern:/C=GB/ADMD= /PRMD=Example/</code>.
 */
public class DLSubmitPermission {

	private final ORName orName;

	/** @throws BadSyntaxException if the choice is not one of those, or the O/R name does not parse */
	public DLSubmitPermission(String s) throws BadSyntaxException {
		int colon = s.indexOf(':');
		if (colon < 0 || !s.substring(0, colon).matches("individual|member-of-dl|pattern"))
			throw new BadSyntaxException("\"" + s + "\" is not individual:, member-of-dl: or pattern: and an O/R name");
		orName = new ORName(s.substring(colon + 1));
	}

	public ORName getORName() {
		return orName;
	}
}
