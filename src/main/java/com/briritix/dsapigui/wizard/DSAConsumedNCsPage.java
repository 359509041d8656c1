/*
 * A wizard page where the user chooses which of the supplier's naming contexts the new shadow DSA
 * will consume. Each template update tears down the page's widgets and rebuilds them from
 * ct.consumedNClist. The mandatory context from DSASetup is shown as fixed text, and every other
 * context gets a checkbox. A checkbox toggle writes straight into that NamingContext's selected
 * flag and then notifies the wizard. Notes are added when the supplier masters no context or
 * shadows none. The page always reports itself complete.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.config.DSACreationTemplate.NamingContext;
import com.briritix.dsapi.config.DSASetup;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DSAConsumedNCsPage extends WizardPage implements DSASetupWizard.ITemplateListener {
	static public final String pageName = DSAConsumedNCsPage.class.getSimpleName();

	private final IUpdateTemplate wiz;
	private DSACreationTemplate ct;
	private DN masterDN;

	private Composite container;
	/**
	 * Pairs each checkbox with its context; cleared and refilled on every rebuild together with
	 * the widgets.
	 */
	private List<Field> fields = new ArrayList<Field>();
	private static class Field {
		Button bt;
		DSACreationTemplate.NamingContext nc;
		Field(Button bt, DSACreationTemplate.NamingContext nc) {
			this.bt = bt;
			this.nc = nc;
		}
	}

	public DSAConsumedNCsPage(IUpdateTemplate wiz, DN masterDN) {
		super(pageName);
		this.wiz = wiz;
		this.masterDN = masterDN;
		setTitle("Naming contexts selection");
		setDescription("Select the naming contexts to be consumed by the shadow server");
	}

	@Override public void templateUpdate(DSACreationTemplate ct) {
		this.ct = ct;
		updateToGUI();
	}
	@Override public void portcheckUpdate() {}

	private void updateToGUI() {
		if (ct == null || container == null)
			return;

		recreateFields();
	}

	private void updateFromGUI() {
		wiz.updateTemplate();
		setPageComplete(isPageComplete());
	}

	@Override public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(container);

		recreateFields();
	}

	private void recreateFields() {
		VLabel field;

		// Disposes everything under container, including the previous scroll composite, before a
		// fresh one is created below.
		for (Control c : container.getChildren())
			c.dispose();
		fields.clear();

		Composite top = SWTUtil.createCompositeWithScrollBars(container, 1);

		field = new VLabel(top, SWT.WRAP);
		field.setText("Create a new Directory Server which has information shadowed from the supplier DSA <" + masterDN + ">.");
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		field = new VLabel(top, SWT.WRAP);
		field.setText("\nThe wizard will copy all the access control information and create shadowing agreements to copy selected data to the new Directory Server.");
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		field = new VLabel(top, SWT.WRAP);
		field.setText("\nThe manager bind profile for the new Directory Server will be based on the bind profile for the supplier DSA.");
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The introductory text is still shown when there is no template or no context.
		if (ct == null || ct.consumedNClist.isEmpty()) {
			field = new VLabel(top, SWT.NONE);
			field.setText("(no naming contexts to configure)");
			return;
		}

		// Counts contexts that the supplier does not master, that is, contexts it consumes from
		// other DSAs.
		int cntShadow = 0;
		for (NamingContext nc : ct.consumedNClist) {
			if (!nc.mastered)
				cntShadow++;
		}

		NamingContext mandatoryNC = DSASetup.getMandatoryNC(ct);
		if (mandatoryNC != null) {
			field = new VLabel(top, SWT.WRAP);
			field.setText("\nThis naming context contains authentication information for the manager and so must be shadowed:");
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			field = new VLabel(top, SWT.NONE);
			field.setText("     " + mandatoryNC.dn.toString() + " (" + (mandatoryNC.mastered ? "mastered on" : "consumed by") + " supplier DSA)");
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		// Counts the contexts left once the mandatory one is excluded. For example, 3 contexts
		// with one mandatory give 2 checkboxes, while a single mandatory context gives 1 - 1 = 0,
		// so no selection section appears.
		if (ct.consumedNClist.size() - (mandatoryNC == null ? 0 : 1) > 0) {
			field = new VLabel(top, SWT.WRAP);
			field.setText("\nSelect " + (mandatoryNC != null ? "other " : "") + "naming contexts to shadow:");
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			for (NamingContext nc : ct.consumedNClist) {
				// The mandatory context was already shown above as fixed text, so it gets no
				// checkbox.
				if (nc.equals(mandatoryNC))
					continue;

				Button bt = new Button(top, SWT.CHECK);
				bt.setText(nc.dn.toString() + " (" + (nc.mastered ? "mastered on" : "consumed by") + " supplier DSA)");
				bt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				bt.setSelection(nc.selected);
				final Field f = new Field(bt, nc);
				fields.add(f);
				bt.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e) {
						// Buttons are disposed on every rebuild, so the handler returns early when
						// SWTUtil reports the button is gone.
						if (!SWTUtil.isWidgetThere(f.bt))
							return;
						// The context is written and the wizard notified only on a real change,
						// which avoids redundant template updates.
						if (f.bt.getSelection() != f.nc.selected) {
							f.nc.selected = f.bt.getSelection();
							updateFromGUI();
						}
					}
				});
			}
		}

		// Size minus cntShadow is the number of mastered contexts. For example, 3 contexts that
		// are all consumed give 3 - 3 = 0, so the warning is shown.
		if (ct.consumedNClist.size() - cntShadow == 0) {
			Composite row = new Composite(top, SWT.NONE);
			row.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			row.setLayout(new GridLayout(2, false));

			field = new VLabel(row, SWT.WRAP);
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			// This empty label spans both columns and acts as a spacer line above the
			// icon-and-text row.
			field.setText("");

			field = new VLabel(row, SWT.NONE);
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			field.setImage(Icon.get("common/warning_triangle_16.png"));

			field = new VLabel(row, SWT.WRAP);
			field.setText("The supplier DSA does not master any naming contexts.");
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		if (cntShadow == 0) {
			field = new VLabel(top, SWT.WRAP);
			field.setText("\nThe supplier DSA does not shadow any naming contexts from other DSAs.");
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		// Lays out the scroll area again after children are added, so it sizes itself to the new
		// content.
		SWTUtil.forceScrollerRelayout(container);
	}

	@Override public boolean isPageComplete() {
		// Never blocks navigation, even when nothing is selected; the confirm page shows a warning
		// in that case instead.
		return true;
	}
}
