/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

import java.util.List;
import java.util.Map;

/** The named clearances of the policies, read from definitions <code>&lt;name&gt;: &lt;policy-id&gt; &lt;number&gt; ...</code>. */
public class JRClearanceCatalog {

	private final Map<String, JRClearance> clearances;

	public JRClearanceCatalog(List<String> definitions) throws JRException {
		clearances = JRClearance.catalog(definitions);
	}

	/** @return the clearances by name, in the order defined */
	public Map<String, JRClearance> getClearances() {
		return clearances;
	}
}
