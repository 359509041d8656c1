/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

import java.util.List;

/** The security labels of a directory's policy. */
public class JRLabelCatalog extends JRBaseLabelCatalog {

	public JRLabelCatalog(List<String> definitions) throws JRException {
		super(definitions);
	}
}
