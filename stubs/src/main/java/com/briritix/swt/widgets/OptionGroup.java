/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/** A named group of options, shown as one tab of a {@link ParameterBrowser}. */
public class OptionGroup {

	/** One option of a group: its value, and the control that edits it once the group is shown. */
	abstract static class Option {

		final String label, tooltip;

		Option(OptionGroup group, String label, String tooltip) {
			this.label = label;
			this.tooltip = tooltip;
			group.options.add(this);
		}

		/** Makes the option's control in a two-column grid: a label, then the field. */
		abstract void createControl(Composite parent);
	}

	final String name;
	final List<Option> options = new ArrayList<Option>();

	public OptionGroup(String name) {
		this.name = name;
	}
}
