package com.briritix.dsapigui.dataeditor;

import com.briritix.swt.dataeditor.DataEditorFactory;

/**
 * Register all the classes in this package to the {@link DataEditorFactory}.
 */
public class DataEditorDSAPIGUIClasses {
	/**
	 * Maps the key "dn" to DataEditorDN in the factory.
	 */
	public static void register() {
		DataEditorFactory.put("dn", DataEditorDN.class);
	}
}
