/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;

/**
 * A presentation, session or transport selector, in the string forms of
 * RFC 1278: <code>"text"</code> (IA5) or <code>'hex'H</code> (HEX).
 */
public class Selector {

	public enum SelectorType {
		IA5, HEX
	}

	private final SelectorType type;
	private final String value;

	public Selector(SelectorType type, String value) throws BadValueException {
		if (value == null || value.length() == 0)
			throw new BadValueException("A selector must have a value");
		if (type == SelectorType.IA5 && !value.matches("[\\x20-\\x7E&&[^\"]]*"))
			throw new BadValueException("An IA5 selector takes printable characters other than '\"'");
		if (type == SelectorType.HEX && !value.matches("([0-9A-Fa-f]{2})+"))
			throw new BadValueException("A HEX selector takes pairs of hexadecimal digits");
		this.type = type;
		this.value = value;
	}

	/** Parses a selector in its string form. */
	static Selector parse(String s) throws BadSyntaxException {
		try {
			if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
				return new Selector(SelectorType.IA5, s.substring(1, s.length() - 1));
			if (s.length() >= 3 && s.startsWith("'") && s.endsWith("'H"))
				return new Selector(SelectorType.HEX, s.substring(1, s.length() - 2));
		} catch (BadValueException e) {
			throw new BadSyntaxException("Bad selector " + s + ": " + e.getMessage(), e);
		}
		throw new BadSyntaxException("Bad selector " + s + ": expected \"text\" or 'hex'H");
	}

	public SelectorType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return type == SelectorType.IA5 ? "\"" + value + "\"" : "'" + value + "'H";
	}
}
