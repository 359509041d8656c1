/* Stand-in for the maker's library com.briritix.util.data (see README). */
package com.briritix.util.data;

/** A value in the application's data, with the name of its type, which says how it is edited. */
public class DataNode {

	private final String type;
	private String value;

	public DataNode(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	/** @throws DataException if the node holds no value */
	public String getValue() throws DataException {
		if (value == null)
			throw new DataException("The " + type + " node holds no value");
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
