/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The changes that turn an entry into another of the same DN: for each attribute type whose values differ,
 * the values it is to have (none to remove it). {@link DirectorySession#modify(ChangeEntry, CommonArgs)}
 * applies them.
 */
public class ChangeEntry {

	private final DN dn;
	private final Map<AttributeType, List<byte[]>> replacements = new LinkedHashMap<AttributeType, List<byte[]>>();

	private ChangeEntry(DN dn) {
		this.dn = dn;
	}

	/** @return the changes from the old entry to the new one */
	public static ChangeEntry diff(Entry oldEntry, Entry newEntry) {
		ChangeEntry change = new ChangeEntry(oldEntry.getDN());
		Map<AttributeType, List<byte[]>> oldValues = values(oldEntry);
		Map<AttributeType, List<byte[]>> newValues = values(newEntry);
		for (AttributeType t: newValues.keySet()) {
			if (!same(oldValues.get(t), newValues.get(t)))
				change.replacements.put(t, newValues.get(t));
		}
		for (AttributeType t: oldValues.keySet()) {
			if (!newValues.containsKey(t))
				change.replacements.put(t, new ArrayList<byte[]>());
		}
		return change;
	}

	private static Map<AttributeType, List<byte[]>> values(Entry e) {
		Map<AttributeType, List<byte[]>> m = new LinkedHashMap<AttributeType, List<byte[]>>();
		for (Attribute a: e) {
			List<byte[]> values = new ArrayList<byte[]>();
			for (AttributeValue v: a)
				values.add(v.getBer());
			if (!values.isEmpty())
				m.put(a.getAttributeType(), values);
		}
		return m;
	}

	/** @return true if the lists hold the same values, in any order */
	private static boolean same(List<byte[]> a, List<byte[]> b) {
		if (a == null || a.size() != b.size())
			return false;
		for (byte[] v: a) {
			if (b.stream().noneMatch(w -> Arrays.equals(v, w)))
				return false;
		}
		return true;
	}

	public DN getDN() {
		return dn;
	}

	/** @return the values each changed attribute type is to have; an empty list removes the attribute */
	Map<AttributeType, List<byte[]>> getReplacements() {
		return replacements;
	}
}
