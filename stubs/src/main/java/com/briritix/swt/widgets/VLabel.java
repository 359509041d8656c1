/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** A label whose text wraps to the width its layout gives it, and which takes null as no text. */
public class VLabel extends Label {

	public VLabel(Composite parent, int style) {
		super(parent, style);
	}

	/** Shows the text, or no text for null. */
	@Override
	public void setText(String text) {
		super.setText(text == null ? "" : text);
	}

	/** @return the text with each &amp; doubled, so that a label shows it rather than taking it as a mnemonic */
	public static String escapeAmpersands(String text) {
		return text == null ? null : text.replace("&", "&&");
	}

	@Override
	protected void checkSubclass() {
		// Subclassing Label is allowed here
	}
}
