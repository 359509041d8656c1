/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/** Runs work on the UI thread of the application's display, and tells whether the user is dragging. */
public class SWTTask {

	private static boolean dragging;
	private static boolean watching;

	/** Runs the task on the UI thread, later, from any thread. */
	public static void foregroundExec(Runnable task) {
		Display.getDefault().asyncExec(task);
	}

	/** Runs the task on the UI thread once the events already waiting are handled. */
	public static void idleExec(Runnable task) {
		Display.getDefault().asyncExec(task);
	}

	/** @return true while the user drags with the mouse; call on the UI thread */
	public static boolean isDrag() {
		if (!watching) {
			watching = true;
			Display.getCurrent().addFilter(SWT.DragDetect, e -> dragging = true);
			Display.getCurrent().addFilter(SWT.MouseUp, e -> dragging = false);
		}
		return dragging;
	}
}
