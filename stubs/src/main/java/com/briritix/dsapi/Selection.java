/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** The attributes a read or search asks for: none or all user attributes, plus the types selected. */
public class Selection implements Iterable<AttributeType> {

	public enum SelectionType {
		NO_ATTRIBUTES, ALL_USER_ATTRIBUTES
	}

	private final SelectionType selectionType;
	private final Set<AttributeType> types = new LinkedHashSet<AttributeType>();

	/** A selection of just the types that will be selected. */
	public Selection() {
		this(SelectionType.NO_ATTRIBUTES);
	}

	public Selection(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	public void selectAttributeType(AttributeType type) {
		types.add(type);
	}

	/** @return true if no attribute type is selected by name */
	public boolean isEmpty() {
		return types.isEmpty();
	}

	public boolean isSelectingAllUser() {
		return selectionType == SelectionType.ALL_USER_ATTRIBUTES;
	}

	/** @return false: no selection type asks for all operational attributes */
	public boolean isSelectingAllOper() {
		return false;
	}

	public Iterator<AttributeType> iterator() {
		return types.iterator();
	}

	/** @return the attribute list of an LDAP request */
	String[] toLDAPAttributes() {
		Set<String> names = new LinkedHashSet<String>();
		if (selectionType == SelectionType.ALL_USER_ATTRIBUTES)
			names.add("*");
		for (AttributeType t: types)
			names.add(t.getName());
		if (names.isEmpty())
			names.add("1.1");
		return names.toArray(new String[0]);
	}
}
