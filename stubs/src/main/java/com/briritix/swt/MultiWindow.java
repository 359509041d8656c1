/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import org.eclipse.swt.widgets.Shell;

/** A main window of the maker's multi-window application framework: its shell, and the application it belongs to. */
public class MultiWindow {

	/** An application of the framework, known by its name. */
	public static class MultiApplication {

		private final String appName;

		public MultiApplication(String appName) {
			this.appName = appName;
		}

		public String getAppName() {
			return appName;
		}
	}

	public final Shell shell;
	private final MultiApplication application;

	public MultiWindow(Shell shell, MultiApplication application) {
		this.shell = shell;
		this.application = application;
	}

	public MultiApplication getMultiApplication() {
		return application;
	}
}
