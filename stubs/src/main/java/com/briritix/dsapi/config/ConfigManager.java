/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;

/**
 * The configuration of the DSA a session is bound to, held as entries below
 * the DSA's own: its GDAM databases under <code>cn=GDAMs</code>, its peers
 * under <code>cn=Peers</code>.
 */
public class ConfigManager {

	private final GDAMManager gdamManager;
	private final PeerManager peerManager;
	private final BriritixDirectorySession session;
	private final DN configDN;

	public ConfigManager(BriritixDirectorySession session, DN dsaDN) {
		try {
			gdamManager = new GDAMManager(session, dsaDN.getChildDN(new RDN("cn=GDAMs")));
			peerManager = new PeerManager(session, dsaDN.getChildDN(new RDN("cn=Peers")));
			configDN = dsaDN.getChildDN(new RDN("cn=Config"));
		} catch (BadDNException e) {
			throw new IllegalStateException(e);
		}
		this.session = session;
	}

	/** @return the DSA's settings, from its configuration entry (<code>cn=Config</code> below its own), or null if it cannot be read */
	public ConfigEntry getConfigEntry() {
		try {
			return new ConfigEntry(session.readEntry(configDN, new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null));
		} catch (DSAPIException e) {
			return null;
		}
	}

	public GDAMManager getGdamManager() {
		return gdamManager;
	}

	public PeerManager getPeerManager() {
		return peerManager;
	}
}
