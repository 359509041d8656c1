/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.bulk;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.DirectorySession;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.Selection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldif.LDIFWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Writes the entries a {@link DirectoryScanDN} names to an LDIF file, each with
 * all its user attributes as the directory holds them, through the UnboundID
 * LDIF writer. The dump goes on past an entry it cannot read; what goes wrong is
 * counted and kept, to be taken off one by one with {@link #getException()}, also
 * while the dump runs on another thread.
 */
public class LDIFDump {

	private final DirectorySession session;
	private final DirectoryScanDN scan;
	private final String path;
	private final boolean interactive;
	private final boolean defaultEntry;
	private final Queue<Exception> exceptions = new ConcurrentLinkedQueue<Exception>();
	private volatile int errorCount;
	private volatile int recordCount;
	private volatile DN current;
	private volatile boolean finished;

	/**
	 * @param path the LDIF file to write, replaced if it exists
	 * @param interactive true if a user watches the dump: {@link #status()} then names the entry being dumped
	 * @param defaultEntry true to write, for an entry that cannot be read, an entry of its name holding
	 *        just the values of its RDN, so that the file keeps the shape of the tree
	 */
	public LDIFDump(DirectorySession session, DirectoryScanDN scan, String path, boolean interactive,
			boolean defaultEntry) {
		this.session = session;
		this.scan = scan;
		this.path = path;
		this.interactive = interactive;
		this.defaultEntry = defaultEntry;
	}

	/** Runs the dump: it is finished when this returns. */
	public void run() {
		Selection all = new Selection(Selection.SelectionType.ALL_USER_ATTRIBUTES);
		try (LDIFWriter writer = new LDIFWriter(path)) {
			for (DN dn = scan.next(); dn != null; dn = scan.next()) {
				current = dn;
				try {
					writer.writeEntry(toLDIF(session.readEntry(dn, all, null)));
					recordCount++;
				} catch (DSAPIException e) {
					report(new OperationFailedException("Cannot read " + dn, e));
					if (defaultEntry) {
						writer.writeEntry(placeholder(dn));
						recordCount++;
					}
				}
			}
		} catch (IOException | LDAPException e) {
			report(new OperationFailedException("The LDIF dump to " + path + " stopped", e));
		}
		if (scan.failure != null)
			report(scan.failure);
		finished = true;
	}

	private void report(Exception e) {
		exceptions.add(e);
		errorCount++;
	}

	private static com.unboundid.ldap.sdk.Entry toLDIF(Entry entry) {
		com.unboundid.ldap.sdk.Entry e = new com.unboundid.ldap.sdk.Entry(entry.getDN().toString());
		for (Attribute a: entry) {
			List<byte[]> values = new ArrayList<byte[]>();
			for (AttributeValue v: a)
				values.add(v.getBer());
			e.addAttribute(a.getAttributeType().getName(), values.toArray(new byte[0][]));
		}
		return e;
	}

	/** @return an entry of that name holding just the values of its RDN */
	private static com.unboundid.ldap.sdk.Entry placeholder(DN dn) throws LDAPException {
		com.unboundid.ldap.sdk.Entry e = new com.unboundid.ldap.sdk.Entry(dn.toString());
		RDN rdn = e.getParsedDN().getRDN();
		for (int i = 0; i < rdn.getAttributeNames().length; i++)
			e.addAttribute(rdn.getAttributeNames()[i], rdn.getByteArrayAttributeValues()[i]);
		return e;
	}

	/** @return the oldest problem reported and not yet taken, taking it off the list; null if none is left */
	public Exception getException() {
		return exceptions.poll();
	}

	/** @return how many problems the dump has reported */
	public int getErrorCount() {
		return errorCount;
	}

	/** @return how many entries have been written to the file */
	public int getRecordCount() {
		return recordCount;
	}

	public boolean isFinished() {
		return finished;
	}

	/** @return what the dump has done so far, for display */
	public String status() {
		String done = recordCount + " records written";
		return interactive && current != null ? "Dumping " + current + ": " + done : done;
	}
}
