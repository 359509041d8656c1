/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;

import java.util.ArrayList;
import java.util.List;

/** The DSA's settings, held in its configuration entry: here the SASL mechanisms it offers (<code>saslMechanisms</code>). */
public class ConfigEntry {

	private final Entry entry;

	ConfigEntry(Entry entry) {
		this.entry = entry;
	}

	/** @return the mechanisms, separated by spaces, or null if none is configured */
	public String getSASLAvailableMechanisms() {
		List<String> mechs = new ArrayList<String>();
		try {
			for (AttributeValue v: entry.getAttribute(new AttributeType("saslMechanisms")))
				mechs.add(v.toString());
		} catch (DSAPIException e) {
			return null;
		}
		return String.join(" ", mechs);
	}
}
