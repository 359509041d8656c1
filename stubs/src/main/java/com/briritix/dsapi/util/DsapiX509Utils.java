/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.ObjectClasses;

import java.util.Arrays;
import java.util.List;

/** What the PKI attributes of an entry say of it. */
public class DsapiX509Utils {

	/** The object classes of a CA's entry: certificationAuthority, certificationAuthority-V2 and pkiCA. */
	private static final List<String> CA_CLASSES = Arrays.asList("2.5.6.16", "2.5.6.16.2", "2.5.6.22");

	/** @return true if the entry's object classes make it a certification authority's entry */
	public static boolean isCATypeEntry(Entry entry) {
		try {
			for (AttributeValue oc: entry.getAttribute(DSAttrType.objectclass)) {
				if (CA_CLASSES.contains(ObjectClasses.getOID(oc.toString())))
					return true;
			}
		} catch (NoSuchAttributeException e) {
			// no object classes read: not known to be a CA
		}
		return false;
	}
}
