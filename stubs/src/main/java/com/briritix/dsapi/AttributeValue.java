/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.matchingrules.MatchingRule;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Primitive;

/** One value of an attribute, kept as the bytes the directory holds, with its type. */
public class AttributeValue {

	private final byte[] value;
	private final AttributeType type;

	AttributeValue(byte[] value, AttributeType type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * @param binary true if the bytes are the value's BER encoding, as for certificates, rather than UTF-8 text
	 * @throws BadValueException if the bytes of a binary value are not BER
	 */
	public AttributeValue(byte[] value, AttributeType type, boolean binary) throws BadValueException {
		this(value.clone(), type);
		try {
			if (binary)
				ASN1Primitive.fromByteArray(value);
		} catch (IOException e) {
			throw new BadValueException("The value of " + type + " is not BER: " + e.getMessage(), e);
		}
	}

	public AttributeValue(String value, AttributeType type) {
		this(value.getBytes(StandardCharsets.UTF_8), type);
	}

	/**
	 * Makes a value of the named type, checked against the syntax of the type in the standard schema.
	 * @throws BadValueException if the value does not fit the type's syntax
	 */
	public AttributeValue(String value, String typeName) throws BadAttributeTypeException, BadValueException {
		this(value.getBytes(StandardCharsets.UTF_8), new AttributeType(typeName));
		AttributeTypeDefinition d = AttributeType.STANDARD_SCHEMA.getAttributeType(typeName);
		if (d == null)
			return;
		try {
			MatchingRule.selectEqualityMatchingRule(typeName, AttributeType.STANDARD_SCHEMA)
					.normalize(new com.unboundid.asn1.ASN1OctetString(value));
		} catch (LDAPException e) {
			throw new BadValueException("\"" + value + "\" is not a valid " + typeName + ": " + e.getMessage(), e);
		}
	}

	public AttributeType getAttributeType() {
		return type;
	}

	/** @return the value as text, or null if the type's values are binary */
	public String getString() {
		return type.isPrintable() ? toString() : null;
	}

	/** @return the value's bytes if the type's values are binary, or null */
	public byte[] getBinary() {
		return type.isPrintable() ? null : value.clone();
	}

	/** @return the value's bytes as the directory holds them */
	public byte[] getBer() {
		return value.clone();
	}

	/**
	 * Values are equal when of the same type and matched by the type's equality rule in the standard schema
	 * (such as caseIgnoreIA5Match for mail), or else when their bytes are.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttributeValue) || !type.equals(((AttributeValue) o).type))
			return false;
		try {
			return equalityRule().valuesMatch(new com.unboundid.asn1.ASN1OctetString(value),
					new com.unboundid.asn1.ASN1OctetString(((AttributeValue) o).value));
		} catch (LDAPException e) {
			return java.util.Arrays.equals(value, ((AttributeValue) o).value);
		}
	}

	@Override
	public int hashCode() {
		try {
			return equalityRule().normalize(new com.unboundid.asn1.ASN1OctetString(value)).hashCode();
		} catch (LDAPException e) {
			return java.util.Arrays.hashCode(value);
		}
	}

	private MatchingRule equalityRule() {
		return MatchingRule.selectEqualityMatchingRule(type.getName(), AttributeType.STANDARD_SCHEMA);
	}

	/** @return the value as a UTF-8 string */
	@Override
	public String toString() {
		return new String(value, StandardCharsets.UTF_8);
	}
}
