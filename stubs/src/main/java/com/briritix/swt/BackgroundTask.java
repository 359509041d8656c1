/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import com.briritix.util.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * Work done on a thread of its own, its result handed to the UI thread:
 * {@link #background()} runs first, then on the UI thread either
 * {@link #foreground()} or, if the background threw, {@link #exception(Exception)}.
 * The stand-in shows no progress for a task; its status text is logged.
 */
public abstract class BackgroundTask {

	private static final Logger logger = Logger.getLogger();

	private final String description;
	private Thread thread;
	private volatile boolean finished;

	public BackgroundTask(String description) {
		this.description = description;
	}

	/** @param visible whether the maker's application shows the task as it runs; the stand-in shows none */
	public BackgroundTask(String description, boolean visible) {
		this(description);
	}

	public abstract void background() throws Exception;

	public void foreground() throws Exception {
	}

	/** @return true if the exception was handled; otherwise it is reported as unexpected */
	public boolean exception(Exception e) {
		return false;
	}

	/** Stops the task: its thread is interrupted and neither foreground nor exception runs. */
	public void abort(boolean wasCanceled) {
		finished = true;
		if (thread != null)
			thread.interrupt();
	}

	public boolean isFinished() {
		return finished;
	}

	/** @param text what the task is doing now */
	public void status(String text) {
		logger.debug(description + ": " + text);
	}

	/**
	 * Runs the task on a thread of its own while the UI thread goes on handling events,
	 * and returns once its foreground or exception part has run.
	 */
	public static void syncStart(BackgroundTask task) {
		Display display = Display.getCurrent();
		start(task);
		while (!task.finished) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/** Starts the task on a thread of its own. @return the task */
	public static BackgroundTask start(final BackgroundTask task) {
		task.thread = new Thread(new Runnable() {
			public void run() {
				Exception failure = null;
				try {
					task.background();
				} catch (Exception e) {
					failure = e;
				}
				final Exception error = failure;
				SWTTask.foregroundExec(new Runnable() {
					public void run() {
						if (task.finished)
							return;
						task.finished = true;
						try {
							if (error == null)
								task.foreground();
							else if (!task.exception(error))
								throw logger.unexpected(error);
						} catch (RuntimeException e) {
							throw e;
						} catch (Exception e) {
							throw logger.unexpected(e);
						}
					}
				});
			}
		}, task.description);
		task.thread.setDaemon(true);
		task.thread.start();
		return task;
	}
}
