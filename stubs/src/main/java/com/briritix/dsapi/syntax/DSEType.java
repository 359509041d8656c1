/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadValueException;

import java.util.EnumSet;
import java.util.Locale;

/**
 * The kind of a DSE (X.501 DSEType), held in a dseType value as the names
 * of its flags separated by spaces, e.g. <code>entry cp</code>.
 */
public class DSEType {

	public enum Flag {
		ROOT("root"), GLUE("glue"), CP("cp"), ENTRY("entry"), ALIAS("alias"), SUBR("subr"), NSSR("nssr"),
		SUPR("supr"), XR("xr"), ADMPOINT("admPoint"), SUBENTRY("subentry"), SHADOW("shadow"), IMMSUPR("immSupr"),
		RHOB("rhob"), SA("sa"), DSSUBENTRY("dsSubentry"), FAMILYMEMBER("familyMember");

		private final String name;

		Flag(String name) {
			this.name = name;
		}
	}

	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

	public DSEType() {
	}

	public DSEType(AttributeValue value) throws BadValueException {
		next: for (String word: value.toString().trim().split("\\s+")) {
			for (Flag f: Flag.values()) {
				if (f.name.equalsIgnoreCase(word)) {
					flags.add(f);
					continue next;
				}
			}
			throw new BadValueException("Unknown DSE type \"" + word + "\" in \"" + value + "\"");
		}
	}

	public void setFlag(Flag f) {
		flags.add(f);
	}

	public boolean hasFlag(Flag f) {
		return flags.contains(f);
	}

	/** @return an LDAP filter matching the DSEs that have any of the flags */
	public static String getSearchFilter(Flag[] any) {
		StringBuilder sb = new StringBuilder("(|");
		for (Flag f: any) {
			String n = f.name.toLowerCase(Locale.ROOT);
			sb.append("(dseType=").append(n).append(")(dseType=").append(n).append(" *)(dseType=* ").append(n)
					.append(")(dseType=* ").append(n).append(" *)");
		}
		return sb.append(")").toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Flag f: flags)
			sb.append(sb.length() == 0 ? "" : " ").append(f.name);
		return sb.toString();
	}
}
