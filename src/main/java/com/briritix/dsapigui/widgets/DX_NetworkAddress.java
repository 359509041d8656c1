/*
 * Edits a NetworkAddress with an NAEditor inside an ExtensibleDialog. It keeps the latest address
 * from each update and flags the dialog while the input is invalid.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_NetworkAddress
  extends ExtensibleDialog.DialogExtension
{
  NAEditor.NAEOptions naeOptions;
  private NetworkAddress na;

  public DX_NetworkAddress(ExtensibleDialog dialog,NetworkAddress na)
    {
      this(dialog,na,null);
    }

  public DX_NetworkAddress(ExtensibleDialog dialog,NAEditor.NAEOptions naeOptions)
     {
	 this(dialog,null,naeOptions);
     }

  /**
   * With no address and no options, both reach NAEditor as null.
   */
  public DX_NetworkAddress(ExtensibleDialog dialog)
    {
      this(dialog,null,null);
    }

  public DX_NetworkAddress(ExtensibleDialog dialog,NetworkAddress na,NAEditor.NAEOptions naeOptions)
  {
      super(dialog);
      this.na = na;
      this.naeOptions = naeOptions;
  }

  public void createWidgets(Composite parent)
    {
      final NAEditor naEditor = new NAEditor(parent,SWT.BORDER,na,naeOptions);
      naEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));	
      naEditor.addUpdateListener(new UpdateListener() {
	public void updated(boolean isValid) {
	  // The address is copied before the validity check, so an invalid edit still replaces the
	  // held address.
	  na = naEditor.getNetworkAddress();
	  if (!isValid) {
	    dialog.updateError(null,true,false);
	  }
	  else {
	    dialog.updateError(null,false,false);
	  }
	}
      });
    }

  public NetworkAddress getNetworkAddress()
  {
    return na;
  }

  /**
   * Returns null, not an empty string, when no address is held.
   */
  public String toString()
  {
      return (na == null)?null:na.toString();
  }
}
