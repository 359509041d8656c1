/*
 * Extension for an ExtensibleDialog that adds a DN text field with an optional info text, an
 * optional caption and a Pick button. Each edit starts a DelayCheck; when it runs, validate parses
 * the text into result and sets is_error, and the outcome goes to the host dialog through
 * updateError. Pick opens a single-selection DITBrowserDialog and copies one chosen DN back into
 * the field, which in turn triggers validation. createWidgets must run before validate, setFocus
 * or okayPressed, since they use the field and check it builds.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapigui.widgets.DITContentProvider;
import com.briritix.swt.DelayCheck;
import com.briritix.swt.dialog.ExtensibleDialog;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DX_DNString extends ExtensibleDialog.DialogExtension {
	// Result
	protected DN result = null;
	// Properties
	protected final String     info;        // message info text, or null
	protected final String     label;       // label, or null to have no labels
	protected final String     init;        // null for no initial text
	protected final DITContentProvider dcprov;   // may not be null
	protected final DN         base_dn;     // may be null
	protected final boolean  root_valid;    // allow the root dn as a result

	protected Text text;
	private DelayCheck dc = null;
	/**
	 * -1 means no delay was requested, so the DelayCheck keeps its own setting.
	 */
	private long dc_delay = -1; // ms
	//
	protected boolean is_error, is_warning;
	private VLabel label_widget;
	private Button pick;

	/** Create with result=null, no base DN and the root DN allowed. */
	public DX_DNString(ExtensibleDialog dlg, DITContentProvider dcprov,
			String info, String label, String default_string) {
		this(dlg, dcprov, info, label, default_string, null, true);
	}
	/** Create with result=null. text set to default_string (or empty) on createWidgets().
	 * @param base_dn  can be null, an empty text picks from this dn
	 * @param root_valid  whether it is valid to select the root entry
	 */
	public DX_DNString(ExtensibleDialog dlg, DITContentProvider dcprov,
			String info, String label, String default_string,
			DN base_dn, boolean root_valid) {
		super(dlg);
		this.info = info;
		this.label = label;
		this.dcprov = dcprov;
		this.init = default_string;
		this.base_dn = base_dn;
		this.root_valid = root_valid;
		result = null;
	}

	public void createWidgets(Composite c) { createWidgets(c, false); }

	/**
	 * password true masks the input.
	 */
	public void createWidgets(Composite c, boolean password) {
		// optional info text
		if (info != null) {
			Composite c2 = new Composite(c, SWT.NULL);
			c2.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
			c2.setLayout(new FillLayout());
			VLabel l = new VLabel(c2, SWT.WRAP);
			l.setText(info);
		}

		// Text
		Composite c2 = new Composite(c, SWT.NULL);
		c2.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
		// Two columns for the text and Pick button, three when a caption precedes them.
		GridLayout gl = new GridLayout(label == null ? 2 : 3, false);
		gl.marginWidth = 0;
		c2.setLayout(gl);
		if (label != null)
		{
			VLabel l = new VLabel(c2, SWT.NULL );
			l.setText(label);
			this.label_widget = l;
		}

		dc = new DelayCheck() {
			public void run() {
				// Guards against the delayed run arriving after the field has been disposed.
				if (text==null || text.isDisposed()) return;
				is_error = is_warning = false;
				validate();
				dialog.updateError(text, is_error, is_warning);
			}
		};
		// A delay given through setDelay before the widgets existed is applied here.
		if (dc_delay >= 0) dc.setDelay(dc_delay);

		text=new Text(c2,SWT.BORDER | (password ? SWT.PASSWORD : SWT.NONE ));
		GridData gd = new GridData(GridData.FILL,GridData.CENTER,true,false);
		text.setLayoutData(gd);
		text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dc.start();
			}
		});

		pick = new Button(c2, SWT.PUSH);
		pick.setText("Pick");
		pick.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String s = text.getText();
				// Whitespace-only text with a base DN set makes the browser start at the base DN.
				if (base_dn != null && s.trim().length() == 0)
					s = base_dn.toString();
				// Passes a null base DN and the text as the initial-selection string, so the
				// single-selection constructor is used.
				DITBrowserDialog dlg = new DITBrowserDialog(dialog.getShell(), "DIT Browser", null, dcprov, null, s);
				if (Dialog.OK != dlg.open()) return;
				DN[] r = dlg.getSelection();
				// Anything other than exactly one selection is ignored; setting the text fires the
				// modify listener and so schedules validation.
				if (r.length != 1) return;
				text.setText(r[0].toString());
			}
		});
		// Selecting the initial text lets typing replace it; setting it also fires the modify
		// listener and schedules the first check.
		if (init != null) {
			text.setText(init);
			text.selectAll();
		} else {
			text.setText("");
		}
	}

	/**
	 * May be called before or after createWidgets; before, the value is held until the check is
	 * created.
	 */
	public void setDelay(long ms) { dc_delay = ms; if (dc!=null) dc.setDelay(dc_delay); }

	/**
	 * With root_valid false the root DN is rejected outright; with it true the root is accepted
	 * even when base_dn is set, because the subtree test skips it. Any other DN must equal base_dn
	 * or lie below it. The error becomes the field's tooltip, and a null error clears it.
	 */
	public void validate() {
		String error = null;
		try {
			result = new DN(text.getText());
		} catch (BadDNException bde) {
			error = "Invalid DN";
		}
		if (error == null) {
			if (!root_valid && result.isRootDN()) {
				error = "Root DN is invalid";
			} else if (base_dn != null && !result.isEqualOrDescendantOf(base_dn) && !(root_valid && result.isRootDN())) {
				error = "DN must be within the subtree: "+base_dn;
			}
		}
		is_error = error != null;
		text.setToolTipText( error );
	}

	public boolean setFocus() {
		text.setFocus();
		return true;
	}
	/**
	 * Runs the pending check through force so OK does not depend on the delay having elapsed.
	 */
	public void okayPressed() {
		dc.force();
	}
	/**
	 * Widens the caption to at least width pixels and returns its width before any change; a wider
	 * caption is left alone, and with no caption 0 is returned. Example: current width 60, width
	 * 90 gives a widthHint of 90 and returns 60.
	 */
	public int setLabelWidth(int width) {
		if (this.label_widget==null) return 0;
		int current_w = this.label_widget.getSize().x;
		if ( current_w > width  ) return current_w;
		GridData gd = new GridData();
		gd.widthHint = width;
		this.label_widget.setLayoutData( gd);
		this.label_widget.getParent().layout( true );
		return current_w;
	}
	public DN getResult() { return result; }
}
