/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

/** The object classes of the standard schema (UnboundID's), by name and OID. */
public class ObjectClasses {

	private static final Schema SCHEMA;

	static {
		try {
			SCHEMA = Schema.getDefaultStandardSchema();
		} catch (LDAPException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** @return the OID of the object class with this name or OID, ignoring case; null if the schema has no such class */
	public static String getOID(String nameOrOID) {
		ObjectClassDefinition d = SCHEMA.getObjectClass(nameOrOID);
		return d == null ? null : d.getOID();
	}

	/** @return the preferred name of the object class with this name or OID, or the string itself if the schema lacks it */
	public static String getAlias(String nameOrOID) {
		ObjectClassDefinition d = SCHEMA.getObjectClass(nameOrOID);
		return d == null ? nameOrOID : d.getNameOrOID();
	}
}
