/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An attribute of an entry: its type and values. */
public class Attribute implements Iterable<AttributeValue> {

	private final AttributeType type;
	private final List<AttributeValue> values = new ArrayList<AttributeValue>();

	public Attribute(AttributeType type) {
		this.type = type;
	}

	public void addValue(AttributeValue value) {
		values.add(value);
	}

	public AttributeType getAttributeType() {
		return type;
	}

	public boolean hasAttributeType(AttributeType t) {
		return type.equals(t);
	}

	public int getValueCount() {
		return values.size();
	}

	public AttributeValue getValue(int i) {
		return values.get(i);
	}

	public Iterator<AttributeValue> iterator() {
		return values.iterator();
	}
}
