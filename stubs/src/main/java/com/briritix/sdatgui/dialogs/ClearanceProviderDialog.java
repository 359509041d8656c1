/* Stand-in for the maker's library com.briritix.sdatgui.dialogs (see README). */
package com.briritix.sdatgui.dialogs;

import com.briritix.rbac.swig.JRBaseLabelCatalog;
import com.briritix.rbac.swig.JRClearance;
import com.briritix.rbac.swig.JRClearanceCatalog;
import com.briritix.rbac.swig.JRMultiPolicy;
import com.briritix.rbac.swig.JRPolicy;

import org.eclipse.swt.widgets.Shell;

/** Lets the user choose a clearance of the policies given. */
public class ClearanceProviderDialog {

	public ClearanceProviderDialog(Shell shell, JRClearance current, JRMultiPolicy multi, JRPolicy policy,
			JRClearanceCatalog clearances, JRBaseLabelCatalog labels) {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public int open() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public JRClearance getSelectedClearance() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}
}
