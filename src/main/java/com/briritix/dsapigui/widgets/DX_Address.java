/*
 * Wraps an AddressEditor in an extra grid composite inside an ExtensibleDialog and keeps the
 * dialog's error flag in step with the editor's validity. Host and port are read live from the
 * editor, so they work only after createWidgets has run.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DX_Address
  extends ExtensibleDialog.DialogExtension
{
  private AddressEditor.AEOptions aeOptions;
  private AddressEditor addressEditor;

  public DX_Address(ExtensibleDialog dialog,AddressEditor.AEOptions aeOptions)
    {
      super(dialog);
      this.aeOptions = aeOptions;
    }

  public void createWidgets(Composite parent)
  {
    Composite hiddenComposite = new Composite(parent,SWT.NONE);
    hiddenComposite.setLayout(new GridLayout());
    hiddenComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    addressEditor = new AddressEditor(hiddenComposite,SWT.NONE,aeOptions);
    addressEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    addressEditor.addUpdateListener(new UpdateListener() {
        public void updated(boolean isValid) {
          dialog.updateError(null,!isValid,false);
        }
      });
    // The editor's initial validity is reported at once rather than waiting for the first edit.
    dialog.updateError(null,!addressEditor.isValid(),false);
  }

  public String getHost()
    {
      return addressEditor.getHost();
    }

  public int getPort()
    {
      return addressEditor.getPort();
    }
}
