/*
 * Places an AccessPointEditor inside an ExtensibleDialog and reports the editor's validity to the
 * dialog. On each editor update it copies the access point, display name and bind profile address
 * into fields. The getters return those copies, so before any update they give the constructor's
 * access point and null for the other two.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_AccessPoint
  extends ExtensibleDialog.DialogExtension
{
  private AccessPointEditor.APEOptions apeOptions;
  private AccessPoint ap = null;
  private String displayName = null;
  private BindProfileAddress bpa = null;

  public DX_AccessPoint(ExtensibleDialog dialog,AccessPoint ap,AccessPointEditor.APEOptions apeOptions)
  {
      super(dialog);
      this.ap = ap;
      this.apeOptions = apeOptions;
  }

  public void createWidgets(Composite parent)
  {
    final AccessPointEditor apEditor = new AccessPointEditor(parent,SWT.BORDER,
	ap,apeOptions);
    apEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    apEditor.addUpdateListener(new UpdateListener() {
        public void updated(boolean isValid) {
	  ap = apEditor.getAccessPoint();
	  displayName = apEditor.getDisplayName();
	  bpa = apEditor.getBindProfileAddress();
	  // Invalid input becomes the dialog's error flag, with no message.
	  dialog.updateError(null,!isValid,false);
        }
      });
  }

  public AccessPoint getAccessPoint()
    {
      return ap;
    }

  public BindProfileAddress getBindProfileAddress()
    {
      return bpa;
    }

  public String getDisplayName()
    {
      return displayName;
    }
      
  public String toString()
    {
      if (ap == null) {
	return null;
      }
      return ap.toString();
    }
}
