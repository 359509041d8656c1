/*
 * Callback that receives the DN of an entry that was modified.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.dsapi.DN;

public interface EntryModifyListener {

	public void entryModified(DN dn);
	
}
