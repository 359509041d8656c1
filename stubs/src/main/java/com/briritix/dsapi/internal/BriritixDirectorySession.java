/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.internal;

import com.briritix.dsapi.BadAddressException;
import com.briritix.dsapi.DirectorySession;

/** A session with a Briritix directory: a {@link DirectorySession} on the address given. */
public class BriritixDirectorySession extends DirectorySession {

	public BriritixDirectorySession(String address) throws BadAddressException {
		super(address);
	}
}
