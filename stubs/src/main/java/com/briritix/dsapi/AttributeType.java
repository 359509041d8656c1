/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.Locale;

/** An attribute type, named by its LDAP name or its OID; names compare ignoring case. */
public class AttributeType {

	private final String name;

	public AttributeType(String name) throws BadAttributeTypeException {
		if (name == null || !name.matches("[A-Za-z][A-Za-z0-9-]*|[0-9]+(\\.[0-9]+)*"))
			throw new BadAttributeTypeException("Bad attribute type \"" + name + "\"");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof AttributeType) && name.equalsIgnoreCase(((AttributeType) o).name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
