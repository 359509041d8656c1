/*
 * Wizard page that lists the template's mandatory access control groups as plain labels and its
 * optional groups as checkboxes. Each template push, and the page's creation, rebuilds the whole
 * list from the template. Ticking a box writes the group's selected flag straight into the shared
 * template and asks the wizard to update it. The page is always complete, since every mix of
 * optional groups is accepted.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.swt.SWTUtil;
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

public class DSAOptGroupPage extends WizardPage implements DSASetupWizard.ITemplateListener
{
	public static final String pageName = DSAOptGroupPage.class.getSimpleName();
	private final IUpdateTemplate wiz;
	private DSACreationTemplate ct;
	private Composite container;
	/**
	 * Pairs each checkbox with the optional group it edits, so its listener can compare and copy
	 * the selection.
	 */
	private static class Field
	{
		Field(Button bt, DSACreationTemplate.OptGroup og)
		{
			this.bt = bt;
			this.og = og;
		}
		Button bt;
		DSACreationTemplate.OptGroup og;
	}
	private List<Field> fields = new ArrayList<Field>();
	public DSAOptGroupPage(IUpdateTemplate wiz)
	{
		super(pageName);
		this.wiz = wiz;
		setTitle("Access Control group configuration");
		setDescription("Mandatory groups are displayed here and optional groups may be selected/deselected");
	}
	@Override
	public void templateUpdate(DSACreationTemplate ct)
	{
		this.ct = ct;
		updateToGUI();
	}

	private void updateToGUI()
	{
		// Without the container the page has not been created yet; createControl then builds the
		// list itself.
		if((this.ct==null)||(container==null))
			return;

		recreateFields();
	}

	private void updateFromGUI()
	{
		wiz.updateTemplate();
		setPageComplete(isPageComplete());
	}

	@Override
	public void portcheckUpdate(){}

	@Override
	public void createControl(Composite parent)
	{
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		setControl(container);
		// Called here too, since a template may have arrived before the page was created.
		recreateFields();
	}
	private void recreateFields()
	{
		// destroy existing controls in the container
		{
			Control[] sub = container.getChildren();
			for (Control s : sub)
				s.dispose();
		}
		fields.clear();

		// All rows go into a one-column scrolling composite inside the container.
		Composite scroller = SWTUtil.createCompositeWithScrollBars(container, 1);

		// With no template, or no groups of either kind, show a single placeholder line.
		if ((ct == null)||(ct.opt_group_list.isEmpty()&&ct.mand_group_list.isEmpty()))
		{
			VLabel l = new VLabel(scroller,SWT.NONE);
			l.setText("(no groups to display)");
			return;
		}
		{
			VLabel l = null;
			if(ct.mand_group_list.isEmpty())
			{
				l = new VLabel(scroller,SWT.NONE);
				l.setText("There are no mandatory groups.");
			}
			else
			{
				l = new VLabel(scroller,SWT.NONE);
				l.setText("Mandatory groups:");
				for(DSACreationTemplate.MandGroup g : ct.mand_group_list)
				{
					l = new VLabel(scroller,SWT.NONE);
					// Leading spaces indent each group name under its heading.
					l.setText("     "+g.label);
					l.setToolTipText(g.note);
					l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				}
			}
		}

		// Empty label used as a blank row between the two sections.
		new VLabel(scroller, SWT.NONE).setText("");

		{
			VLabel l = null;
			if(ct.opt_group_list.isEmpty())
			{
				l = new VLabel(scroller,SWT.NONE);
				l.setText("There are no optional groups.");
			}
			else
			{
				l = new VLabel(scroller,SWT.NONE);
				l.setText("Optional groups:");
				for(DSACreationTemplate.OptGroup g : ct.opt_group_list)
				{
					Button b = new Button(scroller, SWT.CHECK);
					b.setText(g.label);
					b.setToolTipText(g.note);
					b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					b.setSelection(g.selected);
					Field f = new Field(b, g);
					fields.add(f);
					b.addSelectionListener(new SelectionAdapter()
					{
						@Override public void widgetSelected(SelectionEvent e)
						{
							// Skip if the checkbox was disposed by a rebuild, and act only when
							// the tick differs from the template, so no template update fires for
							// a no-op.
							if (!SWTUtil.isWidgetThere(f.bt)) return;
							if (f.bt.getSelection() != f.og.selected)
							{
								f.og.selected = f.bt.getSelection();
								updateFromGUI();
							}
						}
					});
				}
			}
		}
		// Make the scroller recompute its size for the new rows.
		SWTUtil.forceScrollerRelayout(container);
	}

	@Override
	public boolean isPageComplete()
	{
		return true; //every combination of selections is valid
	}

}
