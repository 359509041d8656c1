/*
 * Stand-in for the directory server (the DSA), which is not rebuilt: UnboundID's
 * in-memory directory server on 127.0.0.1, loaded from sample.ldif, with the
 * standard schema and the DSA classes of schema.ldif (see README).
 */
package com.briritix.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Collections;

/** Starts the stand-in directory: <code>StandInDirectory &lt;port&gt;</code>. */
public class StandInDirectory {

	/** The naming context the sample data is held under. */
	public static final String BASE_DN = "c=GB";
	/** The DSA's own entry, which its root DSE names. */
	public static final String DSA_DN = "cn=dsa,o=Example,c=GB";

	/**
	 * Starts the directory on 127.0.0.1, loaded from the sample data.
	 * @param port the port to listen on; 0 for a free one
	 */
	public static InMemoryDirectoryServer start(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		try (InputStream in = StandInDirectory.class.getResourceAsStream("schema.ldif")) {
			config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(in)));
		}
		config.setVendorName("Briritix");
		config.setVendorVersion("Briritix DSA stand-in");
		config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute("dsaName", DSA_DN)));
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP",
				InetAddress.getByName("127.0.0.1"), port, null));
		SubordinatesInterceptor subordinates = new SubordinatesInterceptor();
		config.addInMemoryOperationInterceptor(subordinates);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		subordinates.server = server;
		try (InputStream in = StandInDirectory.class.getResourceAsStream("sample.ldif")) {
			server.importFromLDIF(true, new LDIFReader(in));
		}
		server.startListening();
		return server;
	}

	/** Adds the hasSubordinates attribute, which the DIT browser asks for, to the entries returned. */
	private static class SubordinatesInterceptor extends InMemoryOperationInterceptor {

		InMemoryDirectoryServer server;

		@Override
		public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
			for (String a: result.getRequest().getAttributeList()) {
				if (a.equalsIgnoreCase("hasSubordinates")) {
					Entry e = result.getSearchEntry().duplicate();
					try {
						e.setAttribute("hasSubordinates", server.countEntriesBelow(e.getDN()) > 1 ? "TRUE" : "FALSE");
					} catch (LDAPException ex) {
						return;
					}
					result.setSearchEntry(e);
					return;
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(Integer.parseInt(args[0]));
		System.out.println("Stand-in directory listening on ldap://127.0.0.1:" + server.getListenPort());
	}
}
