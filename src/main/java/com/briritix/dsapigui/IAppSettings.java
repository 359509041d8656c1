package com.briritix.dsapigui;

import com.briritix.swt.widgets.OptionGroup;

import java.util.HashMap;
import java.util.Vector;

/**
 * Interface for Applications-specific settings classes.
 * 
 */
public interface IAppSettings {
	/**
	 * Set application-specific settings from a HashMap.
	 */
	public void setSettings(HashMap<String, String> settingsMap);
	
	/**
	 * Get the option groups for application-specific settings.
	 * 
	 * @return Returns a Vector of OptionGroups.  May be empty.
	 */
	public Vector<OptionGroup> getOptionGroups();
	
	/**
	 * Get HashMap with application-specific settings that were modified.
	 * 
	 * @param oldSettingsMap
	 * @return HashMap with application-specific settings that differ from those present in oldSettingsMap.  May be empty.
	 */
	public HashMap<String, String> getUpdatedSettings(HashMap<String, String> oldSettingsMap);
	
	/**
	 * Return a new instance of the AppSettings object.
	 * 
	 * @return New instance of the AppSettings object.
	 */
	public IAppSettings getNewInstance();
}
