package com.briritix.dsapigui;

import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.standin.StandInDirectory;
import com.briritix.swt.widgets.BooleanOption;
import com.briritix.swt.widgets.OptionGroup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/** The stand-in directory, the display, and a user's hand on the widgets, shared by the tests. */
public class TestSupport {

	private static InMemoryDirectoryServer server;
	private static Shell shell;
	private static Throwable failure;

	static {
		// As a calling program does at its start: the bind profiles of the user's Briritix directory (the pom
		// points it into target/), here from a new file
		try {
			Files.deleteIfExists(Paths.get(BriritixBindProfiles.getBriritixBindProfileFilename()));
			BriritixBindProfiles.loadBriritixBindProfiles(null, null);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** @return the address of the in-process stand-in directory, started on first use */
	public static synchronized String address() throws Exception {
		// synchronized so that concurrent callers start one server, not two.
		if (server == null)
			server = StandInDirectory.start(0);
		return "URI+0000+URL+ldap://127.0.0.1:" + server.getListenPort();
	}

	/** @return the stand-in directory itself, for a test to change as another program would */
	public static InMemoryDirectoryServer server() throws Exception {
		address();
		return server;
	}

	/** @return the address of a port on 127.0.0.1 where nothing listens */
	public static String deadAddress() throws Exception {
		// The socket is closed before the address is returned, so nothing listens on that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return "URI+0000+URL+ldap://127.0.0.1:" + s.getLocalPort();
		}
	}

	public static BriritixDirectorySession bind() throws Exception {
		BriritixDirectorySession ds = new BriritixDirectorySession(address());
		ds.bind(null);
		return ds;
	}

	public static Shell shell() {
		// One shell on the default display, shared by all tests.
		if (shell == null)
			shell = new Shell(Display.getDefault());
		return shell;
	}

	/** @return the controls of the given class below a composite, in creation order */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first, with each parent before its own children. Tests index the result, so a
		// change of order changes what they hit.
		for (Control c: parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(find((Composite) c, type));
		}
		return found;
	}

	public static Button button(Composite parent, String text) {
		for (Button b: find(parent, Button.class)) {
			if (text.equals(b.getText()))
				return b;
		}
		throw new AssertionError("No button " + text);
	}

	public static void click(Button b) {
		send(b, SWT.Selection, null);
	}

	/** Ticks or unticks a check box or radio button, as a user would. */
	public static void check(Button b, boolean on) {
		// setSelection sends no event, so the Selection a click would bring is sent by hand.
		b.setSelection(on);
		send(b, SWT.Selection, null);
	}

	/** Types text into a field and leaves it, as a user would. */
	public static void type(Text t, String text) {
		t.setFocus();
		t.setText(text);
		// Setting the text is not enough for checks made when the field is left, hence the
		// FocusOut.
		send(t, SWT.FocusOut, null);
	}

	public static void choose(Combo c, String item) {
		c.select(c.indexOf(item));
		send(c, SWT.Selection, null);
	}

	/** Runs the events of the display until the condition holds, failing after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting");
			// Nothing is queued. Sleep alone could block while another thread changes the
			// condition, so the 20 ms timer wakes it to check again.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { /* wakes the loop to check again */ });
				display.sleep();
			}
		}
	}

	/** Lets the user act on the modal dialog with this title when it opens; a failure there fails the action that opened it. */
	public static void onShell(String title, Consumer<Shell> user) {
		Display display = Display.getDefault();
		// Polls every 50 ms until a visible shell with exactly this title exists, then acts once.
		// A modal dialog's own event loop runs the timer.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s: display.getShells()) {
					if (title.equals(s.getText()) && s.isVisible()) {
						try {
							user.accept(s);
						} catch (Throwable t) {
							failure = t;
							// Closing the dialog ends its modal loop, so the action that opened it
							// returns; send then throws the failure.
							s.close();
						}
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
	}

	/** @return the item with this text below the given ones, expanded as a user would */
	public static TreeItem expand(TreeItem[] items, String text) {
		for (TreeItem item: items) {
			if (text.equals(item.getText())) {
				// The Expand event lets the tree fill the item's children; setExpanded alone sends
				// none.
				send(item.getParent(), SWT.Expand, item);
				item.setExpanded(true);
				return item;
			}
		}
		throw new AssertionError("No tree item " + text);
	}

	public static void select(Tree tree, TreeItem... items) {
		tree.setSelection(items);
		// The event names the first item, so at least one must be given.
		send(tree, SWT.Selection, items[0]);
	}

	private static void send(Widget w, int type, Widget item) {
		Display display = w.getDisplay();
		Event e = new Event();
		e.item = item;
		w.notifyListeners(type, e);
		while (display.readAndDispatch()) {
			// run what the event queued
		}
		if (failure != null) {
			Throwable t = failure;
			failure = null;
			throw new AssertionError("In a dialog: " + t, t);
		}
	}

	/** The calling program's settings: one group of options of its own. */
	public static class AppSettings implements IAppSettings {
		public final OptionGroup group = new OptionGroup("Application");
		public final BooleanOption verbose = new BooleanOption(group, false, "Verbose", null);
		public HashMap<String, String> settings;

		public void setSettings(HashMap<String, String> settingsMap) {
			settings = settingsMap;
		}

		public Vector<OptionGroup> getOptionGroups() {
			return new Vector<OptionGroup>(List.of(group));
		}

		public HashMap<String, String> getUpdatedSettings(HashMap<String, String> old) {
			// A copy, so the caller's map stays as it was; null counts as empty.
			HashMap<String, String> updated = new HashMap<String, String>(old == null ? new HashMap<String, String>() : old);
			updated.put("verbose", String.valueOf(verbose.booleanValue()));
			return updated;
		}

		public IAppSettings getNewInstance() {
			return new AppSettings();
		}
	}
}
