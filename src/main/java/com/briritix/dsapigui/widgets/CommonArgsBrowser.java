package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapigui.IAppSettings;
import com.briritix.swt.widgets.BooleanOption;
import com.briritix.swt.widgets.IntegerOption;
import com.briritix.swt.widgets.OptionGroup;
import com.briritix.swt.widgets.ParameterBrowser;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A widget for browsing and entering {@link CommonArgs} values.
 * 
 * <p>
 * <b>NOTE THAT THIS CLASS IS NOT PART OF THE DSAPI PACKAGE</b>.
 * 
 * <p>
 * To get the current value, use the getCurrentCommonArgs method.
 */

public class CommonArgsBrowser extends Composite {

	/**
	 * The parameterBrowser - the main widget composed by this class
	 */
	protected ParameterBrowser parameterBrowser = null;

	// Safety
	private BooleanOption sign = null;

	// Sign operations option group
	private OptionGroup securityOptions = null;

	/**
	 * Only while this is true does getCurrentCommonArgs copy the sign value into its result.
	 * Otherwise the signed flag is never set on the returned object.
	 */
	private boolean displayingSecureOptions = false;

	// Advanced options
	private BooleanOption dontDerefAliasesOption = null;

	private BooleanOption requestPasswordPolicyOption = null;

	private BooleanOption searchAliasesOption = null;

	private BooleanOption useAliasOnUpdateOption = null;

	private BooleanOption subEntriesOption = null;

	private BooleanOption manageDsaITOption = null;

	private OptionGroup advancedOptions = null;

	// Chaining options
	private BooleanOption preferChainingOption = null;

	private BooleanOption prohibitChainingOption = null;

	private BooleanOption localScopeOption = null;

	private BooleanOption dontUseCopyOption = null;

	private BooleanOption copyShallDoOption = null;

	// Chaining options group
	private OptionGroup chainingOptions = null;

	// Limits
	private IntegerOption priorityOption = null;

	private IntegerOption sizeLimitOption = null;

	private IntegerOption timeLimitOption = null;

	// Limits group
	private OptionGroup limitOptions = null;

	/**
	 * Creates a new CommonArgsBrowser
	 * @param parent the parent composite used to create this one
	 * @param originalCommonArgs a {@link CommonArgs} object to initialise the
	 *        widget. Must not be null.
	 * @param appSettings OPTIONAL: settings whose {@link OptionGroup}s will be
	 *        displayed as additional tabs along with the control
	 * @throws NullPointerException if the originalCommonArgs object is null.
	 */
	public CommonArgsBrowser(Composite parent, CommonArgs originalCommonArgs, IAppSettings appSettings) {
		super(parent, SWT.NONE);

		// The check can only come after super(), because Java requires super() first. So this
		// composite already exists under parent when the exception is thrown.
		if (originalCommonArgs == null)
			throw new NullPointerException("originalCommonArgs must not be null");

		setLayout(new GridLayout());

		// Build the option groups from the values of the given CommonArgs
		setupOptionsFromCommonArgs(originalCommonArgs);

		// This must run after setupOptionsFromCommonArgs, since the groups are null before it. The
		// security group is left out here: only showSecureOptions adds it.
		Vector options = new Vector();
		options.add(chainingOptions);
		options.add(limitOptions);
		options.add(advancedOptions);

		parameterBrowser = new ParameterBrowser(this, options);

		// Optional settings groups are passed to addTab only after the three built-in groups have
		// been given to the browser.
		if (appSettings != null) {
			OptionGroup[] list = appSettings.getOptionGroups().toArray(new OptionGroup[0]);
			for (int i = 0; i < list.length; i++)
				parameterBrowser.addTab(list[i]);
		}
	}

	/**
	 * Creates a new CommonArgsBrowser
	 * @param parent the parent composite used to create this one
	 * @param originalCommonArgs a {@link CommonArgs} object to initialise the
	 *        widget. Must not be null.
	 * @throws NullPointerException if the originalCommonArgs object is null.
	 */
	public CommonArgsBrowser(Composite parent, CommonArgs originalCommonArgs) {
		this(parent, originalCommonArgs, null);
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Returns the current {@link CommonArgs} object
	 * @return a {@link CommonArgs} corresponding to the current interface's
	 *         value (ie, the result of the user's changes), or null if no
	 *         option was selected.
	 */
	public CommonArgs getCurrentCommonArgs() {
		// The result is built fresh from the widgets on every call. A value in the constructor's
		// CommonArgs that has no widget here is not carried over. Boolean options are always
		// written; limits are written only when set.
		CommonArgs result = new CommonArgs();

		// Safety
		if (displayingSecureOptions)
			result.setSigned(sign.booleanValue());

		// Chaining
		result.setPreferChain(preferChainingOption.booleanValue());
		result.setChainingProhibit(prohibitChainingOption.booleanValue());
		result.setLocalScope(localScopeOption.booleanValue());
		result.setDontUseCopy(dontUseCopyOption.booleanValue());
		result.setCopyShallDo(copyShallDoOption.booleanValue());

		// Advanced
		result.setDontDerefAlias(dontDerefAliasesOption.booleanValue());
		result.setSearchAliases(searchAliasesOption.booleanValue());
		result.setUseAliasOnUpdate(useAliasOnUpdateOption.booleanValue());
		result.setSubentries(subEntriesOption.booleanValue());
		result.setManageDsaIT(manageDsaITOption.booleanValue());
		result.setRequestPasswordPolicy(requestPasswordPolicyOption.booleanValue());

		// Limits
		if (priorityOption.isSet())
			result.setPriority(priorityOption.intValue());
		// An empty limit field leaves that limit unset on the result. This matches setup, where -1
		// became an empty field.
		if (sizeLimitOption.isSet())
			result.setSizeLimit(sizeLimitOption.intValue());
		if (timeLimitOption.isSet())
			result.setTimeLimit(timeLimitOption.intValue());

		// Return the result -or null if we have an empty object
		if (result.getStringRepresentation() == null)
			return null;
		else
			return result;
	}

	/**
	 * Builds all four groups and their options from ca. The constructor needs them before it
	 * creates the parameterBrowser. Each option starts from the matching value in ca.
	 */
	private void setupOptionsFromCommonArgs(CommonArgs ca) {
		// Chaining options (simple boolean values)
		chainingOptions = new OptionGroup("Chaining");
		preferChainingOption = new BooleanOption(chainingOptions, ca.getPreferChain(), "Prefer Chaining", "Prefer chaining over referrals");
		prohibitChainingOption = new BooleanOption(chainingOptions, ca.getChainingProhibit(), "Prohibit Chaining", "Prohibit distributing the request");
		localScopeOption = new BooleanOption(chainingOptions, ca.getLocalScope(), "Limit to Local Scope", "Limit the request to the scope of the DSA or the DMD");
		dontUseCopyOption = new BooleanOption(chainingOptions, ca.getDontUseCopy(), "Don't Use Copy", "Don't accept a shadow copy, insist on the original");
		copyShallDoOption = new BooleanOption(chainingOptions, ca.getCopyShallDo(), "Copy Shall Do", "Returning an incomplete entry of an entry is better than chaining");

		// Advanced options (simple boolean values)
		advancedOptions = new OptionGroup("Advanced");
		dontDerefAliasesOption = new BooleanOption(advancedOptions, ca.getDontDerefAlias(), "Don't Dereference Aliases", "Display/edit the alias entry itself instead of the entry it points to");

		requestPasswordPolicyOption = new BooleanOption(advancedOptions, ca.getRequestPasswordPolicy(), "Request Password Policy Information", "Request and process password policy information from the Directory (LDAP only)");
		searchAliasesOption = new BooleanOption(advancedOptions, ca.getSearchAliases(), "Search Aliases (EXPERT)", "Substitute aliases in search results with the pointed-to DNs");
		useAliasOnUpdateOption = new BooleanOption(advancedOptions, ca.getUseAliasOnUpdate(), "Use Alias on Update (EXPERT)", "Update the entry pointed to by the alias instead of the alias entry itself");
		subEntriesOption = new BooleanOption(advancedOptions, ca.getSubentries(), "Sub-entries only (EXPERT)", "Ignore normal entries and only show sub-entries in searches");
		manageDsaITOption = new BooleanOption(advancedOptions, ca.getManageDsaIT(), "Manage DsaIT (EXPERT)", "Access special DSA management entries");

		// Limit options (-1 means unset)
		limitOptions = new OptionGroup("Limits");
		// A -1 from ca becomes null, so the field starts empty. Together with the isSet checks in
		// getCurrentCommonArgs, an unset limit stays unset. The numeric arguments passed are 0 and
		// 2 for priority, and 0 and 0xFFFF (65535) for size and time.
		priorityOption = new IntegerOption(limitOptions, ca.getPriority() == -1 ? null : Integer.valueOf(ca.getPriority()), null, 0, 2, true, "Priority", "Priority of the requests submitted to the DSA");
		sizeLimitOption = new IntegerOption(limitOptions, ca.getSizeLimit() == -1 ? null : Integer.valueOf(ca.getSizeLimit()), null, 0, 0xFFFF, true, "Size Limit", "Largest number of entries that the DSA should return for one operation");
		timeLimitOption = new IntegerOption(limitOptions, ca.getTimeLimit() == -1 ? null : Integer.valueOf(ca.getTimeLimit()), null, 0, 0xFFFF, true, "Time Limit", "Time in seconds that the DSA should spend on an operation before returning an error");

		// Security option
		securityOptions = new OptionGroup("Security");
		// The sign option is always built from ca. It only takes effect in the result after
		// showSecureOptions(true).
		sign = new BooleanOption(securityOptions, ca.getSigned(), "Sign Operations", null);
	}

	/**
	 * Controls the display of secure options (sign, encrypt, ...) in the
	 * interface.
	 * @param value <code>true</code> to display secure options, or
	 *        <code>false</code> to disable it.
	 */
	public void showSecureOptions(boolean value) {
		// true inserts the security tab at index 0 and selects it; false removes the tab.
		if (value) {
			parameterBrowser.addTab(securityOptions, 0);
			parameterBrowser.selectOptionGroup(securityOptions);
		}
		else
			parameterBrowser.removeTab(securityOptions);

		// Updated last. It decides whether getCurrentCommonArgs reads the sign option.
		displayingSecureOptions = value;
	}
}
