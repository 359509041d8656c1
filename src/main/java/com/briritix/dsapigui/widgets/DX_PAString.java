/*
 * Edits a PresentationAddress with a PAStringEditor inside an ExtensibleDialog. It saves the
 * editor's address on each update and reports invalid input to the dialog as an error.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_PAString
  extends ExtensibleDialog.DialogExtension
{
  private PresentationAddress pa;
  private PAStringEditor.PASEOptions paseOptions;

  public DX_PAString(ExtensibleDialog ed, PresentationAddress pa, PAStringEditor.PASEOptions paseOptions)
    {
      super(ed);
      this.pa = pa;
      this.paseOptions = paseOptions;
    	
    }

  public void createWidgets(Composite parent)
    {
      final PAStringEditor pase = new PAStringEditor(parent,SWT.NONE,pa,paseOptions);
      pase.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
      pase.addUpdateListener(new UpdateListener() {
        public void updated(boolean isValid) {
	  // Saved whether valid or not; getPresentationAddress returns the last one.
	  pa = pase.getPresentationAddress();
          dialog.updateError(null,!isValid,false);
        }
      });
    }

  public PresentationAddress getPresentationAddress()
    {
      return pa;
    }

    /**
     * Returns an empty string, not null, when no address is held.
     */
    public String toString()
    {
	return (pa == null)?"":pa.toString();
    }	
}
