package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.BadValueException;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A widget for entering search criteria to build an LDAP filter.
 */
public class MatchComposite extends Composite {
	private final Combo attrCombo; // Attribute Name combo widget
	/**
	 * These static fields are shared by every instance: the constructor reads them to prefill the
	 * widgets, and remember() writes them.
	 */
	private static boolean isFirstDialog = true; // Whether this is the first time called
	private static String lastAttrStr = "";	// The attribute text from the previous call
	private static String lastValueStr = "";
	private static MatchingRules lastMatchingRule = MatchingRules.PRESENT;	// The matching rule from the previous call
	private String attrStr;	// The Attribute Name text
	private String valueStr;
	private MatchingRules matchingRule;
	private final Combo matchCombo;	// Matching Rules combo widget
	private final Text valueText;
	private boolean isStateValid = true;
	private VLabel errorImageVLabel = null;
	private VLabel errorVLabel = null;
	private boolean isWarningEnabled = false;
	private boolean isBlankCheckEnabled = false;
	private boolean isAutoCompOngoing = false;
	private UpdateListener updateListener = null;

	private static final String ATTR_NAME_STR = "Attribute Name";
	private static final String ATTR_VALUE_STR = "Value";
	private static final String MATCHING_RULE_SELECT_STR = "Select a matching rule";

	/**
	 * The list of LDAP matching rules supported by this widget.  
	 * Additionally, these are the possible items in matchCombo.
	 * Each rule has a string representation and a description
	 * used in the tool tip.
	 */
	
	public enum MatchingRules {
		PRESENT("is present", "all values for"),
		EQUALITY("equals", "the given value for"),
		SUBSTRINGS("contains", "values containing the given sub-string for"),
		GREATER("greater or equal to", "values greater than or equal to"),
		LESS("less or equal to", "values less than or equal to"),
		APPROX("approximate match", "approximate values for"),
		STARTS("starts with", "values starting with the given sub-string for"),
		ENDS("ends with", "values ending with the given sub-string for");
		
		private String string;
		private String details;
		
		MatchingRules(String s, String details) {
			string = s;
			this.details = "Search for " + details + " the specified attribute";
		}
		
		public String toString() {
			return string;
		}
		
		/**
		 * @return the details, to be used in a toolTipText
		 */
		public String getDetails() {
			return details;
		}
		
		/**
		 * Returns the LDAP filter corresponding to this MatchingRule,
		 * built with the given attribute type and attribute value.
		 * 
		 * @param attrStr - the attribute to search on
		 * @param valueStr - the value of the attribute to match
		 * @return the LDAP filter generated from this matching rule and the given content
		 */
		public String getLdapFilter(String attrStr, String valueStr) {
			// Only the value is escaped; attrStr goes into the filter as given. With "cn" and
			// "Smith", EQUALITY gives "(cn=Smith)", SUBSTRINGS gives "(cn=*Smith*)", STARTS gives
			// "(cn=Smith*)" and PRESENT gives "(cn=*)".
			String filter = "";

			if (this == PRESENT) {
				// This rule does not use the value text.
				filter = "(" + attrStr + "=*)";
			}
			else {
				// Add escape sequences for 'special characters'
				String encSpclChar = BriritixUtil.encSpclChar(valueStr);

				// Generate the filter
				switch (this) {
					case EQUALITY:
						filter =  "(" + attrStr + "=" + encSpclChar + ")";
						break;
					case SUBSTRINGS:
						filter =  "(" + attrStr + "=*" + encSpclChar + "*)";
						break;
					case GREATER:
						filter =  "(" + attrStr + ">=" + encSpclChar + ")";
						break;
					case LESS:
						filter =  "(" + attrStr + "<=" + encSpclChar + ")";
						break;
					case APPROX:
						filter =  "(" + attrStr + "~=" + encSpclChar + ")";
						break;
					case STARTS:
						filter =  "(" + attrStr + "=" + encSpclChar + "*)";
						break;
					case ENDS:
						filter =  "(" + attrStr + "=*" + encSpclChar + ")";
						break;
				}
			}
			return filter;
		}
	}	

	/**
	 * Construct a <code>MatchComposite</code> object.
	 * @param parent		This widget's parent
	 * @param attrNames		The attribute names to select from
	 */
	public MatchComposite(Composite parent, String[] attrNames) {
		this(parent, attrNames, false, false);
	}

	/**
	 * Construct a <code>MatchComposite</code> object.
	 * @param parent		This widget's parent
	 * @param attrNames		The attribute names to select from
	 * @param isBlankCheckEnabled	false iff error warnings about blanks should not be displayed.
	 * @param isWarningEnabled	false iff error warnings about the value syntax should not be displayed.
	 */
	public MatchComposite(Composite parent, String[] attrNames, 
			boolean isBlankCheckEnabled, boolean isWarningEnabled) {
		// matchComposite
		super(parent, SWT.BORDER);
		this.isBlankCheckEnabled = isBlankCheckEnabled;
		this.isWarningEnabled = isWarningEnabled;
		GridLayout gridLayout = new GridLayout();
		setLayout(gridLayout);

		// matchComposite/attrInfoVLabel
		VLabel attrInfoVLabel = new VLabel(this, SWT.WRAP);
		attrInfoVLabel.setText("Select or type in an attribute name; a tooltip will display "
				+ "possible completions as you type. "
				+ "You can use the space key for auto-completion of attribute names.\n");
		GridData attrInfoGridData = new GridData(GridData.FILL_HORIZONTAL);
		attrInfoVLabel.setLayoutData(attrInfoGridData);
		
		// matchComposite/attrMatchComposite
		Composite attrMatchComposite = new Composite(this, SWT.NONE);
		GridLayout attrMatchGrid = new GridLayout(3, false);
		attrMatchComposite.setLayout(attrMatchGrid);
		GridData attrMatchGridData = new GridData(GridData.FILL_HORIZONTAL);
		attrMatchComposite.setLayoutData(attrMatchGridData);

		// matchComposite/attrMatchComposite/attrNameLabel
		VLabel attrNameLabel = new VLabel(attrMatchComposite, SWT.NONE);
		attrNameLabel.setText(ATTR_NAME_STR);

		// matchComposite/attrMatchComposite/comparisonLabel
		VLabel comparisonLabel = new VLabel(attrMatchComposite, SWT.NONE);
		comparisonLabel.setText("Matching Rule");

		// matchComposite/attrMatchComposite/attrValueLabel
		VLabel attrValueLabel = new VLabel(attrMatchComposite, SWT.NONE);
		attrValueLabel.setText(ATTR_VALUE_STR);

		// matchComposite/attrMatchComposite/attrCombo
		attrCombo = new Combo(attrMatchComposite, SWT.DROP_DOWN);
		attrCombo.setToolTipText("Select or type (use space to auto-complete)");
		attrCombo.setItems(attrNames);
		attrCombo.setVisibleItemCount(attrNames.length);
		// On the first construction attrNames must hold at least one name, because item 0 becomes
		// the default attribute.
		if (isFirstDialog) {
			attrCombo.select(0);
			lastAttrStr = attrNames[0];
		}
		else {
			attrCombo.setText(lastAttrStr);
		}
		// attrStr starts from the remembered text even if it is not one of the items. The whole
		// text is then selected, so typing replaces it.
		attrStr = lastAttrStr;
		attrCombo.setSelection(new Point(0, attrStr.length()));
		attrCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// setText below fires this listener again, and the flag stops that nested event
				// from re-running completion.
				if (!isAutoCompOngoing) {
					attrStr = attrCombo.getText();

					// Complete the attribute name if the
					// last character of the text is a space
					// then put cursor at the end of the text
					if (attrStr.endsWith(" ")) {
						String completedStr = autoCompletion(true);
						if (completedStr.length() > 0) {
							attrStr = completedStr;
						}
						// trim drops the trailing space that asked for completion, even when no
						// completion was found.
						attrStr = attrStr.trim();
						isAutoCompOngoing = true;
						attrCombo.setText(attrStr);
						attrCombo.setSelection(new Point(attrStr.length(), attrStr.length()));
						isAutoCompOngoing = false;
					}
					else {
						autoCompletion(false);
					}
					validate();
				}				
			}
		});
		
		// matchComposite/attrMatchComposite/matchCombo
		matchCombo = new Combo(attrMatchComposite, SWT.DROP_DOWN|SWT.READ_ONLY);
		for (MatchingRules rule : MatchingRules.values()) {
			matchCombo.add(rule.toString());
		}
		matchCombo.setVisibleItemCount(MatchingRules.values().length);
		// Combo indexes equal the enum ordinals here because the items were added in values()
		// order.
		matchCombo.select(lastMatchingRule.ordinal());
		// Prepare the combo box (push and remove) for future toggle
		matchCombo.add(MATCHING_RULE_SELECT_STR);// ensure it's last in the list
		matchCombo.remove(MATCHING_RULE_SELECT_STR);
		matchCombo.setToolTipText(lastMatchingRule.getDetails());
		matchingRule = lastMatchingRule;
		matchCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// More items than rules means disable() has put the placeholder at index 0.
				if (matchCombo.getItemCount() > MatchingRules.values().length) {
					// If there is "Select matching rule", 

					if (matchCombo.getSelectionIndex() == matchCombo.indexOf(MATCHING_RULE_SELECT_STR)) {
						// The placeholder item is selected; nothing to do.
						return;
					}
					// A real rule was chosen after disable():
					// enable the attribute name, and take out the "select matching rule"
					attrCombo.setEnabled(true);
					matchCombo.remove(MATCHING_RULE_SELECT_STR);
				}
				// Update member matching rule selection
				matchingRule = MatchingRules.values()[matchCombo.getSelectionIndex()];
				setValueVisibility();
				matchCombo.setToolTipText(matchingRule.getDetails());
				validate();
			}
		});

		// matchComposite/attrMatchComposite/valueText
		valueText = new Text(attrMatchComposite, SWT.BORDER);
		GridData valueTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		valueTextGridData.widthHint = 200;
		valueText.setLayoutData(valueTextGridData);

		// Disable this text field if "is present" is the selected rule
		setValueVisibility();

		valueText.setText(lastValueStr);
		valueStr = lastValueStr;

		valueText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				valueStr = valueText.getText();
				validate();
			}
		});
		
		if (isBlankCheckEnabled || isWarningEnabled) {
			// matchComposite/errorComposite
			Composite errorComposite = new Composite(this, SWT.NONE);
			GridLayout errorGrid  = new GridLayout(2, false);
			errorComposite.setLayout(errorGrid);
			GridData errorGridData = new GridData(GridData.FILL_HORIZONTAL);
			errorComposite.setLayoutData(errorGridData);

			// matchComposite/errorComposite/errorImageVLabel
			errorImageVLabel = new VLabel(errorComposite, SWT.NONE);
			errorImageVLabel.setImage(Icon.get("common/error_triangle_16.png"));

			// matchComposite/errorComposite/errorVLabel
			errorVLabel = new VLabel(errorComposite, SWT.WRAP);
			GridData errorVLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
			errorVLabel.setLayoutData(errorVLabelGridData);
		}
		
		// This runs once at construction, so the initial state is reported to the listener and
		// shown in the error labels.
		validate();
		
		// This is set after the first instance is built, whether or not remember() was called.
		isFirstDialog = false;
	}
	
	/**
	 * Returns an empty string when the last validation failed. Warnings leave isStateValid true,
	 * so the filter is still built for them.
	 */
	public String getString() {
		String str = "";
		if (isStateValid) {
			str = matchingRule.getLdapFilter(attrStr, valueStr);
		}
		return str;
	}

	/**
	 * Stores the current entries as the defaults for the next MatchComposite that is built.
	 */
	public void remember() {
		lastAttrStr = attrStr;
		lastValueStr = valueStr;
		lastMatchingRule = matchingRule;
	}
	
	/**
	 * The placeholder is added only once, at index 0. attrCombo stays disabled until a real rule
	 * is picked in matchCombo.
	 */
	public void disable() {
		attrCombo.setEnabled(false);
		valueText.setEnabled(false);
		// The error labels only exist when blank checks or warnings are enabled
		if (errorImageVLabel != null) {
			errorImageVLabel.setVisible(false);
		}
		if (errorVLabel != null) {
			errorVLabel.setVisible(false);
		}
		if (matchCombo.indexOf(MATCHING_RULE_SELECT_STR) == -1) {
			matchCombo.add(MATCHING_RULE_SELECT_STR, 0);
			matchCombo.select(0);
			matchCombo.setToolTipText("Select a valid matching rule");
		}
	}
	
	public void setUpdateListener(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	/**
	 * Adds the following auto-completion cases to attrCombo:
	 * No match - an "No match found" to the combo tool tip.
	 * Single match - a "one match found" to the combo tool tip.
	 * Multiple match - match(es) to the combo tool tip.
	 * 
	 * @param apply		Compute the completed string iff true
	 * @return str The completed string, or an empty string
	 */
	private String autoCompletion(boolean apply) {
		String str = "";
		// attrStr is trimmed before the lookup, so the trailing space typed to trigger completion
		// is ignored.
		String[] strArray = AttributeType.getCompletions(attrStr.trim());

		if (strArray.length == 0) {
			attrCombo.setToolTipText("No match found");
		}
		else if (strArray.length == 1) {
			attrCombo.setToolTipText("One match found: " + strArray[0]);
			if (apply) {
				str = strArray[0];
			}
		}
		else {
			StringBuilder tempStr = new StringBuilder();
			// Max number of autocompletions to show in the tool tip
			int maxShown = strArray.length <20 ? strArray.length : 20 ;
			tempStr.append(strArray[0]);
			for (int i=1; i<maxShown; i++) {
				tempStr.append(' ');
				tempStr.append(strArray[i]);
			}
			if (strArray.length > maxShown) {
				tempStr.append(" ...");
			}
			attrCombo.setToolTipText("Matches found: " + tempStr.toString());
			if (apply) {
				// Auto-complete with the common prefix of all matches (ignoring case).
				int i, len;
				// Matches "cn" and "commonName" give "c": the candidate shrinks until it equals
				// the start of every other match, ignoring case. The case of the first match is
				// kept.
				str = strArray[0];
				for (i=1; i<strArray.length; i++) {
					len = strArray[i].length();
					if (len < str.length()) {
						str = str.substring(0, len);
					}
					while (str.length()>0 && !str.equalsIgnoreCase(strArray[i].substring(0,str.length()))) {
						str = str.substring(0, str.length()-1);
					}
				}
			}
		}
		return str;
	}
	
	/**
	 * This method validates the attribute name and the value content according to LDAP syntax rules.
	 * If any are invalid, an error image and an error message is displayed.
	 */
	private void validate() {
		// With both checks off, isStateValid stays true and errLevel stays 0. The error labels,
		// which do not exist then, are never touched.
		String errorMsg = "";
		String errField = "";
		int errLevel = 0;
		
		valueText.setToolTipText("The attribute value is encoded according to RFC 2254");

		// Test for empty string
		if (isBlankCheckEnabled || isWarningEnabled) {
			// The labels are hidden first and are shown again below only if a problem is found.
			isStateValid = true;
			errorImageVLabel.setVisible(false);
			errorVLabel.setVisible(false);
			if (attrStr.length() == 0) {
				errField = ATTR_NAME_STR;
				errorMsg = "Cannot be empty";
				isStateValid = false;
			}
			else if (valueStr.length() == 0 && matchingRule != MatchingRules.PRESENT) {
				errField = ATTR_VALUE_STR;
				errorMsg = "Cannot be empty";
				valueText.setToolTipText(errorMsg);
				isStateValid = false;
			}
		}

		// Test value syntax
		if (isWarningEnabled && isStateValid) {
			try {
				new AttributeValue(valueStr, attrStr);	// create an attribute value according to syntax
			}
			catch (BadAttributeTypeException e) {
				errField = ATTR_NAME_STR;
				errorMsg = e.getLocalizedMessage();
				errLevel = 1;
			}
			catch (BadValueException e) {
				errField = ATTR_VALUE_STR;
				// A bad value raises a warning only for EQUALITY; for the other rules nothing is
				// shown.
				if (matchingRule == MatchingRules.EQUALITY) {
					errorMsg = e.getLocalizedMessage();
					errLevel = 1;
					valueText.setToolTipText(errorMsg);
				}
			}
			
		}
		
		// Set the appropriate error image.
		if (!isStateValid) {
			errorImageVLabel.setImage(Icon.get("common/error_triangle_16.png"));
		}
		else if (errLevel == 1) {
			errorImageVLabel.setImage(Icon.get("common/warning_triangle_16.png"));
		}
		
		// Set the error message.
		if (!isStateValid || errLevel == 1) {
			errorImageVLabel.setVisible(true);
			errorVLabel.setVisible(true);
			errorVLabel.setText(errField + ": " + errorMsg);
		}
		
		// Call the listener.
		if (updateListener != null) {
			// The listener gets only isStateValid, not whether a warning is shown.
			updateListener.updated(isStateValid);
		}
	}

	/**
	 * This method is called by the constructor and the combo widget listener.
	 * It disables the attribute value field when a matching rule doesn't need it.
	 */
	private void setValueVisibility() {
		// If the "is present" rule is used, disable the value field
		if (matchingRule == MatchingRules.PRESENT) {
			valueText.setEnabled(false);
		}
		else {
			valueText.setEnabled(true);
		}
	}

}
