/*
 * Tests two helpers of DsapiGuiUtils against the in-process directory. One is an LDIF dump of a
 * subtree, checked by reading the file back with the UnboundID LDIF reader. The other is the
 * logging of what a DeleteSubTree reported, caught by a handler added to the "com.briritix" logger
 * for the length of the test. dump sets up the reply to the completion dialog before it starts the
 * dump, then runs events until that dialog has been closed.
 */
package com.briritix.dsapigui;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.bulk.DeleteSubTree;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldif.LDIFReader;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DsapiGuiUtilsTest {

	@TempDir
	Path dir;

	/** Dumps the subtree as a user would, closing the report, and reads the file back. */
	private List<Entry> dump(String base, boolean skipFirstEntry) throws Exception {
		Path file = dir.resolve("dump.ldif");
		// A one-element array lets the lambda set the flag, because a lambda may only read
		// effectively final locals.
		boolean[] closed = { false };
		onShell("LDIF Dump Completed", s -> {
			click(button(s, "OK"));
			closed[0] = true;
		});
		DsapiGuiUtils.doLDIFDump(bind(), shell(), file.toString(), new DN(base), 2, false, false, skipFirstEntry, null);
		waitUntil(() -> closed[0]);
		List<Entry> read = new ArrayList<Entry>();
		try (LDIFReader reader = new LDIFReader(file.toFile())) {
			for (Entry e = reader.readEntry(); e != null; e = reader.readEntry())
				read.add(e);
		}
		return read;
	}

	@Test
	void dumpsASubtreeToAnLDIFFileThatReadsBackToTheSameEntries() throws Exception {
		List<Entry> read = dump("o=Example,c=GB", false);
		try (LDAPConnection c = new LDAPConnection()) {
			LDAPURL url = new LDAPURL(address().substring(address().indexOf("ldap://")));
			c.connect(url.getHost(), url.getPort());
			List<Entry> held = new ArrayList<Entry>();
			for (Entry e: c.search("o=Example,c=GB", SearchScope.SUB, "(objectClass=*)").getSearchEntries())
				held.add(new Entry(e.getDN(), e.getAttributes()));
			// Comparing sets ignores order; the size check then catches an entry read twice, which
			// a set would merge.
			assertEquals(new HashSet<Entry>(held), new HashSet<Entry>(read));
			assertEquals(held.size(), read.size());
		}
		assertEquals("o=Example,c=GB", read.get(0).getDN());
	}

	@Test
	void dumpCanSkipTheFirstEntry() throws Exception {
		List<String> dns = new ArrayList<String>();
		for (Entry e: dump("ou=People,o=Example,c=GB", true))
			dns.add(e.getDN());
		// With the first entry skipped, only the two entries below the base remain.
		assertEquals(2, dns.size());
		assertTrue(dns.contains("cn=Alice Smith,ou=People,o=Example,c=GB"));
		assertTrue(dns.contains("cn=Bob Jones,ou=People,o=Example,c=GB"));
	}

	@Test
	void logsWhatADeleteSubTreeReported() throws Exception {
		List<String> log = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("com.briritix").addHandler(handler);
		try {
			DeleteSubTree dst = new DeleteSubTree(bind(), new DN("ou=Nowhere,o=Example,c=GB"));
			// run reports 0 for a base that is not in the directory.
			assertEquals(0, dst.run());
			DsapiGuiUtils.logDelSubTreeExceptions(dst, 10);
		} finally {
			Logger.getLogger("com.briritix").removeHandler(handler);
		}
		// A single message is expected for the whole run: it names the base and holds at least one
		// indented "[ " line.
		assertEquals(1, log.size());
		assertTrue(log.get(0).contains("ou=Nowhere,o=Example,c=GB"), log.get(0));
		assertTrue(log.get(0).contains("\n  [ "), log.get(0));
	}
}
