/* Stand-in for the maker's library com.briritix.dsapi.util (see README). */
package com.briritix.dsapi.util;

import com.briritix.dsapi.DN;

/** An entry to show in a list: its DN, or a text standing in its place, and the data its viewer keeps. */
public class EntryInfo {

	public DN dn;
	/** A message shown instead of the entry, or null. */
	public String text;
	public Object data;
}
