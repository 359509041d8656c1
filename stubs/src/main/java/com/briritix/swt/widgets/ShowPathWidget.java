/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A path the user types or browses for: a label above, the path field and a
 * Browse button. Its modify listeners hear each change of the path.
 */
public class ShowPathWidget extends Composite {

	private final Text path;

	public ShowPathWidget(Composite parent, int style) {
		this(parent, style, "", "", false);
	}

	/** @param isFile true to browse for a file, false for a directory */
	public ShowPathWidget(Composite parent, int style, String label, String initialPath, final boolean isFile) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		Label l = new Label(this, SWT.NONE);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		path = new Text(this, SWT.BORDER);
		path.setText(initialPath == null ? "" : initialPath);
		path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		path.addModifyListener(e -> notifyListeners(SWT.Modify, new Event()));
		Button browse = new Button(this, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			String chosen;
			if (isFile) {
				FileDialog d = new FileDialog(getShell(), SWT.OPEN);
				d.setFilterPath(path.getText());
				chosen = d.open();
			} else {
				DirectoryDialog d = new DirectoryDialog(getShell());
				d.setFilterPath(path.getText());
				chosen = d.open();
			}
			if (chosen != null)
				path.setText(chosen);
		});
	}

	public void addModifyListener(ModifyListener listener) {
		addListener(SWT.Modify, e -> listener.modifyText(new ModifyEvent(e)));
	}

	public String getCurrentPath() {
		return path.getText();
	}

	/** Sets the path; the modify listeners, which hear the user's changes, do not hear this. */
	public void setCurrentPath(String newPath) {
		Listener[] listeners = getListeners(SWT.Modify);
		for (Listener l: listeners)
			removeListener(SWT.Modify, l);
		path.setText(newPath == null ? "" : newPath);
		for (Listener l: listeners)
			addListener(SWT.Modify, l);
	}
}
