/* Stand-in for the maker's library com.briritix.dsapi.internal (see README). */
package com.briritix.dsapi.internal;

import com.briritix.asn.modules.BAC;
import com.briritix.asn.modules.IF;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.RDN;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts between attribute values and the ASN.1 types of
 * {@link com.briritix.asn.modules}. A subtree specification is held in the
 * directory in the generic string encoding (GSER) of RFC 3672, such as
 * <code>{ base "ou=People", specificExclusions { chopBefore:"cn=x" }, minimum 1,
 * maximum 3, specificationFilter and:{ item:person, not:item:device } }</code>.
 */
public class ASNConv {

	private static final List<String> COMPONENTS = Arrays.asList("base", "specificExclusions", "minimum", "maximum",
			"specificationFilter");

	/**
	 * @param type the class of the value held: only {@link BAC.SubtreeSpecification}
	 * @return the value decoded, of that class
	 * @throws BadValueException if the value is not a valid one of the type
	 */
	public static Object decode(AttributeValue value, Class<?> type) throws BadValueException {
		if (type != BAC.SubtreeSpecification.class)
			throw new BadValueException("Values of " + type.getName() + " cannot be decoded");
		GSERReader r = new GSERReader(value.toString());
		BAC.SubtreeSpecification spec = r.subtreeSpecification();
		r.skipSpaces();
		if (r.pos < r.s.length())
			throw r.error("unexpected text after the end");
		return spec;
	}

	/**
	 * @return the subtree specification as a value of the type given, in its GSER form
	 * @throws BadValueException if a choice of the specification has not exactly one alternative set,
	 *         or a depth is negative
	 */
	public static AttributeValue encode(BAC.SubtreeSpecification spec, AttributeType type) throws BadValueException {
		List<String> parts = new ArrayList<String>();
		if (spec.hasBase())
			parts.add("base " + quote(spec.base));
		if (spec.hasSpecificExclusions()) {
			List<String> excls = new ArrayList<String>();
			for (BAC.Exclusion e: spec.specificExclusions) {
				if (e.hasChopBefore() == e.hasChopAfter())
					throw new BadValueException("An exclusion must have one chop-before or one chop-after");
				excls.add(e.hasChopBefore() ? "chopBefore:" + quote(e.chopBefore) : "chopAfter:" + quote(e.chopAfter));
			}
			parts.add("specificExclusions " + braces(excls));
		}
		if (spec.minimum < 0 || (spec.hasMaximum() && spec.maximum < 0))
			throw new BadValueException("A depth cannot be negative");
		if (spec.minimum != 0)
			parts.add("minimum " + spec.minimum);
		if (spec.hasMaximum())
			parts.add("maximum " + spec.maximum);
		if (spec.hasSpecificationFilter())
			parts.add("specificationFilter " + refinement(spec.specificationFilter));
		return new AttributeValue(braces(parts), type);
	}

	/**
	 * @return the DN's RDNs, the topmost first
	 * @throws BadDNException not by this stand-in, which can hold any DN
	 */
	public static IF.RDNSequence convert(DN dn) throws BadDNException {
		IF.RDNSequence seq = new IF.RDNSequence();
		for (RDN rdn: dn)
			seq.add(0, rdn.toString());
		return seq;
	}

	/** @throws BadDNException if the RDNs do not make a DN */
	public static DN convert(IF.RDNSequence rdnseq) throws BadDNException {
		return new DN(dnString(rdnseq));
	}

	/** @return the first name the standard schema gives the object class of this OID, or else the OID itself */
	public static String oidToOC(String oid) {
		ObjectClassDefinition d = null;
		try {
			d = Schema.getDefaultStandardSchema().getObjectClass(oid);
		} catch (LDAPException e) {
			// without a schema, the OID is shown as it is
		}
		return d == null ? oid : d.getNameOrOID();
	}

	private static String dnString(IF.RDNSequence rdnseq) {
		StringBuilder b = new StringBuilder();
		for (String rdn: rdnseq)
			b.insert(0, b.length() == 0 ? rdn : rdn + ",");
		return b.toString();
	}

	private static String quote(IF.RDNSequence rdnseq) {
		return "\"" + dnString(rdnseq).replace("\"", "\"\"") + "\"";
	}

	private static String braces(List<String> items) {
		return items.isEmpty() ? "{ }" : "{ " + String.join(", ", items) + " }";
	}

	private static String refinement(BAC.Refinement r) throws BadValueException {
		int choices = (r.hasItem() ? 1 : 0) + (r.hasAnd_item() ? 1 : 0) + (r.hasOr_item() ? 1 : 0) + (r.hasNot_item() ? 1 : 0);
		if (choices != 1)
			throw new BadValueException("A refinement must be one of item, and, or, not");
		if (r.hasItem())
			return "item:" + oidToOC(r.item);
		if (r.hasNot_item())
			return "not:" + refinement(r.not_item);
		List<String> items = new ArrayList<String>();
		for (BAC.Refinement child: r.hasAnd_item() ? r.and_item : r.or_item)
			items.add(refinement(child));
		return (r.hasAnd_item() ? "and:" : "or:") + braces(items);
	}

	/** Reads the GSER form of a subtree specification, from the start of the text. */
	private static class GSERReader {

		final String s;
		int pos;

		GSERReader(String s) {
			this.s = s;
		}

		BAC.SubtreeSpecification subtreeSpecification() throws BadValueException {
			BAC.SubtreeSpecification spec = new BAC.SubtreeSpecification();
			expect("{");
			int last = -1;
			if (!accept("}")) {
				do {
					int start = pos;
					String id = identifier();
					int i = COMPONENTS.indexOf(id);
					if (i < 0)
						throw error("unknown component \"" + id + "\"", start);
					if (i <= last)
						throw error("component \"" + id + "\" repeated or out of order", start);
					last = i;
					if (i == 0) {
						spec.base = localName();
					} else if (i == 1) {
						spec.specificExclusions = exclusions();
					} else if (i == 2) {
						spec.minimum = number();
					} else if (i == 3) {
						spec.setMaximum(number());
					} else {
						spec.specificationFilter = refinement();
					}
				} while (accept(","));
				expect("}");
			}
			return spec;
		}

		BAC.Exclusions exclusions() throws BadValueException {
			BAC.Exclusions excls = new BAC.Exclusions();
			expect("{");
			if (accept("}"))
				return excls;
			do {
				int start = pos;
				String id = identifier();
				expect(":");
				BAC.Exclusion e = new BAC.Exclusion();
				if (id.equals("chopBefore"))
					e.chopBefore = localName();
				else if (id.equals("chopAfter"))
					e.chopAfter = localName();
				else
					throw error("expected chopBefore or chopAfter", start);
				excls.add(e);
			} while (accept(","));
			expect("}");
			return excls;
		}

		BAC.Refinement refinement() throws BadValueException {
			int start = pos;
			String id = identifier();
			expect(":");
			BAC.Refinement r = new BAC.Refinement();
			if (id.equals("item")) {
				skipSpaces();
				int b = pos;
				while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == '-'))
					pos++;
				String name = s.substring(b, pos);
				if (!name.matches("[0-9]+(\\.[0-9]+)+|[A-Za-z][A-Za-z0-9-]*"))
					throw error("expected an object class name or OID", b);
				String oid = ObjectClasses.getOID(name);
				r.item = oid != null ? oid : name;
			} else if (id.equals("not")) {
				r.not_item = refinement();
			} else if (id.equals("and") || id.equals("or")) {
				BAC.Refinements list = new BAC.Refinements();
				expect("{");
				if (!accept("}")) {
					do
						list.add(refinement());
					while (accept(","));
					expect("}");
				}
				if (id.equals("and"))
					r.and_item = list;
				else
					r.or_item = list;
			} else {
				throw error("expected item, and, or, not", start);
			}
			return r;
		}

		IF.RDNSequence localName() throws BadValueException {
			expect("\"");
			StringBuilder b = new StringBuilder();
			int start = pos;
			for (;;) {
				if (pos >= s.length())
					throw error("unterminated string", start);
				char c = s.charAt(pos++);
				if (c == '"') {
					if (pos < s.length() && s.charAt(pos) == '"')
						pos++;
					else
						break;
				}
				b.append(c);
			}
			try {
				return convert(new DN(b.toString()));
			} catch (BadDNException e) {
				throw error(e.getMessage(), start);
			}
		}

		int number() throws BadValueException {
			skipSpaces();
			int start = pos;
			while (pos < s.length() && Character.isDigit(s.charAt(pos)))
				pos++;
			try {
				return Integer.parseInt(s.substring(start, pos));
			} catch (NumberFormatException e) {
				throw error("expected a number from 0 up", start);
			}
		}

		String identifier() throws BadValueException {
			skipSpaces();
			int start = pos;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '-'))
				pos++;
			if (start == pos || !Character.isLetter(s.charAt(start)))
				throw error("expected an identifier", start);
			return s.substring(start, pos);
		}

		void skipSpaces() {
			while (pos < s.length() && s.charAt(pos) == ' ')
				pos++;
		}

		boolean accept(String token) {
			skipSpaces();
			if (!s.startsWith(token, pos))
				return false;
			pos += token.length();
			return true;
		}

		void expect(String token) throws BadValueException {
			if (!accept(token))
				throw error("expected " + token);
		}

		BadValueException error(String message) {
			return error(message, pos);
		}

		BadValueException error(String message, int at) {
			return new BadValueException("Bad subtree specification at character " + (at + 1) + ": " + message);
		}
	}
}
