/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.AddEntry;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;

import java.util.ArrayList;
import java.util.List;

/** The DSA's GDAM databases, entries below its <code>cn=GDAMs</code>, which names where they are kept. */
public class GDAMManager {

	private final BriritixDirectorySession session;
	private final DN base;

	GDAMManager(BriritixDirectorySession session, DN base) {
		this.session = session;
		this.base = base;
	}

	static String value(Entry e, String type) throws DSAPIException {
		return e.getAttribute(new AttributeType(type)).getValue(0).toString();
	}

	static Attribute attribute(String type, String... values) throws BadAttributeTypeException {
		Attribute a = new Attribute(new AttributeType(type));
		for (String v: values)
			a.addValue(new AttributeValue(v, a.getAttributeType()));
		return a;
	}

	/** @return the folder the GDAMs are kept in */
	public String getGdamPath() {
		try {
			return value(session.readEntry(base, new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null), "gdamPath");
		} catch (DSAPIException e) {
			return null;
		}
	}

	/** @throws ConfigOpFailedException if the name is empty, holds other than letters, digits, - and _, or is taken */
	public void validateName(String name) throws ConfigOpFailedException {
		if (!name.matches("[A-Za-z0-9_-]+"))
			throw new ConfigOpFailedException("A GDAM name is made of letters, digits, '-' and '_'");
		if (get(name) != null)
			throw new ConfigOpFailedException("There is a GDAM called \"" + name + "\" already");
	}

	/** Adds a GDAM, available for use, to the configuration. */
	public GDAMEntry create(String name, String description, GDAMType type) throws DSAPIException {
		validateName(name);
		AddEntry add = new AddEntry(base.getChildDN(new RDN("cn=" + name)));
		add.addAttribute(attribute("objectClass", "briritixGDAM"));
		add.addAttribute(attribute("cn", name));
		add.addAttribute(attribute("description", description));
		add.addAttribute(attribute("gdamType", type.name().toLowerCase()));
		add.addAttribute(attribute("gdamState", "available"));
		session.addEntry(add, null);
		return new GDAMEntry(add.getDN(), name);
	}

	/** @return the GDAM of that name, or null */
	public GDAMEntry get(String name) {
		try {
			return get(base.getChildDN(new RDN("cn=" + name)));
		} catch (BadDNException e) {
			return null;
		}
	}

	/** @return the GDAM of that entry, or null */
	public GDAMEntry get(DN dn) {
		try {
			return new GDAMEntry(dn, value(session.readEntry(dn, new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null), "cn"));
		} catch (DSAPIException e) {
			return null;
		}
	}

	/** @return the DNs of the GDAMs in the state given */
	List<DN> list(String state) throws DSAPIException {
		List<DN> dns = new ArrayList<DN>();
		for (Entry e: session.search(base, "(gdamState=" + state + ")", 1, new Selection(), null))
			dns.add(e.getDN());
		return dns;
	}
}
