/*
 * Provides a wizard page wrapping a CommonArgsBrowser for session arguments. The arguments start
 * with password-policy requests on unless setInitialCommonArgs supplies the profile's own. The
 * page is always complete. getCommonArgs needs createControl to have run first, since the browser
 * is only created there.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapigui.IAppSettings;
import com.briritix.dsapigui.widgets.CommonArgsBrowser;

import java.util.HashMap;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class CommonArgsWizPage extends WizardPage  {
	public static final String pageName = CommonArgsWizPage.class.getSimpleName();
	private CommonArgsBrowser cab= null;
	private CommonArgs initialComargs = null;
	private HashMap<String, String>  initialSettings = null; 
	private IAppSettings appSettings = null;

	public CommonArgsWizPage( IAppSettings settings) {
		super(pageName);
		setTitle("Session settings");
		setDescription("Use these tabs if you want to adjust any session settings");
		// Request password policy information by default
		initialComargs = new CommonArgs();
		initialComargs.setRequestPasswordPolicy(true);
		initialSettings = new HashMap<String,String>();
		this.appSettings  = settings;
	}

	public void setInitialCommonArgs(CommonArgs ca) {
		// A null argument keeps the defaults built in the constructor.
		if (ca != null)
			this.initialComargs = ca;
	}

	@Override
	public void createControl(Composite parent) {
		
		
		Composite area  = new Composite(parent,SWT.NONE);		
		area.setLayout(new FillLayout());
		setControl(area);

		cab = new CommonArgsBrowser(area, initialComargs, appSettings);
		
	}
	
	/**
	 * This page does not validate the common arguments, so it is always complete.
	 */
	@Override
	public boolean isPageComplete() {
		return true;
	}
	
	protected void showSecureOptions(boolean show) {
		if (cab != null)
			cab.showSecureOptions(show);
	}
	
	protected CommonArgs getCommonArgs() {
		// This fails if called before createControl, because cab is still null then.
		return cab.getCurrentCommonArgs();
	}
	
	protected HashMap<String,String> getSettings() {
		
		// Passes an empty starting map to the application settings; without app settings the
		// caller gets null and adds nothing.
		if (appSettings != null)
			return appSettings.getUpdatedSettings(initialSettings);
	
		return null;
	}
}
