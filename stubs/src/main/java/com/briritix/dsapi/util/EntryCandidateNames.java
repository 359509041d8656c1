/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.OtherNameException;
import com.briritix.crypto.x509.SubjectAltName;
import com.briritix.crypto.x509.SubjectAltNameException;
import com.briritix.crypto.x509.SubjectAltNameType;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.internal.BriritixDirectorySession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What an entry's attributes offer a certificate request for it: subject
 * alternative names from its <code>mail</code> (email), <code>associatedDomain</code>
 * (DNS) and <code>ipHostNumber</code> (IP address) values, and clearances from
 * its <code>clearance</code> values. Values that do not fit are left out.
 */
public class EntryCandidateNames {

	private static final Map<String, SubjectAltNameType> ALT_NAMES = Map.of("mail", SubjectAltNameType.RFC822_NAME,
			"associatedDomain", SubjectAltNameType.DNS_NAME, "ipHostNumber", SubjectAltNameType.IP_ADDRESS);

	private final Entry entry;

	/** @param session the session the entry was read through; the candidates come from the entry as read */
	public EntryCandidateNames(BriritixDirectorySession session, Entry entry) {
		this.entry = entry;
	}

	public List<SubjectAltName> getCandidatesForSubjectAltNames() {
		List<SubjectAltName> names = new ArrayList<SubjectAltName>();
		for (Attribute a: entry) {
			SubjectAltNameType type = null;
			for (Map.Entry<String, SubjectAltNameType> e: ALT_NAMES.entrySet()) {
				if (e.getKey().equalsIgnoreCase(a.getAttributeType().getName()))
					type = e.getValue();
			}
			for (AttributeValue v: type == null ? new ArrayList<AttributeValue>() : a) {
				try {
					names.add(new SubjectAltName(type, v.toString()));
				} catch (SubjectAltNameException e) {
					// not a name of that form
				}
			}
		}
		return names;
	}

	/** @return the entry's clearances, for that type; none for the other types */
	public List<OtherName> getCandidatesForExtensions(OtherName.OTHER_NAME_TYPE type) {
		List<OtherName> names = new ArrayList<OtherName>();
		for (Attribute a: entry) {
			if (type == OtherName.OTHER_NAME_TYPE.CLEARANCE && a.getAttributeType().getName().equalsIgnoreCase("clearance")) {
				for (AttributeValue v: a) {
					try {
						names.add(new OtherName(type, v.getBer()));
					} catch (OtherNameException e) {
						// not BER
					}
				}
			}
		}
		return names;
	}
}
