/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

/** The kinds of GDAM database; the stand-in DSA has one. */
public enum GDAMType {
	DEFAULT;

	public static final GDAMType defaultGDAMType = DEFAULT;
}
