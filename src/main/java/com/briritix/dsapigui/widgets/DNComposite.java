package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Composite for directory names - like a Spinner this composite encapsulates
 * other widgets it could have used + some additional functionality.
 */
public class DNComposite extends Composite {

	/**
	 * Listener - connect up to receive a callback on value changes.
	 */
	private IChangeListener changeListener;

	/**
	 * The validated Distinguished Name - this may be null even if text is
	 * visible and validation fails.
	 */
	private DN dn;

	/**
	 * The text field where the DN text can be typed.
	 */
	private Text dnText;

	/**
	 * The flag for specifying whether a blank value should be considered valid.
	 */
	private boolean emptyValAllowed;

	/**
	 * Whether the current text is a valid value.
	 */
	private boolean isValid = false;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            the parent composite
	 * @param style
	 *            the style, SWT.NONE is valid
	 * @param name
	 *            the name associated with the Distinguished Name, e.g. "Source:"
	 * @param tip
	 *            the tip, e.g.:
	 *            "Directory Name to operate on, usually relative to parent group"
	 *            will be applied if validation passes.
	 * @param emptyValAllowed
	 *            whether an empty field should be considered valid.
	 */
	public DNComposite(Composite parent, int style, String name, final String tip, boolean emptyValAllowed) {

		// Field initialisers run after super() and before this body, so dnModifyListener already
		// exists when it is added below.
		super(parent, style);
		this.dnToolTip = tip;
		this.emptyValAllowed = emptyValAllowed;

		setLayout(new GridLayout(2, false));
		Label l = new VLabel(this, SWT.NONE);
		l.setText(name);

		dnText = new Text(this, SWT.BORDER);
		dnText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		dnText.addModifyListener(dnModifyListener);
		dnText.setToolTipText(tip);
		// Enables empty string to be valid indicator for subsequent ok period.
		isValid = emptyValAllowed;
	}

	/**
	 * Sets a Distinguished Name. Fill in the Text field on the UI if a valid DN
	 * is returned.
	 * 
	 * @param d
	 *            the distinguished name.
	 */
	public void setDN(DN d) {

		// Removed so a programmatic setDN does not call changeListener. checkValue reparses the
		// text and replaces the dn assigned here. getDN then returns null if the text does not
		// parse or validate() refuses it.
		dnText.removeModifyListener(dnModifyListener);
		dn = d;
		dnText.setText((d != null) ? d.toString() : "");
		checkValue();
		dnText.addModifyListener(dnModifyListener);
	}

	/**
	 * @return the Distinguished Name, if validation passes else null
	 */
	public DN getDN() {

		return dn;
	}

	/**
	 * Subclasses and clients may wish to get notified of DN text updates
	 * 
	 * @param iChgListener
	 *            the change listener to callback on.
	 */
	public void setChangeListener(IChangeListener iChgListener) {

		changeListener = iChgListener;
	}

	/**
	 * Subclasses may use to veto further changes.
	 * <p>
	 * Typically used to detect if the user typed a DN belonging in another
	 * context and is alerted to detach and reattach to this context.
	 */
	public boolean validate() {

		// Default accepts everything; subclasses override it to refuse a value.
		return true;
	}

	/**
	 * Parses the text field and updates the DN, the validity, the tool tip and
	 * the error colours.
	 */
	private void checkValue() {

		/*
		 * DN value set to null - this marks initial state; also call
		 * validate() to reset any error message set.
		 */
		dn = null;
		String sVal = dnText.getText();
		// Blank text leaves dn null and is valid only when empty values are allowed. Example: "  "
		// with emptyValAllowed true gives isValid true and dn null.
		if (sVal.trim().length() != 0) {
			try {
				dn = new DN(sVal);
			} catch (BadDNException e) {
			}
		}
		isValid = (emptyValAllowed && sVal.trim().length() == 0) || dn != null;
		dnText.setToolTipText((isValid) ? dnToolTip : "Invalid value for a directory name");

		// A false from validate() shows the error colours and clears dn, but isValid still
		// reflects only the parse.
		final boolean ok = validate();
		SWTUtil.showErrorColors(dnText, !isValid || !ok, false);
		if (!ok) {
			dn = null;
		}
	}

	private ModifyListener dnModifyListener = new ModifyListener() {

		public void modifyText(ModifyEvent e) {
			checkValue();
			if (changeListener != null)
				changeListener.updateOccurred();
		}
	};

	private String dnToolTip;

	/**
	 * Subclasses will need to know this...
	 */
	public boolean isValid() {

		return isValid;
	}
}
