/* Stand-in for the maker's library com.briritix.sdatgui.dialogs (see README). */
package com.briritix.sdatgui.dialogs;

import com.briritix.rbac.swig.JRClearance;
import com.briritix.rbac.swig.JRMultiPolicy;
import com.briritix.rbac.swig.JRPolicy;

import org.eclipse.swt.widgets.Shell;

/** Shows a clearance. */
public class ClearanceViewerDialog {

	public ClearanceViewerDialog(Shell shell, String title, JRMultiPolicy multi, JRPolicy policy, JRClearance clearance) {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}

	public int open() {
		throw new UnsupportedOperationException("Security labels come with the identities group (issue 9)");
	}
}
