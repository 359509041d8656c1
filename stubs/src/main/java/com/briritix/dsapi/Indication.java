/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** The entries a read or search returned, and the limit it met, if any. */
public class Indication implements Iterable<Entry> {

	/** Limit problems, as {@link #getLimitProblem()} gives them. */
	public static final int NO_LIMIT_PROBLEM = 0, TIME_LIMIT_EXCEEDED = 1, SIZE_LIMIT_EXCEEDED = 2,
			ADMIN_LIMIT_EXCEEDED = 3;

	private final List<Entry> entries = new ArrayList<Entry>();
	private final int limitProblem;

	Indication(List<Entry> entries, int limitProblem) {
		this.entries.addAll(entries);
		this.limitProblem = limitProblem;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public Entry getEntry(int i) {
		return entries.get(i);
	}

	public void sortByDN() {
		Collections.sort(entries, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return a.getDN().compareTo(b.getDN());
			}
		});
	}

	public boolean hasLimitProblem() {
		return limitProblem != NO_LIMIT_PROBLEM;
	}

	public int getLimitProblem() {
		return limitProblem;
	}

	/** @return the limits the search met, for display: none, or one */
	public List<String> getRestrictionWarnings() {
		List<String> warnings = new ArrayList<String>();
		if (limitProblem == TIME_LIMIT_EXCEEDED)
			warnings.add("Time limit exceeded");
		else if (limitProblem == SIZE_LIMIT_EXCEEDED)
			warnings.add("Size limit exceeded");
		else if (limitProblem == ADMIN_LIMIT_EXCEEDED)
			warnings.add("Administrative limit exceeded");
		return warnings;
	}

	public Iterator<Entry> iterator() {
		return entries.iterator();
	}
}
