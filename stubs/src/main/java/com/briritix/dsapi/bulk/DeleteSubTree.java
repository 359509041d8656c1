/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.bulk;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.DirectorySession;
import com.briritix.dsapi.OperationFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Deletes an entry and all the entries below it, the deepest first. The deletion
 * goes on past an entry it cannot delete (the entries above it then stay too);
 * what goes wrong is kept, to be taken off one by one with {@link #getException()}.
 */
public class DeleteSubTree {

	private final DirectorySession session;
	private final DN base;
	private final Queue<Exception> exceptions = new ConcurrentLinkedQueue<Exception>();

	/** @param base the top entry of the subtree to delete */
	public DeleteSubTree(DirectorySession session, DN base) {
		this.session = session;
		this.base = base;
	}

	/** Deletes the subtree. @return the number of entries deleted */
	public int run() {
		DirectoryScanDN scan = new DirectoryScanDN(session, base, 2);
		List<DN> names = new ArrayList<DN>();
		for (DN dn = scan.next(); dn != null; dn = scan.next())
			names.add(dn);
		if (scan.failure != null)
			exceptions.add(scan.failure);
		int deleted = 0;
		for (int i = names.size() - 1; i >= 0; i--) {
			try {
				session.deleteEntry(names.get(i), null);
				deleted++;
			} catch (DSAPIException e) {
				exceptions.add(new OperationFailedException("Cannot delete " + names.get(i), e));
			}
		}
		return deleted;
	}

	/** @return the oldest problem reported and not yet taken, taking it off the list; null if none is left */
	public Exception getException() {
		return exceptions.poll();
	}
}
