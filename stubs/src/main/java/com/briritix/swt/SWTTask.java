/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import org.eclipse.swt.widgets.Display;

/** Runs work on the UI thread of the application's display. */
public class SWTTask {

	/** Runs the task on the UI thread, later, from any thread. */
	public static void foregroundExec(Runnable task) {
		Display.getDefault().asyncExec(task);
	}
}
