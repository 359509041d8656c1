/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A read-only text view built up piece by piece: plain and bold text, links
 * that run an action when clicked, and indented lines. What is added is shown
 * at the next {@link #display()}, which keeps the view scrolled where it was.
 */
public class StyledBrowser extends StyledText {

	/** Where an image sits on its line. */
	public enum SBOpt {
		ALIGN_CENTER
	}

	/** A place in the view: where an added piece starts. */
	public static class BrowseItem {
		final int start, line;

		BrowseItem(int start, int line) {
			this.start = start;
			this.line = line;
		}
	}

	/** The character an image takes the place of. */
	private static final String IMAGE_CHAR = "\uFFFC";
	/** The width of one level of indent, in pixels. */
	private static final int INDENT = 20;

	private final StringBuilder content = new StringBuilder();
	private final List<StyleRange> styles = new ArrayList<StyleRange>();
	private final Map<StyleRange, Runnable> links = new LinkedHashMap<StyleRange, Runnable>();
	/** The indent and the indent of wrapped parts, in pixels, of the lines that have them. */
	private final Map<Integer, int[]> indents = new LinkedHashMap<Integer, int[]>();
	private int line;
	private BrowseItem point;

	/** @param style the StyledText style; the view is always read-only, wraps and scrolls vertically */
	public StyledBrowser(Composite parent, int style) {
		super(parent, style | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		addPaintObjectListener(e -> {
			Image image = (Image) e.style.data;
			if (image != null && !image.isDisposed())
				e.gc.drawImage(image, e.x, e.y + e.ascent - e.style.metrics.ascent);
		});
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

	/** @return where the text starts */
	public BrowseItem addBold(String text) {
		BrowseItem item = new BrowseItem(content.length(), line);
		add(text, SWT.BOLD, false);
		return item;
	}

	public void addItalic(String text) {
		add(text, SWT.ITALIC, false);
	}

	/** Adds an image in the line, centred on the text about it. */
	public void addImage(Image image, SBOpt opt) {
		StyleRange r = add(IMAGE_CHAR, SWT.NORMAL, false);
		Rectangle bounds = image.getBounds();
		int ascent = opt == SBOpt.ALIGN_CENTER ? bounds.height / 2 + getLineHeight() / 4 : bounds.height;
		r.metrics = new GlyphMetrics(ascent, bounds.height - ascent, bounds.width);
		r.data = image;
	}

	/** Adds text shown as a link, which runs the action when clicked. */
	public void addLink(String text, Runnable action) {
		links.put(add(text, SWT.NORMAL, true), action);
	}

	/** Ends the line. */
	public void addNL() {
		add("\n", SWT.NORMAL, false);
	}

	/** Ends the line and leaves a gap below it; the stand-in leaves an empty line. */
	public void addHalfNL() {
		addNL();
	}

	/** @param point the place {@link #deleteToEOF()} deletes from */
	public void setPoint(BrowseItem point) {
		this.point = point;
	}

	/** Removes what was added from the point set to the end. */
	public void deleteToEOF() {
		content.setLength(point.start);
		styles.removeIf(r -> r.start >= point.start);
		links.keySet().removeIf(r -> r.start >= point.start);
		indents.keySet().removeIf(l -> l > point.line);
		line = point.line;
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
		point = null;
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
