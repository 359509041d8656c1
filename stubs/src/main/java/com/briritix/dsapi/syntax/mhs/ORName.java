/* Stand-in for the maker's library com.briritix.dsapi.syntax.mhs (see README). */
package com.briritix.dsapi.syntax.mhs;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;

/**
 * An X.400 O/R name (X.402): an O/R address (part 0), a directory name (part 1), or both. Its string form is
 * the O/R address's, then, if there is a DN, <code>;</code> and the DN (an O/R address holds no
 * <code>;</code>): <code>/C=GB/ADMD= /S=Smith/;cn=Alice Smith,o=Example,c=GB</code>, or
 * <code>;cn=Alice Smith,o=Example,c=GB</code> for a DN alone.
 */
public class ORName {

	/** The O/R address, or null. */
	private ORAddress address;
	/** The DN in its string form, or null. */
	private String dn;

	/** Makes an empty O/R name. */
	public ORName() {
	}

	/**
	 * Parses an O/R name in its string form; null gives an empty one.
	 *
	 * @throws BadSyntaxException if the O/R address or the DN does not parse
	 */
	public ORName(String s) throws BadSyntaxException {
		if (s == null)
			return;
		int semi = s.indexOf(';');
		address = parseAddress(semi < 0 ? s : s.substring(0, semi));
		dn = semi < 0 ? null : parseDN(s.substring(semi + 1));
	}

	private static ORAddress parseAddress(String s) throws BadSyntaxException {
		ORAddress a = new ORAddress(s);
		return a.toString().isEmpty() ? null : a;
	}

	private static String parseDN(String s) throws BadSyntaxException {
		if (s == null || s.trim().isEmpty())
			return null;
		try {
			new DN(s);
		} catch (BadDNException e) {
			throw new BadSyntaxException(e.getMessage(), e);
		}
		return s;
	}

	/** @return part 0, the O/R address, or part 1, the DN, in its string form; null if absent */
	public String get(int part) {
		if (part == 0)
			return address == null ? null : address.toString();
		return part == 1 ? dn : null;
	}

	/**
	 * Sets part 0, the O/R address, or part 1, the DN, from its string form; null or "" removes it.
	 *
	 * @throws BadValueException if there is no such part
	 * @throws BadSyntaxException if the value does not parse
	 */
	public void set(int part, String value) throws BadValueException, BadSyntaxException {
		if (part == 0)
			address = parseAddress(value);
		else if (part == 1)
			dn = parseDN(value);
		else
			throw new BadValueException("An O/R name has no part " + part);
	}

	/** @return the O/R address, or null */
	public ORAddress getORAddress() {
		return address;
	}

	@Override
	public String toString() {
		return (address == null ? "" : address.toString()) + (dn == null ? "" : ";" + dn);
	}
}
