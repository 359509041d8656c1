/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.AddEntry;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DSA's peers, entries below its <code>cn=Peers</code>: each names the
 * peer DSA and its address, and holds the DSP and DISP authentication as
 * <code>peerAuth: &lt;protocol&gt; &lt;out mode&gt; &lt;in mode&gt;</code>.
 */
public class PeerManager {

	private final BriritixDirectorySession session;
	private final DN base;

	PeerManager(BriritixDirectorySession session, DN base) {
		this.session = session;
		this.base = base;
	}

	/** @return the peers, by their DSAs' DNs; none if the configuration cannot be read */
	public Map<DN, PeerEntry> get() {
		Map<DN, PeerEntry> peers = new LinkedHashMap<DN, PeerEntry>();
		try {
			for (Entry e: session.search(base, "(objectClass=briritixPeer)", 1, new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES), null)) {
				DN dsa = new DN(GDAMManager.value(e, "peerDSA"));
				peers.put(dsa, new PeerEntry(dsa));
			}
		} catch (DSAPIException e) {
			Logger.getLogger().warning("Cannot read the peers of " + session + ": " + e.getMessage());
		}
		return peers;
	}

	/** Adds a peer DSA, reached at the address given, with the authentication of each protocol. */
	public PeerEntry create(DN dsaDN, PresentationAddress pa, PeerAuthData dsp, PeerAuthData disp) throws DSAPIException {
		if (get().containsKey(dsaDN))
			throw new ConfigOpFailedException(dsaDN + " is a peer already");
		String name = dsaDN.getRDN().getAttribute(0).getValue(0).toString();
		AddEntry add = new AddEntry(base.getChildDN(new RDN(new com.unboundid.ldap.sdk.RDN("cn", name).toString())));
		add.addAttribute(GDAMManager.attribute("objectClass", "briritixPeer"));
		add.addAttribute(GDAMManager.attribute("cn", name));
		add.addAttribute(GDAMManager.attribute("peerDSA", dsaDN.toString()));
		add.addAttribute(GDAMManager.attribute("presentationAddress", pa.toString()));
		add.addAttribute(GDAMManager.attribute("peerAuth", "dsp " + dsp.outMode + " " + dsp.inMode,
				"disp " + disp.outMode + " " + disp.inMode));
		for (String[] pw: new String[][] { { "dsp out", dsp.outPassword }, { "dsp in", dsp.inPassword },
				{ "disp out", disp.outPassword }, { "disp in", disp.inPassword } }) {
			if (pw[1] != null)
				add.addAttribute(GDAMManager.attribute("peerPassword", pw[0] + " " + pw[1]));
		}
		session.addEntry(add, null);
		return new PeerEntry(dsaDN);
	}
}
