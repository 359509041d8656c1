/* Stand-in for the maker's library com.briritix.sdatgui.dialogs (see README). */
package com.briritix.sdatgui.dialogs;

import com.briritix.rbac.swig.JRClearance;
import com.briritix.rbac.swig.JRMultiPolicy;
import com.briritix.rbac.swig.JRPolicy;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Shows a clearance, read-only: its policy and the classifications it clears, named as its policy names them. */
public class ClearanceViewerDialog extends Dialog {

	private final String title;
	private final JRPolicy policy;
	private final JRClearance clearance;

	public ClearanceViewerDialog(Shell shell, String title, JRMultiPolicy multi, JRPolicy policy, JRClearance clearance) {
		super(shell);
		this.title = title;
		this.clearance = clearance;
		JRPolicy own = multi == null ? null : multi.getPolicy(clearance.getPolicyID());
		this.policy = own != null ? own : policy != null && policy.getPolicyID().equals(clearance.getPolicyID()) ? policy : null;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		List<String> names = new ArrayList<String>();
		for (int c: clearance.getClassList())
			names.add(policy != null && policy.getClassifications().containsKey(c) ? policy.getClassifications().get(c) : String.valueOf(c));
		Text text = new Text(area, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER);
		text.setText("Policy: " + (policy == null ? "" : policy.getName() + " ") + "(" + clearance.getPolicyID() + ")"
				+ "\nClassifications: " + String.join(", ", names));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
