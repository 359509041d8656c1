/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

import java.util.List;
import java.util.Map;

/**
 * The named security labels of the policies, each with the clearance it
 * needs, read from definitions <code>&lt;name&gt;: &lt;policy-id&gt; &lt;classification-number&gt;</code>.
 */
public class JRBaseLabelCatalog {

	private final Map<String, JRClearance> labels;

	public JRBaseLabelCatalog(List<String> definitions) throws JRException {
		labels = JRClearance.catalog(definitions);
	}

	/** @return the clearance each label needs, by the label's name, in the order defined */
	public Map<String, JRClearance> getLabels() {
		return labels;
	}
}
