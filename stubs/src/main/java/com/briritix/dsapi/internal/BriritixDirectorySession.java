/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.internal;

import com.briritix.dsapi.BadAddressException;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DirectorySession;
import com.briritix.rbac.swig.JRClearanceCatalog;
import com.briritix.rbac.swig.JRLabelCatalog;
import com.briritix.rbac.swig.JRMultiPolicy;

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

	public JRMultiPolicy getMultiPolicy() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public JRClearanceCatalog getSecurityClearanceCatalog() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public JRLabelCatalog getSecurityLabelCatalog() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public boolean isActiveDirectory() {
		return getRootDSE() != null && getRootDSE().hasAttributeValue("supportedCapabilities", AD_CAPABILITY);
	}
}
