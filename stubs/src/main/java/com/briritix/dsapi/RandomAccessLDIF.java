/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An LDIF file read so that its entries can be looked up by name and its names
 * walked as a DIT, through the UnboundID LDIF reader. A name the file holds no
 * entry of, but that has entries below it, is "glue". Each look-up of a name
 * ({@link #exists(DN)}, {@link #get(DN)}, {@link #search(DN, boolean, boolean)})
 * remembers whether the name was glue and whether it has names below it.
 */
public class RandomAccessLDIF {

	private final Map<DN, com.unboundid.ldap.sdk.Entry> entries = new HashMap<DN, com.unboundid.ldap.sdk.Entry>();
	/** The names immediately below each name that has any, in the order of the file. */
	private final Map<DN, Set<DN>> children = new HashMap<DN, Set<DN>>();
	private boolean glue;
	private boolean parent;
	private Iterator<DN> found;

	/**
	 * Reads the LDIF file at the path.
	 * @throws OperationFailedException if the file cannot be read or is not LDIF
	 */
	public RandomAccessLDIF(String path) throws OperationFailedException {
		try (LDIFReader reader = new LDIFReader(path)) {
			com.unboundid.ldap.sdk.Entry e;
			while ((e = reader.readEntry()) != null) {
				DN dn = new DN(e.getParsedDN());
				entries.put(dn, e);
				// link the name, then its ancestors, until one is linked already
				while (!dn.isRootDN() && children.computeIfAbsent(dn.getParentDN(), k -> new LinkedHashSet<DN>()).add(dn))
					dn = dn.getParentDN();
			}
		} catch (IOException | LDIFException | LDAPException e) {
			throw new OperationFailedException("Cannot read the LDIF file " + path + ": " + e.getMessage(), e);
		}
	}

	/** @return true if the file holds an entry of that name */
	public boolean exists(DN dn) {
		parent = children.containsKey(dn);
		glue = parent && !entries.containsKey(dn);
		return entries.containsKey(dn);
	}

	/** @return true if the name last looked up is glue: not in the file, but with entries below it */
	public boolean wasGlue() {
		return glue;
	}

	/** @return true if the name last looked up has names below it */
	public boolean wasParent() {
		return parent;
	}

	/**
	 * @return the entry of that name with its attributes, or null if the file holds none
	 * @throws BadAttributeTypeException if the entry has an attribute type that is not valid
	 */
	public GenericEntry get(DN dn) throws DSAPIException {
		if (!exists(dn))
			return null;
		Entry entry = new Entry(dn);
		for (com.unboundid.ldap.sdk.Attribute a: entries.get(dn).getAttributes()) {
			Attribute attribute = new Attribute(new AttributeType(a.getBaseName()));
			for (byte[] v: a.getValueByteArrays())
				attribute.addValue(new AttributeValue(v, attribute.getAttributeType()));
			entry.addAttribute(attribute);
		}
		return entry;
	}

	/**
	 * Finds the names below a name (entries and glue), which {@link #nextDN()} then gives one at a time.
	 * @param oneLevel true for the names immediately below the base, false for all the names below it, parents first
	 * @param includeBase true to give the base's own name first
	 * @throws NoSuchEntryException if the file holds neither an entry of that name nor entries below it
	 */
	public void search(DN base, boolean oneLevel, boolean includeBase) throws DSAPIException {
		if (!exists(base) && !glue)
			throw new NoSuchEntryException(base + " is not in the LDIF file");
		List<DN> names = new ArrayList<DN>();
		if (includeBase)
			names.add(base);
		addBelow(base, oneLevel, names);
		found = names.iterator();
	}

	private void addBelow(DN dn, boolean oneLevel, List<DN> names) {
		for (DN child: children.getOrDefault(dn, Collections.<DN>emptySet())) {
			names.add(child);
			if (!oneLevel)
				addBelow(child, false, names);
		}
	}

	/**
	 * @return the next name the last search found, or null when all have been given
	 * @throws OperationFailedException if no search was made
	 */
	public DN nextDN() throws OperationFailedException {
		if (found == null)
			throw new OperationFailedException("No search of the LDIF file was made", null);
		return found.hasNext() ? found.next() : null;
	}
}
