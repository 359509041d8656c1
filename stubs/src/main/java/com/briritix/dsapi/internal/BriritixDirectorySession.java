/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.internal;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadAddressException;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.DirectorySession;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.List;
import com.briritix.rbac.swig.JRClearanceCatalog;
import com.briritix.rbac.swig.JRException;
import com.briritix.rbac.swig.JRLabelCatalog;
import com.briritix.rbac.swig.JRMultiPolicy;
import com.briritix.rbac.swig.JRPolicy;

/**
 * A session with a Briritix directory: a {@link DirectorySession} on the
 * address given, that also reads what a Briritix DSA says of itself in its
 * root DSE: its vendor name, and its own DN in the <code>dsaName</code> attribute.
 */
public class BriritixDirectorySession extends DirectorySession {

	/** The versions of DSA the library knows; UNKNOWN for a directory that is not a Briritix DSA. */
	public enum DsaVersion {
		UNKNOWN, CURRENT;

		public static DsaVersion getLatestDsaVersion() {
			return CURRENT;
		}
	}

	private static final Logger logger = Logger.getLogger();

	/** The root DSE attribute in which a Briritix DSA gives its own DN. */
	private static final String DSA_NAME = "dsaName";
	/** The supportedCapabilities value by which Active Directory names itself. */
	private static final String AD_CAPABILITY = "1.2.840.113556.1.4.800";

	public BriritixDirectorySession(String address) throws BadAddressException {
		super(address);
	}

	public DsaVersion getDsaVersion() {
		return getRootDSE() != null && "Briritix".equalsIgnoreCase(getRootDSE().getVendorName())
				? DsaVersion.CURRENT : DsaVersion.UNKNOWN;
	}

	/** @return the DN the DSA gives as its own, or null if it gives none that parses */
	public DN getDirectoryServerDN() {
		String dn = getRootDSE() == null ? null : getRootDSE().getAttributeValue(DSA_NAME);
		try {
			return dn == null ? null : new DN(dn);
		} catch (BadDNException e) {
			return null;
		}
	}

	/** @return the security policies of the DSA's configuration entry (securityPolicy), the first primary; null if none */
	public JRMultiPolicy getMultiPolicy() {
		List<JRPolicy> policies = new ArrayList<JRPolicy>();
		try {
			for (String d: values(getConfigDN(), "securityPolicy"))
				policies.add(new JRPolicy(d));
		} catch (JRException e) {
			logger.warning("Bad security policy in the configuration of " + this + ": " + e.getMessage());
			return null;
		}
		return policies.isEmpty() ? null : new JRMultiPolicy(policies);
	}

	/** @return the named clearances of the DSA's configuration entry (securityClearance), or null if none */
	public JRClearanceCatalog getSecurityClearanceCatalog() {
		List<String> definitions = values(getConfigDN(), "securityClearance");
		try {
			return definitions.isEmpty() ? null : new JRClearanceCatalog(definitions);
		} catch (JRException e) {
			logger.warning("Bad clearance in the configuration of " + this + ": " + e.getMessage());
			return null;
		}
	}

	/** @return the named security labels of the DSA's configuration entry (securityLabel), or null if none */
	public JRLabelCatalog getSecurityLabelCatalog() {
		List<String> definitions = values(getConfigDN(), "securityLabel");
		try {
			return definitions.isEmpty() ? null : new JRLabelCatalog(definitions);
		} catch (JRException e) {
			logger.warning("Bad security label in the configuration of " + this + ": " + e.getMessage());
			return null;
		}
	}

	/** @return the DN of the DSA's configuration entry, <code>cn=Config</code> below its own; null if it gives no DN of its own */
	public DN getConfigDN() {
		DN dsa = getDirectoryServerDN();
		try {
			return dsa == null ? null : dsa.getChildDN(new RDN("cn=Config"));
		} catch (BadDNException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the presentation address in the DSA's own entry, or null if it has none that parses */
	public PresentationAddress getDsaPresentationAddress() {
		List<String> pa = values(getDirectoryServerDN(), "presentationAddress");
		try {
			return pa.isEmpty() ? null : new PresentationAddress(pa.get(0));
		} catch (DSAPIException e) {
			return null;
		}
	}

	/** @return the DSA's folder, which its profile in the user's bind profiles names, or null */
	public String getBriritixDsaDir() {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		BindProfile p = list == null || getDirectoryServerDN() == null ? null : list.getProfile(getDirectoryServerDN());
		return p == null ? null : p.getDsadir();
	}

	/** @return the values of an attribute of an entry, as text; none if the entry or attribute cannot be read */
	private List<String> values(DN dn, String type) {
		List<String> values = new ArrayList<String>();
		try {
			Selection selection = new Selection();
			selection.selectAttributeType(new AttributeType(type));
			for (AttributeValue v: dn == null ? new ArrayList<AttributeValue>() : readEntry(dn, selection, null).getAttribute(new AttributeType(type)))
				values.add(v.toString());
		} catch (DSAPIException e) {
			// none
		}
		return values;
	}

	/** @return the configuration of the DSA, or null if it gives no DN of its own */
	public ConfigManager getConfigManager() {
		DN dsa = getDirectoryServerDN();
		return dsa == null ? null : new ConfigManager(this, dsa);
	}

	/** Reads again what the DSA says of itself, after its configuration changed. */
	public void loadBriritixInfo() throws DSAPIException {
		loadRootDSE();
	}

	/** @return the DNs of the GDAMs that are free for use; none if the configuration cannot be read */
	public List<DN> getAvailableGDAMs() {
		return gdams("available");
	}

	/** @return the DNs of the GDAMs that hold master data; none if the configuration cannot be read */
	public List<DN> getMasterGDAMs() {
		return gdams("master");
	}

	private List<DN> gdams(String state) {
		List<DN> dns = new ArrayList<DN>();
		DN dsa = getDirectoryServerDN();
		try {
			for (Entry e: dsa == null ? new ArrayList<Entry>() : search(dsa.getChildDN(new RDN("cn=GDAMs")),
					"(gdamState=" + state + ")", 1, new Selection(), null))
				dns.add(e.getDN());
		} catch (DSAPIException e) {
			logger.warning("Cannot read the GDAMs of " + this + ": " + e);
		}
		return dns;
	}

	public boolean isActiveDirectory() {
		return getRootDSE() != null && getRootDSE().hasAttributeValue("supportedCapabilities", AD_CAPABILITY);
	}
}
