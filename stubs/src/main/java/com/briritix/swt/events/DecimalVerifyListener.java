/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.events;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/** Lets a text field hold only a decimal number within the bounds given, or nothing. */
public class DecimalVerifyListener implements VerifyListener {

	private final long min, max;

	public DecimalVerifyListener(long min, long max) {
		this.min = min;
		this.max = max;
	}

	public void verifyText(VerifyEvent e) {
		String old = ((Text) e.widget).getText();
		String result = old.substring(0, e.start) + e.text + old.substring(e.end);
		if (result.length() == 0)
			return;
		try {
			long v = Long.parseLong(result);
			e.doit = result.matches("[0-9]+") && v >= min && v <= max;
		} catch (NumberFormatException ex) {
			e.doit = false;
		}
	}
}
