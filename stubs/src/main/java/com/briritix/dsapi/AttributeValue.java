/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.nio.charset.StandardCharsets;

/** One value of an attribute, kept as the bytes the directory holds. */
public class AttributeValue {

	private final byte[] value;

	AttributeValue(byte[] value) {
		this.value = value;
	}

	/** @return the value as a UTF-8 string */
	@Override
	public String toString() {
		return new String(value, StandardCharsets.UTF_8);
	}
}
