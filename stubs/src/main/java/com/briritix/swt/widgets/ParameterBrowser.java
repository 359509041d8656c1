/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/** Option groups as the tabs of a folder, each showing its options' controls. */
public class ParameterBrowser extends Composite {

	private final TabFolder tabs;

	public ParameterBrowser(Composite parent, List<OptionGroup> groups) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		tabs = new TabFolder(this, SWT.NONE);
		for (OptionGroup g: groups)
			addTab(g);
	}

	public void addTab(OptionGroup group) {
		addTab(group, tabs.getItemCount());
	}

	public void addTab(OptionGroup group, int index) {
		if (find(group) != null)
			return;
		TabItem item = new TabItem(tabs, SWT.NONE, index);
		item.setText(group.name);
		item.setData(group);
		Composite c = new Composite(tabs, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		for (OptionGroup.Option o: group.options)
			o.createControl(c);
		item.setControl(c);
	}

	public void removeTab(OptionGroup group) {
		TabItem item = find(group);
		if (item != null) {
			item.getControl().dispose();
			item.dispose();
		}
	}

	public void selectOptionGroup(OptionGroup group) {
		TabItem item = find(group);
		if (item != null)
			tabs.setSelection(item);
	}

	private TabItem find(OptionGroup group) {
		for (TabItem item: tabs.getItems()) {
			if (item.getData() == group)
				return item;
		}
		return null;
	}
}
