/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.DSAPIException;

/** A change of the DSA's configuration that cannot be made. */
public class ConfigOpFailedException extends DSAPIException {

	private static final long serialVersionUID = 1L;

	public ConfigOpFailedException(String message) {
		super(message);
	}
}
