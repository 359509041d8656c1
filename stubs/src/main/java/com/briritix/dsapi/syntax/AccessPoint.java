/* Stand-in for the maker's library com.briritix.dsapi.syntax (see README). */
package com.briritix.dsapi.syntax;

import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;

/** An access point of a DSA: its name and its presentation address. */
public class AccessPoint {

	private final DN name;
	private final PresentationAddress pa;

	public AccessPoint(DN name, PresentationAddress pa) throws DSAPIException {
		if (name == null || pa == null)
			throw new BadValueException("An access point needs a DSA name and a presentation address");
		this.name = name;
		this.pa = pa;
	}

	public DN getName() {
		return name;
	}

	public PresentationAddress getPresentationAddress() {
		return pa;
	}

	/** @return the name and the hosts of the address, for display */
	public String getFriendlyString() {
		return name + " (" + pa.getHostnames() + ")";
	}

	/** @return the name and address, as <code>name#address</code> */
	@Override
	public String toString() {
		return name + "#" + pa;
	}
}
