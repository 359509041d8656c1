/*
 * Hosts a FilterOptComposite that fills the dialog area and mirrors its validity into the dialog's
 * error flag. getFilter and toString read the composite directly, so both need createWidgets to
 * have run first.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.swt.dialog.ExtensibleDialog;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DX_Filter
  extends ExtensibleDialog.DialogExtension
{
  private FilterOptComposite filterOptComposite;

  public DX_Filter(ExtensibleDialog dialog)
    {
      super(dialog);
    }

  public void createWidgets(Composite parent)
    {
      filterOptComposite = new FilterOptComposite(parent);
      filterOptComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.GRAB_HORIZONTAL
				       |GridData.FILL_VERTICAL|GridData.GRAB_VERTICAL));
      filterOptComposite.setUpdateListener(new UpdateListener()
	{
        // An invalid filter sets the dialog's error flag without a message; a valid one clears it.
        public void updated(boolean isValid) {
          if (!isValid) {
            dialog.updateError(null,true,false);
          }
          else {
            dialog.updateError(null,false,false);
          }
        }
      });
    }

  public String getFilter()
    {
      return filterOptComposite.getFilter();
    }

    public String toString()
    {
	return filterOptComposite.toString();
    }

}
