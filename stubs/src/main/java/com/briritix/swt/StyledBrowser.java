/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only text view built up piece by piece: plain and bold text, links
 * that run an action when clicked, and indented lines. What is added is shown
 * at the next {@link #display()}, which keeps the view scrolled where it was.
 */
public class StyledBrowser extends StyledText {

	/** The width of one level of indent, in pixels. */
	private static final int INDENT = 20;

	private final StringBuilder content = new StringBuilder();
	private final List<StyleRange> styles = new ArrayList<StyleRange>();
	private final Map<StyleRange, Runnable> links = new LinkedHashMap<StyleRange, Runnable>();
	/** The indent and the indent of wrapped parts, in pixels, of the lines that have them. */
	private final Map<Integer, int[]> indents = new LinkedHashMap<Integer, int[]>();
	private int line;

	/** @param style the StyledText style; the view is always read-only, wraps and scrolls vertically */
	public StyledBrowser(Composite parent, int style) {
		super(parent, style | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		addListener(SWT.MouseUp, e -> {
			int offset = e.button == 1 ? getOffsetAtPoint(new Point(e.x, e.y)) : -1;
			for (Map.Entry<StyleRange, Runnable> link: links.entrySet()) {
				StyleRange r = link.getKey();
				if (offset >= r.start && offset < r.start + r.length) {
					link.getValue().run();
					return;
				}
			}
		});
	}

	public void addText(String text) {
		add(text, SWT.NORMAL, false);
	}

	public void addBold(String text) {
		add(text, SWT.BOLD, false);
	}

	/** Adds text shown as a link, which runs the action when clicked. */
	public void addLink(String text, Runnable action) {
		links.put(add(text, SWT.NORMAL, true), action);
	}

	/** Ends the line. */
	public void addNL() {
		add("\n", SWT.NORMAL, false);
	}

	/** Indents the current line by the number of levels given. */
	public void addIndent(int level) {
		indents.put(line, new int[] { level * INDENT, level * INDENT });
	}

	/** Indents the current line by the number of levels given, and the parts of it that wrap by one level more. */
	public void addHangIndent(int level) {
		indents.put(line, new int[] { level * INDENT, (level + 1) * INDENT });
	}

	/** Removes all that was added; the view is emptied at the next {@link #display()}. */
	public void deleteAll() {
		content.setLength(0);
		styles.clear();
		links.clear();
		indents.clear();
		line = 0;
	}

	/** Shows what was added, keeping the view scrolled as it was. */
	public void display() {
		int top = getTopPixel();
		setText(content.toString());
		setStyleRanges(styles.toArray(new StyleRange[0]));
		for (Map.Entry<Integer, int[]> i: indents.entrySet()) {
			if (i.getKey() < getLineCount()) {
				setLineIndent(i.getKey(), 1, i.getValue()[0]);
				setLineWrapIndent(i.getKey(), 1, i.getValue()[1]);
			}
		}
		setTopPixel(top);
	}

	private StyleRange add(String text, int fontStyle, boolean link) {
		StyleRange r = new StyleRange();
		r.start = content.length();
		r.length = text.length();
		r.fontStyle = fontStyle;
		if (link) {
			r.underline = true;
			r.foreground = getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND);
		}
		content.append(text);
		styles.add(r);
		line += text.length() - text.replace("\n", "").length();
		return r;
	}
}
