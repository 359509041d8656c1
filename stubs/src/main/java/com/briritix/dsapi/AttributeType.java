/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * An attribute type, named by its LDAP name or its OID. Types of the standard
 * schema compare by OID, so that a name and its alias (cn, commonName) are
 * equal; other names compare ignoring case.
 */
public class AttributeType {

	/** The syntaxes whose values are not text: certificates, CRLs, octet strings, images, binary. */
	private static final List<String> BINARY_SYNTAXES = Arrays.asList("1.3.6.1.4.1.1466.115.121.1.5",
			"1.3.6.1.4.1.1466.115.121.1.8", "1.3.6.1.4.1.1466.115.121.1.9", "1.3.6.1.4.1.1466.115.121.1.10",
			"1.3.6.1.4.1.1466.115.121.1.28", "1.3.6.1.4.1.1466.115.121.1.40", "1.3.6.1.4.1.1466.115.121.1.49");

	static final Schema STANDARD_SCHEMA;

	static {
		try {
			STANDARD_SCHEMA = Schema.getDefaultStandardSchema();
		} catch (LDAPException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final String name;
	private final String key;

	public AttributeType(String name) throws BadAttributeTypeException {
		if (name == null || !name.matches("[A-Za-z][A-Za-z0-9-]*|[0-9]+(\\.[0-9]+)*"))
			throw new BadAttributeTypeException("Bad attribute type \"" + name + "\"");
		this.name = name;
		AttributeTypeDefinition d = STANDARD_SCHEMA.getAttributeType(name);
		key = d != null ? d.getOID() : name.toLowerCase(Locale.ROOT);
	}

	/** @param allowUnknown false to refuse a type the standard schema lacks */
	public AttributeType(String name, boolean allowUnknown) throws BadAttributeTypeException {
		this(name);
		if (!allowUnknown && STANDARD_SCHEMA.getAttributeType(name) == null)
			throw new BadAttributeTypeException("\"" + name + "\" is not the name of an attribute type");
	}

	/** @return the preferred name of the type named by a name or OID, or the string itself if the schema lacks it */
	public static String getAlias(String nameOrOID) {
		AttributeTypeDefinition d = STANDARD_SCHEMA.getAttributeType(nameOrOID);
		return d == null ? nameOrOID : d.getNameOrOID();
	}

	/** @return the names of the schema's attribute types that start with the prefix, ignoring case, sorted */
	public static String[] getCompletions(String prefix) {
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		String p = prefix.toLowerCase(Locale.ROOT);
		for (AttributeTypeDefinition d: STANDARD_SCHEMA.getAttributeTypes()) {
			for (String n: d.getNames()) {
				if (n.toLowerCase(Locale.ROOT).startsWith(p))
					names.add(n);
			}
		}
		return names.toArray(new String[0]);
	}

	public String getName() {
		return name;
	}

	public String getAttributeTypeName() {
		return name;
	}

	/** @return false if the type's values are binary data, such as certificates */
	public boolean isPrintable() {
		AttributeTypeDefinition d = STANDARD_SCHEMA.getAttributeType(name);
		return d == null || !BINARY_SYNTAXES.contains(d.getSyntaxOID(STANDARD_SCHEMA));
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof AttributeType) && key.equals(((AttributeType) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
