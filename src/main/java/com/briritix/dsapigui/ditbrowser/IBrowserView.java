package com.briritix.dsapigui.ditbrowser;

import com.briritix.dsapi.DN;
import com.briritix.dsapigui.DITCache;
import com.briritix.swt.MultiWindow;

/**
 * Various classes in the ditbrowser package need to interact with
 * windows or otherwise that have use of such a ditbrowser.<br>
 *
 * This interface provides the functionality needed from such a view.<br>
 *
 */

public interface IBrowserView {
	
	/**
	 * Display the given entry.<br>
	 */
	public void displayEntry(com.briritix.dsapi.DN target_dn);
	
	/**
	 * Set the message displayed in the status area.
	 */
	public void setStatusText(String txt);
	
	/**
	 * Update the iconInfo
	 */
	public void getIconInfo(DN dn, DITCache.EntryData data, boolean isLeaf, TreeBrowser.IconInfo ii);
	
	/**
	 * Get the DN cache.<br>
	 */
	public DITCache getCache();
	
	/**
	 * Get the MultiWindow
	 */
	public MultiWindow getMultiWindow();
	
	/**
	 * Show an error message dialog.
	 */
	public void errorDialog(java.lang.String message);

}
