/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

/**
 * A SASL identity, such as a GSSAPI principal, written {@code user@domain}: a user
 * name, and after the last {@code @} the domain (or realm) it belongs to, if any.
 */
public class SaslId {

	private final String id;
	private final String userName;
	private final String domain;

	/** @param id the identity, {@code user@domain} or a user name alone */
	public SaslId(String id) {
		if (id == null)
			throw new NullPointerException("id may not be null");
		this.id = id;
		int at = id.lastIndexOf('@');
		userName = at < 0 ? id : id.substring(0, at);
		domain = at < 0 ? null : id.substring(at + 1);
	}

	/** @return the whole identity, as given */
	public String getID() {
		return id;
	}

	/** @return the part before the domain */
	public String getUserName() {
		return userName;
	}

	/** @return the part after the last {@code @}, or null if there is none */
	public String getDomain() {
		return domain;
	}
}
