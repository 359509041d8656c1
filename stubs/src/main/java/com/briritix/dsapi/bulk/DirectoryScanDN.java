/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.bulk;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.DirectorySession;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Indication;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.Selection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The names of the entries in a part of the directory, given one at a time,
 * each entry before the entries below it. The directory is searched when the
 * first name is asked for; if the search fails or meets a limit, the scan
 * keeps the failure for the bulk operation that runs it.
 */
public class DirectoryScanDN {

	private final DirectorySession session;
	private final DN base;
	private final int scope;
	private Iterator<DN> names;
	/** Why the scan is empty or incomplete, or null. */
	DSAPIException failure;

	/**
	 * @param scope 0 for the base entry alone, 1 for the entries immediately below it,
	 *        2 for the base entry and its whole subtree
	 */
	public DirectoryScanDN(DirectorySession session, DN base, int scope) {
		this.session = session;
		this.base = base;
		this.scope = scope;
	}

	/** @return the next name of the scan, or null when all have been given */
	public synchronized DN next() {
		if (names == null) {
			List<DN> found = new ArrayList<DN>();
			try {
				Indication result = session.search(base, "(objectClass=*)", scope, new Selection(), null);
				for (Entry e: result)
					found.add(e.getDN());
				if (result.hasLimitProblem())
					failure = new OperationFailedException("The scan of " + base + " is incomplete: "
							+ result.getRestrictionWarnings().get(0), null);
			} catch (DSAPIException e) {
				failure = new OperationFailedException("Cannot scan " + base, e);
			}
			found.sort(Comparator.comparingInt(DN::getRDNCount));
			names = found.iterator();
		}
		return names.hasNext() ? names.next() : null;
	}
}
