/*
 * Asks the user to confirm promoting a directory server to master of a new Failover Group, and
 * collects the group's distinguished name, which starts as the server's own DN. The dialog area
 * holds a wrapped explanation and a read-only name field. validate checks the field text and
 * stores the accepted DN in groupDN. It marks the field with an error colour and tooltip when the
 * name is empty, fails to parse, or already names a Failover Group. validate runs after both the
 * dialog area and the button bar are built, so OK reflects the initial check once it exists.
 * getGroupDN gives the accepted DN, or null after a failed check.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SetupFailoverDialog extends Dialog {
 
  /**
   * groupDN starts equal to the master DN, matching the text the field is filled with.
   */
  public SetupFailoverDialog(Shell parentShell, DN masterDN) {
    super(parentShell);
    this.masterDN = masterDN;
    groupDN = masterDN;
  }

  /**
   * Create contents of the dialog.
   * @param parent
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    container = (Composite) super.createDialogArea(parent);
    GridLayout l = new GridLayout();
    container.setLayout(l);
    
    infoComposite = new Composite(container,SWT.NONE);
    infoComposite.setLayoutData(
        new GridData(SWT.FILL, SWT.CENTER, true, false));
    infoComposite.setLayout(new GridLayout());
    
    VLabel info = new VLabel(infoComposite, SWT.WRAP);
    info.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    info.setText("You are about to promote this Directory Server (\""+masterDN+"\") to be the master of a new Failover "+
        "Group.\n\n"+
        "A Failover Group is identified by a distinguished name which will be the same as that of the directory server.");
    
    ioComposite = new Composite(container,SWT.NONE);
    ioComposite.setLayoutData(
        new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    ioComposite.setLayout(gridLayout);
    
    VLabel nameLabel = new VLabel(ioComposite, SWT.NONE);
    nameLabel.setText("Failover Group Name");

    // The user cannot type here. The modify listener is added after the initial setText, so that
    // first text is checked by the explicit validate call below.
    groupNameText = new Text(ioComposite, SWT.BORDER | SWT.READ_ONLY);
    groupNameText.setToolTipText(defaultTT);
    groupNameText.setText(groupDN.toString());
    groupNameText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        validate();    
      }
    });
    groupNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Runs before the button bar exists, so okButton is still null and only the field state and
    // groupDN are set here.
    validate();
    
    return container;
  }

  /**
   * Create the OK and Cancel buttons for the dialog, with OK as the
   * default button.
   * @param parent
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Stored so validate can enable or disable it.
    okButton = createButton(parent, OK, IDialogConstants.OK_LABEL, true);
    createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    // Repeats the check now that OK exists, so the button starts disabled if the initial name is
    // invalid or already a group.
    validate();
  }

  /**
   * Set the title of the dialog.
   * @param newShell
   */
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Create a new Failover Group");
  }

  /**
   * Return the initial size of the dialog.
   */
  @Override
  protected Point getInitialSize() {
    int width = this.convertWidthInCharsToPixels(80);
    return getShell().computeSize(width, SWT.DEFAULT);
  }

  protected void validate() {
    if (!SWTUtil.isWidgetThere(groupNameText))
      return; // short-circuit if we're getting called before widgets exist
    // An empty field throws before parsing, and a DN that names an existing group throws with that
    // DN in the message. Both end in the catch branch, whose message becomes the tooltip.
    String gNameText = groupNameText.getText();
    try {
      if (gNameText.length() == 0)
        throw new BadDNException("Please supply a valid distinguished name");
      DN gDN = new DN(gNameText);
      if (FailoverGroups.isGroup(gDN))
        throw new BadDNException(gDN +" is the name of an existing Failover Group");
      // Only a DN that parses and is not already a group is stored; a null background restores the
      // default colour.
      groupDN = gDN;
      groupNameText.setBackground(null);
      groupNameText.setToolTipText(defaultTT);
    } catch (BadDNException e) {
      groupNameText.setBackground(SWTUtil.colorFieldError);
      groupNameText.setToolTipText(e.getMessage());
      // A null groupDN disables OK and is what getGroupDN returns until a later check succeeds.
      groupDN = null;
    }
    // Lays out the input row and its descendants again after the field's appearance changes.
    ioComposite.layout(true, true);
    if (okButton != null)
      okButton.setEnabled(groupDN != null);
  }
  
  public DN getGroupDN() {
    return groupDN;
  }
  
  private Composite container = null;
  private Composite infoComposite = null;
  private Composite ioComposite = null;
  private Text groupNameText = null;
  
  /**
   * Package-visible, unlike the other widget fields, and null until createButtonsForButtonBar
   * runs.
   */
  Button okButton = null;
  
  private DN groupDN = null;
  /**
   * Used only in the explanatory label text.
   */
  private DN masterDN = null;

  private static final String defaultTT = "The distinguished name to be used to identify this failover group";
  
}
