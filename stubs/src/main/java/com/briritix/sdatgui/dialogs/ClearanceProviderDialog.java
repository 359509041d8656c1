/* Stand-in for the maker's library com.briritix.sdatgui.dialogs (see README). */
package com.briritix.sdatgui.dialogs;

import com.briritix.rbac.swig.JRBaseLabelCatalog;
import com.briritix.rbac.swig.JRClearance;
import com.briritix.rbac.swig.JRClearanceCatalog;
import com.briritix.rbac.swig.JRMultiPolicy;
import com.briritix.rbac.swig.JRPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user choose a clearance of the policy given: its classifications
 * ticked one by one, or filled in from a named clearance of the catalog, or
 * added to so as to cover a label of the label catalog.
 */
public class ClearanceProviderDialog extends Dialog {

	private final JRClearance current;
	private final JRPolicy policy;
	private final JRClearanceCatalog clearances;
	private final JRBaseLabelCatalog labels;
	private final List<Button> classes = new ArrayList<Button>();
	private JRClearance selected;

	/** @param current the clearance chosen before, or null; multi is not needed once the policy is given */
	public ClearanceProviderDialog(Shell shell, JRClearance current, JRMultiPolicy multi, JRPolicy policy,
			JRClearanceCatalog clearances, JRBaseLabelCatalog labels) {
		super(shell);
		this.current = current;
		this.policy = policy != null || multi == null ? policy : multi.getPrimaryPolicy();
		this.clearances = clearances;
		this.labels = labels;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Choose Clearance");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		if (policy == null) {
			new Label(area, SWT.NONE).setText("There is no security policy to choose a clearance of");
			return area;
		}
		new Label(area, SWT.NONE).setText("Policy:");
		new Label(area, SWT.NONE).setText(policy.getName() + " (" + policy.getPolicyID() + ")");
		if (clearances != null)
			choice(area, "Clearance:", clearances.getClearances(), true);
		if (labels != null)
			choice(area, "Cover label:", labels.getLabels(), false);
		new Label(area, SWT.NONE).setText("Classifications:");
		Composite boxes = new Composite(area, SWT.NONE);
		boxes.setLayout(new GridLayout());
		for (Map.Entry<Integer, String> c: policy.getClassifications().entrySet()) {
			Button b = new Button(boxes, SWT.CHECK);
			b.setText(c.getValue());
			b.setData(c.getKey());
			b.setSelection(current != null && current.getPolicyID().equals(policy.getPolicyID())
					&& current.getClassList().contains(c.getKey()));
			classes.add(b);
		}
		return area;
	}

	/** A choice of clearances of the policy that ticks their classifications, alone or added to those ticked. */
	private void choice(Composite area, String text, Map<String, JRClearance> named, boolean alone) {
		List<JRClearance> ofPolicy = new ArrayList<JRClearance>();
		new Label(area, SWT.NONE).setText(text);
		Combo combo = new Combo(area, SWT.READ_ONLY);
		for (Map.Entry<String, JRClearance> e: named.entrySet()) {
			if (e.getValue().getPolicyID().equals(policy.getPolicyID())) {
				combo.add(e.getKey());
				ofPolicy.add(e.getValue());
			}
		}
		combo.addListener(SWT.Selection, e -> {
			JRClearance c = ofPolicy.get(combo.getSelectionIndex());
			for (Button b: classes)
				b.setSelection(c.getClassList().contains(b.getData()) || !alone && b.getSelection());
		});
	}

	@Override
	protected void okPressed() {
		List<Integer> ticked = new ArrayList<Integer>();
		for (Button b: classes) {
			if (b.getSelection())
				ticked.add((Integer) b.getData());
		}
		selected = ticked.isEmpty() ? null : new JRClearance(policy.getPolicyID(), ticked);
		super.okPressed();
	}

	/** @return the clearance chosen, or null if none was (no classification ticked, or no policy) */
	public JRClearance getSelectedClearance() {
		return selected;
	}
}
