/* Stand-in for the maker's library com.briritix.dsapi.syntax.mhs (see README). */
package com.briritix.dsapi.syntax.mhs;

import com.briritix.dsapi.BadSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of an X.400 O/R address (X.402), by number: 1 country, 2 ADMD, 3 PRMD, 4 organization,
 * 5 network address (X.121), 6 terminal identifier, 7 numeric user identifier, 8 surname, 9 initials,
 * 10 given name, 11 generation qualifier, 12 to 15 organizational units 1 to 4, 16 common name; with their
 * keywords in the string form of RFC 1685 (<code>/C=GB/ADMD= /PRMD=Example/S=Smith/</code>) and the
 * values they take.
 */
public class OR {

	/** The keywords of the attributes, by number. */
	static final String[] KEYS = { null, "C", "ADMD", "PRMD", "O", "X121", "T-ID", "UA-ID", "S", "I", "G", "Q",
			"OU1", "OU2", "OU3", "OU4", "CN" };

	private static final String[] NAMES = { null, "Country", "ADMD", "PRMD", "Organization",
			"Network Address (X.121)", "Terminal Identifier", "Numeric User Identifier", "Surname", "Initials",
			"Given Name", "Generation Qualifier", "Organizational Unit 1", "Organizational Unit 2",
			"Organizational Unit 3", "Organizational Unit 4", "Common Name" };

	/** The upper bounds of the values' lengths (X.411), by number. */
	private static final int[] MAX = { 0, 3, 16, 16, 64, 15, 24, 32, 40, 5, 16, 3, 32, 32, 32, 32, 64 };

	/** @return the name of the attribute with this number, for a label */
	public static String getComponentName(int component) {
		return NAMES[component];
	}

	/** @return the number of the attribute with this keyword, in any case, or -1 */
	static int component(String key) {
		for (int i = 1; i < KEYS.length; i++) {
			if (KEYS[i].equalsIgnoreCase(key))
				return i;
		}
		return -1;
	}

	/**
	 * @return whether s is a PrintableString of 1 to max characters other than <code>/</code>, which
	 * separates the attributes in the string form
	 */
	static boolean isPrintable(String s, int max) {
		return s.length() <= max && s.matches("[A-Za-z0-9 '()+,\\-.:=?]+");
	}

	/** @return whether the attribute takes this value: a country is 2 letters or 3 digits, X.121 and UA-ID are digits */
	static boolean isValid(int component, String value) {
		if (component == 1)
			return value.matches("[A-Za-z]{2}|[0-9]{3}");
		if (component == 5 || component == 7)
			return value.matches("[0-9]{1," + MAX[component] + "}");
		return isPrintable(value, MAX[component]);
	}

	/**
	 * Splits the string form <code>/keyword=value/.../</code> (the last <code>/</code> may be left out)
	 * into keyword and value pairs; the keywords are trimmed, the values kept as they are.
	 *
	 * @throws BadSyntaxException if it does not start with <code>/</code>, or a part has no keyword and <code>=</code>
	 */
	static List<String[]> split(String s) throws BadSyntaxException {
		if (!s.startsWith("/"))
			throw new BadSyntaxException("\"" + s + "\" does not start with /");
		String body = s.substring(1, s.length() > 1 && s.endsWith("/") ? s.length() - 1 : s.length());
		List<String[]> pairs = new ArrayList<String[]>();
		for (String part: body.split("/", -1)) {
			int eq = part.indexOf('=');
			if (eq < 1)
				throw new BadSyntaxException("\"" + part + "\" in \"" + s + "\" is not keyword=value");
			pairs.add(new String[] { part.substring(0, eq).trim(), part.substring(eq + 1) });
		}
		return pairs;
	}
}
