/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import java.awt.GraphicsEnvironment;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Small helpers for building SWT forms. */
public class SWTUtil {

	public static final boolean isGTK = "gtk".equals(SWT.getPlatform());
	public static final boolean isMotif = "motif".equals(SWT.getPlatform());
	/** Whether trees show lines between their rows. */
	public static final boolean SWT_TREE_LINES_VISIBLE = true;
	/** The background of a field in error. */
	public static final Color colorFieldError = new Color(255, 200, 200);
	/** The background of a field in a good state. */
	public static final Color colorFieldOK = new Color(200, 255, 200);
	/** The background of a field with a warning. */
	public static final Color colorFieldWarning = new Color(255, 255, 180);
	/** Whether the program has a display to show dialogs on. */
	public static final boolean hasDisplay = !GraphicsEnvironment.isHeadless();

	/** Gives the composite a grid layout of the columns given, without margins. */
	public static void setGridLayout(Composite c, int columns) {
		GridLayout gl = new GridLayout(columns, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		c.setLayout(gl);
	}

	/** Colours a field to show an error (red), a warning (yellow), or neither. */
	public static void showErrorColors(Control c, boolean isError, boolean isWarning) {
		if (!isWidgetThere(c))
			return;
		c.setBackground(isError ? c.getDisplay().getSystemColor(SWT.COLOR_RED)
				: isWarning ? c.getDisplay().getSystemColor(SWT.COLOR_YELLOW) : null);
	}

	/** Colours a field as {@link #showErrorColors(Control, boolean, boolean)} does, and sets the tooltip that goes with its state. */
	public static void showErrorColors(Control c, boolean isError, boolean isWarning, String normalTip, String errorTip,
			String warningTip) {
		showErrorColors(c, isError, isWarning);
		if (isWidgetThere(c))
			c.setToolTipText(isError ? errorTip : isWarning ? warningTip : normalTip);
	}

	/** @return the shell of the control, or else the active shell of the display, or else a new one */
	public static Shell getShell(Control c) {
		if (isWidgetThere(c))
			return c.getShell();
		Shell active = Display.getDefault().getActiveShell();
		return active != null ? active : new Shell(Display.getDefault());
	}

	/**
	 * @return a composite of a grid of the columns given, inside a scrolled one made in the parent, so that a
	 *         form too large for the screen can be scrolled; in a grid, the scrolled composite fills its cell
	 */
	public static Composite createCompositeWithScrollBars(Composite parent, int columns) {
		ScrolledComposite scroller = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		if (parent.getLayout() instanceof GridLayout)
			scroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		Composite inner = new Composite(scroller, SWT.NONE);
		inner.setLayout(new GridLayout(columns, false));
		scroller.setContent(inner);
		scroller.addListener(SWT.Resize, e -> forceScrollerRelayout(inner));
		return inner;
	}

	/** Lays the composite out again, and fits the scrolled composite that holds it, if any, around what it scrolls. */
	public static void forceScrollerRelayout(Composite c) {
		c.layout(true, true);
		for (Composite p = c; p != null; p = p.getParent()) {
			if (p instanceof ScrolledComposite && ((ScrolledComposite) p).getContent() != null) {
				Control content = ((ScrolledComposite) p).getContent();
				((ScrolledComposite) p).setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				return;
			}
		}
	}

	/** Sets the control's tooltip, or clears it for null, if the control is there. */
	public static void setToolTip(Control c, String tip) {
		if (isWidgetThere(c))
			c.setToolTipText(tip);
	}

	/** @return the cursor the shell had */
	public static Cursor setBusyCursor(Shell shell, boolean busy) {
		Cursor old = shell.getCursor();
		shell.setCursor(busy ? shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT) : null);
		return old;
	}

	public static void setCursor(Shell shell, Cursor cursor) {
		shell.setCursor(cursor);
	}

	public static void removeAllChildren(Composite c) {
		for (Control child: c.getChildren())
			child.dispose();
	}

	/**
	 * Asks for the path of a file to open or to save, in a dialog with the title given, starting from the
	 * default name in the folder given (the user's Briritix directory if null). Here the path is typed into a
	 * JFace dialog, which checks that the file to open, or the folder to save in, is there.
	 * @param extensions the extensions of the files expected, without their dots
	 * @return the path, or null if the user cancelled
	 */
	public static String showFileDialog(String title, String defaultName, String folder, String[] extensions,
			Shell shell, boolean save) {
		java.io.File start = new java.io.File(folder != null ? folder : com.briritix.util.Briritix.getUserWorkingDir(), defaultName);
		org.eclipse.jface.dialogs.InputDialog d = new org.eclipse.jface.dialogs.InputDialog(shell, title,
				(save ? "Save to the file" : "Open the file") + " (*." + String.join(", *.", extensions) + "):",
				start.getPath(), path -> {
					java.io.File f = new java.io.File(path).getAbsoluteFile();
					if (save)
						return f.getParentFile() != null && f.getParentFile().isDirectory() ? null : "No such folder";
					return f.isFile() ? null : "No such file";
				});
		return d.open() == org.eclipse.jface.window.Window.OK ? d.getValue() : null;
	}

	/** Puts the text on the clipboard. */
	public static void setClipboardText(String text) {
		org.eclipse.swt.dnd.Clipboard clipboard = new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
		clipboard.setContents(new Object[] { text }, new org.eclipse.swt.dnd.Transfer[] { org.eclipse.swt.dnd.TextTransfer.getInstance() });
		clipboard.dispose();
	}

	/** @return true if the widget exists and is not disposed */
	public static boolean isWidgetThere(Widget w) {
		return w != null && !w.isDisposed();
	}

	public static int convertWidthInCharsToPixels(Control c, int chars) {
		return chars * fontMetrics(c).getAverageCharacterWidth() > 0
				? (int) (chars * fontMetrics(c).getAverageCharacterWidth()) : chars * 8;
	}

	public static int convertHeightInCharsToPixels(Control c, int chars) {
		return chars * fontMetrics(c).getHeight();
	}

	private static FontMetrics fontMetrics(Control c) {
		GC gc = new GC(c);
		try {
			return gc.getFontMetrics();
		} finally {
			gc.dispose();
		}
	}
}
