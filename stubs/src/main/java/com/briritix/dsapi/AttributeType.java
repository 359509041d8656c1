/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import java.util.Locale;

/**
 * An attribute type, named by its LDAP name or its OID. Types of the standard
 * schema compare by OID, so that a name and its alias (cn, commonName) are
 * equal; other names compare ignoring case.
 */
public class AttributeType {

	private static final Schema STANDARD_SCHEMA;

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

	public String getName() {
		return name;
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
