/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.BadAttributeTypeException;

/** The attribute types of the directory standards that the library names. */
public class DSAttrType {

	public static final AttributeType commonName = type("cn");

	private static AttributeType type(String name) {
		try {
			return new AttributeType(name);
		} catch (BadAttributeTypeException e) {
			throw new IllegalStateException(e);
		}
	}
}
