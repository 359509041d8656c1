/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.ManageDsaITRequestControl;
import com.unboundid.ldap.sdk.controls.SubentriesRequestControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A session with one directory, made from an address string and connected
 * over LDAP through the UnboundID LDAP SDK. The address is an LDAP URL, or a
 * presentation address whose LDAP network address is used (such as
 * <code>URI+0000+URL+ldap://127.0.0.1:19389</code>).
 */
public class DirectorySession {

	/** The common arguments the session's callers use when they have none of their own. */
	public CommonArgs defaultCommonArgs = new CommonArgs();

	private final String address;
	private String host;
	private int port = -1;
	private LDAPConnection connection;
	private RootDSE rootDSE;
	private final List<DN> namingContexts = new ArrayList<DN>();

	public DirectorySession(String address) throws BadAddressException {
		this.address = address;
		try {
			if (address != null && address.toLowerCase(Locale.ROOT).startsWith("ldap://")) {
				LDAPURL url = new LDAPURL(address);
				host = url.getHost();
				port = url.getPort();
			} else {
				for (NetworkAddress na: new PresentationAddress(address).getNetworkAddresses()) {
					if (host == null && na.getType() == NetworkAddress.Type.LDAP) {
						host = na.getHost();
						port = na.getPort() == -1 ? na.getType().getStandardPort() : na.getPort();
					}
				}
			}
		} catch (LDAPException | DSAPIException e) {
			throw new BadAddressException("Bad address \"" + address + "\": " + e.getMessage(), e);
		}
		if (host == null)
			throw new BadAddressException("No LDAP network address in \"" + address + "\"");
	}

	/** Connects to the directory the address names, anonymously, and reads its root DSE. */
	public void bind(CommonArgs args) throws NotBoundException, IndicationException {
		try {
			connection = new LDAPConnection(host, port);
		} catch (LDAPException e) {
			throw new NotBoundException("Cannot connect to " + address + ": " + e.getMessage(), e);
		}
		loadRootDSE();
	}

	/** Reads the root DSE again: the naming contexts and what the DSA says of itself. */
	protected void loadRootDSE() throws IndicationException {
		try {
			rootDSE = connection.getRootDSE();
			String[] ncs = rootDSE == null ? null : rootDSE.getNamingContextDNs();
			namingContexts.clear();
			for (String nc: ncs == null ? new String[0] : ncs)
				namingContexts.add(new DN(nc));
		} catch (LDAPException e) {
			unbind();
			throw new IndicationException("Cannot read the root DSE of " + address + ": " + e.getMessage(),
					e.getResultCode().intValue(), e);
		} catch (BadDNException e) {
			unbind();
			throw new IndicationException(e.getMessage(), ResultCode.INVALID_DN_SYNTAX_INT_VALUE, e);
		}
	}

	/** @return the root DSE read when the session bound, or null if the directory gave none */
	protected RootDSE getRootDSE() {
		return rootDSE;
	}

	public void unbind() {
		if (connection != null)
			connection.close();
		connection = null;
	}

	/** @return the naming contexts the directory named when the session bound */
	public List<DN> getNamingContexts() {
		return new ArrayList<DN>(namingContexts);
	}

	/**
	 * @param scope 0 for the base entry alone, 1 for one level below it, 2 for the whole subtree
	 */
	public Indication search(DN base, String filter, int scope, Selection selection, CommonArgs args)
			throws DSAPIException {
		if (connection == null)
			throw new NotBoundException("Not bound to " + address);
		SearchResult result;
		int limitProblem = Indication.NO_LIMIT_PROBLEM;
		SearchRequest request;
		try {
			request = new SearchRequest(base.toString(), SearchScope.valueOf(scope), filter,
					selection.toLDAPAttributes());
		} catch (LDAPException e) {
			throw new DSAPIException("Bad search filter " + filter + ": " + e.getMessage(), e);
		}
		if (args != null && args.getManageDsaIT())
			request.addControl(new ManageDsaITRequestControl());
		if (args != null && args.getSubentries())
			request.addControl(new SubentriesRequestControl());
		if (args != null && args.getSizeLimit() > 0)
			request.setSizeLimit(args.getSizeLimit());
		if (args != null && args.getTimeLimit() > 0)
			request.setTimeLimitSeconds(args.getTimeLimit());
		try {
			result = connection.search(request);
		} catch (LDAPSearchException e) {
			result = e.getSearchResult();
			ResultCode rc = e.getResultCode();
			if (rc == ResultCode.TIME_LIMIT_EXCEEDED)
				limitProblem = Indication.TIME_LIMIT_EXCEEDED;
			else if (rc == ResultCode.SIZE_LIMIT_EXCEEDED)
				limitProblem = Indication.SIZE_LIMIT_EXCEEDED;
			else if (rc == ResultCode.ADMIN_LIMIT_EXCEEDED)
				limitProblem = Indication.ADMIN_LIMIT_EXCEEDED;
			else if (rc == ResultCode.NO_SUCH_OBJECT)
				throw new NoSuchEntryException(base + " does not exist", e);
			else
				throw new DSAPIException("Search of " + base + " failed: " + e.getMessage(), e);
		}
		List<Entry> entries = new ArrayList<Entry>();
		for (SearchResultEntry e: result.getSearchEntries())
			entries.add(toEntry(e));
		return new Indication(entries, limitProblem);
	}

	/** Reads one entry (the root DSE for the root DN). */
	public Indication read(DN dn, Selection selection, CommonArgs args) throws DSAPIException {
		return search(dn, "(objectClass=*)", 0, selection, args);
	}

	/** @return the entry of that name, with the attributes selected */
	public Entry readEntry(DN dn, Selection selection, CommonArgs args) throws DSAPIException {
		return read(dn, selection, args).getEntry(0);
	}

	/** Adds the entry, with its attributes, to the directory. */
	public void addEntry(AddEntry entry, CommonArgs args) throws DSAPIException {
		if (connection == null)
			throw new NotBoundException("Not bound to " + address);
		com.unboundid.ldap.sdk.Entry e = new com.unboundid.ldap.sdk.Entry(entry.getDN().toString());
		for (Attribute a: entry) {
			List<byte[]> values = new ArrayList<byte[]>();
			for (AttributeValue v: a)
				values.add(v.getBer());
			e.addAttribute(new com.unboundid.ldap.sdk.Attribute(a.getAttributeType().getName(), values.toArray(new byte[0][])));
		}
		try {
			connection.add(e);
		} catch (LDAPException ex) {
			throw new IndicationException("Cannot add " + entry.getDN() + ": " + ex.getMessage(), ex.getResultCode().intValue(), ex);
		}
	}

	/** Deletes the entry of that name, which must have no entries below it. */
	public void deleteEntry(DN dn, CommonArgs args) throws DSAPIException {
		if (connection == null)
			throw new NotBoundException("Not bound to " + address);
		try {
			connection.delete(dn.toString());
		} catch (LDAPException e) {
			if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT)
				throw new NoSuchEntryException(dn + " does not exist", e);
			throw new IndicationException("Cannot delete " + dn + ": " + e.getMessage(), e.getResultCode().intValue(), e);
		}
	}

	/** Applies the changes to their entry: each attribute changed is given the values listed. Nothing to change does nothing. */
	public void modify(ChangeEntry changes, CommonArgs args) throws DSAPIException {
		if (connection == null)
			throw new NotBoundException("Not bound to " + address);
		List<com.unboundid.ldap.sdk.Modification> mods = new ArrayList<com.unboundid.ldap.sdk.Modification>();
		changes.getReplacements().forEach((type, values) -> mods.add(new com.unboundid.ldap.sdk.Modification(
				com.unboundid.ldap.sdk.ModificationType.REPLACE, type.getName(), values.toArray(new byte[0][]))));
		if (mods.isEmpty())
			return;
		try {
			connection.modify(changes.getDN().toString(), mods);
		} catch (LDAPException e) {
			if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT)
				throw new NoSuchEntryException(changes.getDN() + " does not exist", e);
			throw new IndicationException("Cannot modify " + changes.getDN() + ": " + e.getMessage(), e.getResultCode().intValue(), e);
		}
	}

	/** Adds the attribute values of the modification to its entry. */
	public void modify(ModifyEntry modification, CommonArgs args) throws DSAPIException {
		if (connection == null)
			throw new NotBoundException("Not bound to " + address);
		List<com.unboundid.ldap.sdk.Modification> mods = new ArrayList<com.unboundid.ldap.sdk.Modification>();
		for (Attribute a: modification) {
			List<byte[]> values = new ArrayList<byte[]>();
			for (AttributeValue v: a)
				values.add(v.getBer());
			mods.add(new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.ADD,
					a.getAttributeType().getName(), values.toArray(new byte[0][])));
		}
		try {
			connection.modify(modification.getDN().toString(), mods);
		} catch (LDAPException e) {
			throw new IndicationException("Cannot modify " + modification.getDN() + ": " + e.getMessage(), e.getResultCode().intValue(), e);
		}
	}

	public Indication searchOneLevel(DN base, String filter, Selection selection, CommonArgs args)
			throws DSAPIException {
		return search(base, filter, 1, selection, args);
	}

	private static Entry toEntry(com.unboundid.ldap.sdk.Entry e) throws DSAPIException {
		Entry entry;
		try {
			entry = new Entry(new DN(e.getParsedDN()));
		} catch (LDAPException ex) {
			throw new BadDNException("Bad DN \"" + e.getDN() + "\" from the directory", ex);
		}
		for (com.unboundid.ldap.sdk.Attribute a: e.getAttributes()) {
			AttributeType type = new AttributeType(a.getBaseName());
			Attribute attribute = new Attribute(type);
			for (byte[] v: a.getValueByteArrays())
				attribute.addValue(new AttributeValue(v, type));
			entry.addAttribute(attribute);
		}
		return entry;
	}

	@Override
	public String toString() {
		return address;
	}
}
