/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A distinguished name in its LDAP string form, parsed and compared through
 * the UnboundID LDAP SDK. The empty DN is the root of the DIT.
 */
public class DN implements Comparable<DN>, Iterable<RDN> {

	private final com.unboundid.ldap.sdk.DN dn;

	/** The root DN. */
	public DN() {
		dn = com.unboundid.ldap.sdk.DN.NULL_DN;
	}

	public DN(String s) throws BadDNException {
		try {
			dn = new com.unboundid.ldap.sdk.DN(s);
		} catch (LDAPException e) {
			throw new BadDNException("Bad DN \"" + s + "\": " + e.getMessage(), e);
		}
	}

	DN(com.unboundid.ldap.sdk.DN dn) {
		this.dn = dn;
	}

	com.unboundid.ldap.sdk.DN toLDAP() {
		return dn;
	}

	public boolean isRootDN() {
		return dn.isNullDN();
	}

	/** @return the DN one level up: the root DN for a top entry, null for the root itself */
	public DN getParentDN() {
		if (isRootDN())
			return null;
		com.unboundid.ldap.sdk.DN parent = dn.getParent();
		return new DN(parent == null ? com.unboundid.ldap.sdk.DN.NULL_DN : parent);
	}

	/** @return true if this DN is strictly below the given one */
	public boolean isDescendantOf(DN ancestor) {
		return dn.isDescendantOf(ancestor.dn, false);
	}

	public boolean isEqualOrDescendantOf(DN ancestor) {
		return dn.isDescendantOf(ancestor.dn, true);
	}

	/** @return true if this DN is immediately below the given one */
	public boolean isChildOf(DN parent) {
		return !isRootDN() && getParentDN().equals(parent);
	}

	/** @return the DN of the entry with this RDN immediately below this one */
	public DN getChildDN(RDN rdn) {
		return new DN(new com.unboundid.ldap.sdk.DN(rdn.toLDAP(), dn));
	}

	/** @return the number of RDNs, 0 for the root */
	public int getRDNCount() {
		return dn.getRDNs().length;
	}

	/** @return this DN with its part <code>from</code> replaced by <code>to</code>, or null if it is not at or below <code>from</code> */
	public DN getRelocatedDN(DN from, DN to) {
		if (!isEqualOrDescendantOf(from))
			return null;
		com.unboundid.ldap.sdk.RDN[] rdns = dn.getRDNs();
		com.unboundid.ldap.sdk.RDN[] top = to.dn.getRDNs();
		com.unboundid.ldap.sdk.RDN[] all = new com.unboundid.ldap.sdk.RDN[rdns.length - from.getRDNCount() + top.length];
		System.arraycopy(rdns, 0, all, 0, rdns.length - from.getRDNCount());
		System.arraycopy(top, 0, all, rdns.length - from.getRDNCount(), top.length);
		return new DN(new com.unboundid.ldap.sdk.DN(all));
	}

	/** @return the RDNs, the entry's own first */
	public Iterator<RDN> iterator() {
		List<RDN> rdns = new ArrayList<RDN>();
		for (com.unboundid.ldap.sdk.RDN r: dn.getRDNs())
			rdns.add(new RDN(r));
		return rdns.iterator();
	}

	public RDN getRDN() {
		return new RDN(dn.getRDN());
	}

	/** @param i the place of the RDN, 0 being the entry's own (leftmost) */
	public RDN getRDN(int i) {
		return new RDN(dn.getRDNs()[i]);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof DN) && dn.equals(((DN) o).dn);
	}

	@Override
	public int hashCode() {
		return dn.hashCode();
	}

	public int compareTo(DN other) {
		return dn.compareTo(other.dn);
	}

	@Override
	public String toString() {
		return dn.toString();
	}
}
