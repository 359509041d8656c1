/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import org.eclipse.swt.widgets.Display;

/**
 * A check run on the UI thread a short time after the last {@link #start()},
 * so that it runs once when the user stops typing.
 */
public abstract class DelayCheck implements Runnable {

	/** The time the check waits for further input, in milliseconds. */
	private int delay = 500;
	private boolean pending;
	private final Runnable timer = new Runnable() {
		public void run() {
			if (pending) {
				pending = false;
				DelayCheck.this.run();
			}
		}
	};

	/** Runs the check after the delay, putting off a check already waiting. */
	public void start() {
		pending = true;
		Display.getCurrent().timerExec(-1, timer);
		Display.getCurrent().timerExec(delay, timer);
	}

	/** @param ms the time the check waits for further input */
	public void setDelay(long ms) {
		delay = (int) ms;
	}

	/** Runs a waiting check now. */
	public void force() {
		if (pending) {
			cancel();
			run();
		}
	}

	/** Drops a waiting check. */
	public void cancel() {
		pending = false;
		Display.getCurrent().timerExec(-1, timer);
	}
}
