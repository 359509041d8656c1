/*
 * Edits an address Selector with a SelectorEditor inside an ExtensibleDialog. It stores the
 * editor's selector on every update and sets the dialog's error flag while the editor reports
 * invalid input.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.Selector;
import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_AddressSelector
  extends ExtensibleDialog.DialogExtension
{
  private Selector sel;
  private SelectorEditor.SEOptions seOptions;

  /**
   * The shorter constructors pass null for the selector, the options, or both.
   */
  public DX_AddressSelector(ExtensibleDialog dialog)
    {
      this(dialog,null,null);
    }

    public DX_AddressSelector(ExtensibleDialog dialog,SelectorEditor.SEOptions seOptions)
    {
      this(dialog,null,seOptions);
    }

  public DX_AddressSelector(ExtensibleDialog dialog,Selector sel)
    {
      this(dialog,sel,null);
    }

  public DX_AddressSelector(ExtensibleDialog dialog,Selector sel,SelectorEditor.SEOptions seOptions)
  {
    super(dialog);
    this.sel = sel;
    this.seOptions = seOptions;
  }

  public void createWidgets(Composite parent)
    {
      final SelectorEditor se = new SelectorEditor(parent,SWT.BORDER,sel,seOptions);
      se.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
	se.addUpdateListener(new UpdateListener() {
	public void updated(boolean isValid) {
	  // The selector is copied even when invalid, so getSelector returns the last edited value, or
	  // the constructor's value before any edit.
	  sel = se.getSelector();
	  if (!isValid) {
	    dialog.updateError(null,true,false);
	  }
	  else {
	    dialog.updateError(null,false,false);
	  }
	}
      });
    }

  public Selector getSelector()
  {
      return sel;
  }

  public String toString()
  {
    if (sel == null) {
      return null;
    }
    else return sel.toString();
  }

}
