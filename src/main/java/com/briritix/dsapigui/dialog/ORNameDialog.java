/*
 * Lets the user edit an O/R name in a dialog that wraps an ORNameEditor, starting from either a
 * parsed ORName or a string. Strings are parsed in the constructor, and parse failures are logged
 * and rethrown as BadValueException. createDialogArea builds the editor and links its update
 * listener to the OK button. createContents then sets OK's first state, because the button bar
 * only exists after the dialog area. getORNameString reads the edited value back.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.mhs.DLSubmitPermission;
import com.briritix.dsapi.syntax.mhs.ORName;
import com.briritix.dsapigui.widgets.ORNameEditor;
import com.briritix.dsapigui.widgets.UpdateListener;
import com.briritix.util.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ORNameDialog extends Dialog {

  
  /**
   * Pattern mode is off, and no fixed form applies because fixedForm keeps its field value of -1.
   */
  public ORNameDialog (Shell parent_shell, ORName initial_orname) {
    super(parent_shell);
    this.initial_orname = initial_orname;
    this.pattern = false;
  }
  
  public ORNameDialog(Shell parent_shell, String initial_orname) throws BadValueException {
    super(parent_shell);
    try {
      this.initial_orname = new ORName(initial_orname);
      this.pattern = false;
    } catch (BadSyntaxException e) { 
      logger.warning("Unable to process ORName values : "+e);
      throw new BadValueException(e.getMessage()); }
    
  }
  
  public ORNameDialog(Shell parent_shell, String initial_orname, boolean pattern) throws BadValueException {
    // -1 means no fixed form, so createDialogArea leaves the editor's form alone.
    this(parent_shell, initial_orname, pattern, -1);
  }
  
  public ORNameDialog(Shell parent_shell, String initial_orname, boolean pattern, Integer fixedForm) throws BadValueException {
    super(parent_shell);
    try {
      // In pattern mode the text is parsed as a pattern-style DLSubmitPermission and only its O/R
      // name is kept. For example, input X is parsed as "pattern:X".
      if (pattern)
        this.initial_orname = new DLSubmitPermission("pattern:"+initial_orname).getORName();
      else
        this.initial_orname = new ORName(initial_orname);
      this.pattern = pattern;
    } catch (BadSyntaxException e) {
      logger.warning("Unable to process ORName values : "+e);
      throw new BadValueException(e.getMessage());
    }
    this.fixedForm = fixedForm;
  }
  
  
  protected Control createDialogArea(Composite parent) {
    editor = new ORNameEditor(parent, initial_orname, pattern);
    // Any value other than -1 locks the editor to that form.
    if (fixedForm != -1)
      editor.setForm(fixedForm);
    editor.setUpdateListener(new UpdateListener() {
      public void updated(boolean correct) {  
        // Keeps OK enabled only while the editor reports its input as correct.
        getButton(IDialogConstants.OK_ID).setEnabled(correct);
      }
    });
    
    return editor;
  }
  
  protected Control createContents(Composite parent) {
    // super.createContents builds the dialog area and then the button bar, so OK can only be
    // fetched after this call. Its starting state comes from the editor's current validity.
    Control c = super.createContents(parent);
    Button b = getButton(IDialogConstants.OK_ID);
    if (editor != null) {
      b.setEnabled(editor.isInputValid());
    }
    return c;
  }
  
  protected void configureShell(Shell setup_shell) {
    super.configureShell(setup_shell);
    setup_shell.setText("Edit O/R Name");
  }
  
  
  protected Point getInitialSize() {
    // The width is 80 average characters, and the height is whatever the shell needs at that
    // width.
    int width = this.convertWidthInCharsToPixels(80);
    return getShell().computeSize(width, SWT.DEFAULT);
  }
  
  public String getORNameString() {
    // Needs the editor built by createDialogArea, and returns the toString form of its current
    // value.
    return (editor.getValue().toString());
  }
  
  private ORNameEditor editor = null;
  private ORName initial_orname = null;
  private boolean pattern = false;
  private Integer fixedForm = -1;
  private static final Logger logger = Logger.getLogger();
}
