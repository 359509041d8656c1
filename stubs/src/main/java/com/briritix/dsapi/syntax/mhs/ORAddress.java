/* Stand-in for the maker's library com.briritix.dsapi.syntax.mhs (see README). */
package com.briritix.dsapi.syntax.mhs;

import com.briritix.dsapi.BadSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An X.400 O/R address (X.402): the attributes that {@link OR} numbers, and domain-defined attributes, in
 * the string form of RFC 1685, e.g. <code>/C=GB/ADMD= /PRMD=Example/O=Example/S=Smith/G=Alice/</code>,
 * with <code>DDA:type=value</code> for a domain-defined attribute. The blank address is "".
 */
public class ORAddress {

	/** The order of the attributes in the string form. */
	private static final int[] ORDER = { 1, 2, 3, 4, 12, 13, 14, 15, 8, 10, 9, 11, 16, 5, 6, 7 };

	/** The attributes' values by number, null where absent. */
	private final String[] values = new String[OR.KEYS.length];
	/** The domain-defined attributes, each a type and a value. */
	private final List<String[]> ddas = new ArrayList<String[]>();

	/**
	 * Parses an O/R address in its string form; null or blank gives the blank address.
	 *
	 * @throws BadSyntaxException if it is not in that form, gives an attribute twice, or gives a value that
	 * its attribute does not take
	 */
	public ORAddress(String s) throws BadSyntaxException {
		if (s == null || s.trim().isEmpty())
			return;
		for (String[] kv: OR.split(s)) {
			if (kv[0].regionMatches(true, 0, "DDA:", 0, 4) && isValidDDA(kv[0].substring(4), kv[1])) {
				ddas.add(new String[] { kv[0].substring(4), kv[1] });
				continue;
			}
			int c = OR.component(kv[0]);
			if (c == -1 || values[c] != null || !OR.isValid(c, kv[1]))
				throw new BadSyntaxException("Bad or repeated attribute " + kv[0] + "=" + kv[1] + " in \"" + s + "\"");
			values[c] = kv[1];
		}
	}

	private static boolean isValidDDA(String type, String value) {
		return OR.isPrintable(type, 8) && type.indexOf('=') < 0 && OR.isPrintable(value, 128);
	}

	/** @return the value of the attribute with this number (see {@link OR}), or null */
	public String get(int component) {
		return values[component];
	}

	/** Sets the attribute with this number (see {@link OR}); null or "" removes it. */
	public void set(int component, String value) {
		values[component] = value == null || value.isEmpty() ? null : value;
	}

	public void setCountryName(String value) {
		set(1, value);
	}

	public void setADMD(String value) {
		set(2, value);
	}

	public void setOrganizationName(String value) {
		set(4, value);
	}

	/** @return the organizational unit at this index (0 to 3), or null */
	public String getOU(int index) {
		return values[12 + index];
	}

	public void setOU(String value, int index) {
		set(12 + index, value);
	}

	public String getCommonName() {
		return values[16];
	}

	public int getDDACount() {
		return ddas.size();
	}

	public String getDDAType(int index) {
		return ddas.get(index)[0];
	}

	public String getDDAValue(int index) {
		return ddas.get(index)[1];
	}

	public void addDDA(String type, String value) {
		ddas.add(new String[] { type, value });
	}

	public void removeAllDDAs() {
		ddas.clear();
	}

	/** Makes this the blank address. */
	public void reset() {
		Arrays.fill(values, null);
		ddas.clear();
	}

	/** @return whether every attribute present, and every domain-defined attribute, has a value it takes */
	public boolean isValidOrBlank() {
		for (int c = 1; c < values.length; c++) {
			if (values[c] != null && !OR.isValid(c, values[c]))
				return false;
		}
		for (String[] dda: ddas) {
			if (!isValidDDA(dda[0], dda[1]))
				return false;
		}
		return true;
	}

	/** @return whether this is a valid address, not blank */
	public boolean isValid() {
		return isValidOrBlank() && !toString().isEmpty();
	}

	/** @return the string form, "" for the blank address */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int c: ORDER) {
			if (values[c] != null)
				sb.append('/').append(OR.KEYS[c]).append('=').append(values[c]);
		}
		for (String[] dda: ddas)
			sb.append("/DDA:").append(dda[0]).append('=').append(dda[1]);
		return sb.length() == 0 ? "" : sb.append('/').toString();
	}
}
