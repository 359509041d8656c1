/* Stand-in for the maker's library com.briritix.crypto (see README). */
package com.briritix.crypto;

import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The certificate path of a certificate: its issuers, nearest first, found
 * among the certificates given and, where they run out, in the
 * <code>cACertificate</code> values of the issuer's entry in an LDAP
 * directory (read anonymously), up to a self-signed certificate or a trust
 * anchor, or as far as they go.
 */
public class PathGenerator {

	private final SSLCertificate cert;
	private final List<SSLCertificate> otherCerts;
	private final List<SSLCertificate> chain = new ArrayList<SSLCertificate>();

	/**
	 * @param trustAnchors certificates the path may end at, or null for none but self-signed ones
	 * @param ldapHost the directory to look issuers up in, or null for none
	 */
	public PathGenerator(SSLCertificate cert, Collection<SSLCertificate> trustAnchors, List<SSLCertificate> otherCerts,
			String ldapHost, int ldapPort) {
		this.cert = cert;
		this.otherCerts = otherCerts;
		List<SSLCertificate> candidates = new ArrayList<SSLCertificate>(otherCerts);
		if (trustAnchors != null)
			candidates.addAll(trustAnchors);
		Set<String> lookedUp = new HashSet<String>();
		chain.add(cert);
		SSLCertificate top = cert;
		while (!top.isSelfSigned() && (trustAnchors == null || !trustAnchors.contains(top))) {
			List<SSLCertificate> above = CryptoUtils.createChain(top, candidates);
			if (!above.isEmpty()) {
				chain.addAll(above);
				top = above.get(above.size() - 1);
			} else if (ldapHost != null && lookedUp.add(top.getIssuerDN())) {
				candidates.addAll(fromDirectory(top.getIssuerDN(), ldapHost, ldapPort));
			} else {
				break;
			}
		}
	}

	private static List<SSLCertificate> fromDirectory(String dn, String host, int port) {
		List<SSLCertificate> found = new ArrayList<SSLCertificate>();
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		options.setConnectTimeoutMillis(2000);
		try (LDAPConnection c = new LDAPConnection(options, host, port)) {
			SearchResultEntry e = c.getEntry(dn, "cACertificate");
			for (Attribute a: e == null ? new ArrayList<Attribute>() : e.getAttributes()) {
				for (byte[] v: a.getValueByteArrays())
					found.add(new SSLCertificate(v));
			}
		} catch (LDAPException | CryptoException e) {
			// no such directory or entry, or not certificates: the path goes no further this way
		}
		return found;
	}

	/** @return true if the path holds at least one issuer */
	public boolean hasPartialChain() {
		return chain.size() > 1;
	}

	/** @return the path: the certificate, then its issuers */
	public List<SSLCertificate> getChain() {
		return new ArrayList<SSLCertificate>(chain);
	}

	public SSLCertificate getCertificate() {
		return cert;
	}

	public List<SSLCertificate> getOtherCerts() {
		return otherCerts;
	}
}
