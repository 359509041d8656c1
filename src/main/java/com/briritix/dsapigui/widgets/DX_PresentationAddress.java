/*
 * Plugs a PAEditor into an ExtensibleDialog as one extension. The constructors settle the starting
 * address and editor options. On each editor update, createWidgets copies the edited address back
 * into the field and sets or clears the dialog's error state. getPresentationAddress and toString
 * then report that address, even when the editor last judged it invalid.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_PresentationAddress extends ExtensibleDialog.DialogExtension {
	
	private PresentationAddress pa;
	PAEditor.PAEOptions paeOptions;
	
	public DX_PresentationAddress(ExtensibleDialog dialog,
			PresentationAddress pa) {
		this(dialog, pa, null);
	}
	
	public DX_PresentationAddress(ExtensibleDialog dialog) {
		// The cast picks the (dialog, options) constructor, because a bare null would match both
		// two-argument constructors and not compile.
		this(dialog, (PAEditor.PAEOptions) null);
	}
	
	public DX_PresentationAddress(ExtensibleDialog dialog,
			PresentationAddress pa, PAEditor.PAEOptions options) {
		super(dialog);
		this.pa = pa;
		
		paeOptions = options;
		
		// Every constructor ends here, so a null options argument is always replaced by defaults
		// preset to localhost and the editor never gets null options.
		if(paeOptions == null) {
			NAEditor.NAEOptions naeOptions = new NAEditor.NAEOptions();
			naeOptions.setHost("localhost");
			naeOptions.setOther("URI+0000+URL+itot://localhost");
			
			paeOptions = new PAEditor.PAEOptions(); 
			paeOptions.setNAEOptions(naeOptions);
		}
	}
	
	public DX_PresentationAddress(ExtensibleDialog dialog, PAEditor.PAEOptions options) {
		this(dialog, null, options);
	}

	public void createWidgets(Composite parent) {
		final PAEditor editor = new PAEditor(parent, SWT.BORDER,
				pa, paeOptions);
		editor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editor.addUpdateListener(new UpdateListener() {
			public void updated(boolean valid) {
				pa = editor.getPresentationAddress();
				if(!valid) dialog.updateError(null, true, false);
				else dialog.updateError(null, false, false);
			}
		});
	}

	/**
	 * @return the pa
	 */
	public PresentationAddress getPresentationAddress() {
		return pa;
	}

	@Override
	public String toString() {
		if(pa == null) return null;
		return pa.toString();
	}

}
