/*
 * Wizard page that offers the template's optional access control rules as checkboxes and shows an
 * error line when the chosen mix is invalid. Each template push, and the page's creation, rebuilds
 * the list. A toggle asks the template to switch that rule, then copies every rule's selected flag
 * back onto its checkbox, because a switch can change other rules. It then updates the error line
 * and tells the wizard. The page is complete only while the template reports the rules valid.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.config.DSACreationTemplate;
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

public class DSAOptRulePage extends WizardPage implements DSASetupWizard.ITemplateListener
{
	public static final String pageName = DSAOptRulePage.class.getSimpleName();
	private final IUpdateTemplate wiz;
	private DSACreationTemplate ct;
	private Composite container, errorComposite;
	/**
	 * Links a checkbox to its rule so the listeners can resync all boxes from the template.
	 */
	private static class Field
	{
		Field(Button bt, DSACreationTemplate.OptRule or)
		{
			this.bt = bt;
			this.or = or;
		}
		Button bt;
		DSACreationTemplate.OptRule or;
	}
	private List<Field> fields = new ArrayList<Field>();
	public DSAOptRulePage(IUpdateTemplate wiz)
	{
		super(pageName);
		this.wiz = wiz;
		setTitle("Access Control rule selection");
		setDescription("Choose which predefined access control rules to create");
	}
	@Override
	public void templateUpdate(DSACreationTemplate ct)
	{
		this.ct = ct;
		updateToGUI();
	}

	private void updateToGUI()
	{
		if ((ct == null) || (container == null)) return;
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
		// Also built here, for a template that arrived before the page existed.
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
		// Cleared together with the widgets, so the resync loop never touches disposed buttons.
		fields.clear();

		Composite scroller = SWTUtil.createCompositeWithScrollBars(container, 1);

		// With no template or no rules, show only a placeholder; errorComposite is not recreated.
		if ((ct == null)||ct.opt_rule_list.isEmpty())
		{
			new VLabel(scroller,SWT.NONE).setText("(no optional rules to configure)");
			return;
		}


		VLabel l1 = new VLabel(scroller, SWT.WRAP);
		l1.setText(
				"Once the DSA has been created, you can use the " +
				"Global Access Control editor in Sodium to add, " +
				"modify or delete access control rules.\n" +
				"\n" +
				"The following pre-defined access control rules may be created in the new DSA:");
		l1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		for(DSACreationTemplate.OptRule r : ct.opt_rule_list)
		{
			Button b = new Button(scroller, SWT.CHECK);
			b.setText(r.label);
			b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			b.setSelection(r.selected);
			final Field f = new Field(b, r);
			fields.add(f);
			b.addSelectionListener(new SelectionAdapter()
			{
				@Override public void widgetSelected(SelectionEvent e)
				{
					// Ignore events from a disposed checkbox, and act only on a real change of
					// state.
					if(SWTUtil.isWidgetThere(f.bt))
					if(f.bt.getSelection()!=f.or.selected)
					{
						// switching one rule may change others, so resync all buttons
						ct.switchOptRule(f.or);
						// Uses the fields list of the current rebuild, which matches the buttons
						// on screen.
						for(Field ff: fields)
						{
							if(ff.bt.getSelection()!=ff.or.selected)
								ff.bt.setSelection(ff.or.selected);
						}
						updateErrorIndicator();
						updateFromGUI();
					}
				}
			});
		}
		// Icon and message row, hidden after each rebuild until a toggle finds the rules invalid.
		errorComposite = new Composite(scroller, SWT.NONE);
		errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0; gl.marginWidth = 0;
		errorComposite.setLayout(gl);
		errorComposite.setVisible(false);
		new VLabel(errorComposite, SWT.NONE).setImage(Icon.get("common/error_triangle_16.png"));
		new VLabel(errorComposite, SWT.NONE).setText("Invalid combination of rules");
		SWTUtil.forceScrollerRelayout(container);
	}
	private void updateErrorIndicator()
	{
		// errorComposite may be disposed or not yet built, hence the check.
		if (SWTUtil.isWidgetThere(errorComposite))
		{
			errorComposite.setVisible(!ct.areOptRulesValid());
		}
	}
	@Override
	public boolean isPageComplete()
	{
		// Invalid rules block moving on, not just show the error row.
		return (ct != null) && ct.areOptRulesValid();
	}
}
