/*
 * Lets the user type a directory DN into a labelled text field, or pick one with a Pick... button
 * that opens a DIT browser dialog. Every path ends in validateAndCallback: the constructor,
 * setDNToDisplay, the pick handler, and the DelayCheck that each edit starts. validateAndCallback
 * re-parses the text into currentDN, sets the error and warning flags, colours the field and
 * notifies the single change listener. The DITContentProvider controls two things: whether the
 * button is shown, and, when warnOfMissingDN is on, whether a parsed DN is flagged as absent from
 * the directory.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapigui.dialog.DITBrowserDialog;
import com.briritix.swt.DelayCheck;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DNPicker
  extends Composite
{
  private Composite parent;
  private VLabel vlabel;
  private Text dnText;
  private String textForLabel;
  private String textForTooltip;
  private DN currentDN = null;
  private boolean hasError;
  private boolean warning;
  private DelayCheck delayCheck;
  private IChangeListener listener;
  private String currentDisplayedValue;
  private Button pickButton;
  private SelectionListener pickSelectionListener;
  private DITContentProvider ditContentProvider;
  private boolean warnOfMissingDN;
  private boolean allowRootDN = true;

  /**
   * Same as the full constructor with allowRootDN true, so the root DN is accepted.
   */
  public DNPicker(Composite parent, int style, String textForLabel, Integer widthInChars, String textForTooltip, DN currentDN, DITContentProvider ditContentProvider, boolean warnOfMissingDN)
    {
      this(parent,style,textForLabel,widthInChars,textForTooltip,currentDN,ditContentProvider,warnOfMissingDN,true);
    }

  /**
   * Builds a three-column row of label, text and button. currentDN seeds the text, but the closing
   * validation replaces it with whatever that text parses to.
   */
  public DNPicker(Composite parent, int style, String textForLabel, Integer widthInChars, String textForTooltip, DN currentDN, DITContentProvider ditContentProvider, boolean warnOfMissingDN, boolean allowRootDN)
    {
    super(parent,style);
    this.parent = parent;
    this.pickSelectionListener = null;
    this.listener = null;
    this.warning = false;
    this.textForLabel = textForLabel;
    this.currentDN = currentDN;
    this.textForTooltip = textForTooltip;
    this.ditContentProvider = ditContentProvider;
    this.warnOfMissingDN = warnOfMissingDN;
    this.allowRootDN = allowRootDN;

    SWTUtil.setGridLayout(this,3);

    vlabel = new VLabel(this,SWT.NONE);
    vlabel.setText(textForLabel);

    // A null width leaves the label at its natural size; otherwise the minimum and preferred
    // widths are both set from the character count.
    if (widthInChars != null) {
      GridData gd = new GridData(SWT.LEFT,SWT.CENTER,false,false);
      gd.minimumWidth = SWTUtil.convertWidthInCharsToPixels(vlabel,widthInChars.intValue());
      gd.widthHint = SWTUtil.convertWidthInCharsToPixels(vlabel,widthInChars.intValue());
      vlabel.setLayoutData(gd);
    }
    dnText = new Text(this,SWT.BORDER);
    dnText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    currentDisplayedValue = (currentDN == null)?"":currentDN.toString();
    dnText.setText(currentDisplayedValue);
    dnText.setToolTipText(textForTooltip);
    delayCheck = new DelayCheck() {
	// Validation is skipped once the text widget is gone, so a run after disposal touches nothing.
	public void run() {
	    if (SWTUtil.isWidgetThere(dnText)) {
	      validateAndCallback();
	    }
	}
      };
    dnText.addModifyListener(new ModifyListener() {
	public void modifyText(ModifyEvent e) {
	    delayCheck.start();
	}
      });

      pickButton = new Button(this,SWT.PUSH);
      pickButton.setText("Pick...");
      pickButton.setToolTipText("Select a DN by browsing the directory");
      pickButton.setLayoutData(new GridData(SWT.END,SWT.CENTER,false,false));
      setPickButtonListener();

      validateAndCallback();
  }

  /**
   * Swaps in the new provider and returns the previous one; setPickButtonListener then shows or
   * hides the button to match, and null hides it.
   */
  public DITContentProvider setDITContentProvider(DITContentProvider ditContentProvider)
    {
      DITContentProvider old = this.ditContentProvider;
      this.ditContentProvider = ditContentProvider;
      setPickButtonListener();
      return old;
    }

   /**
    * Any earlier listener is removed before a new one is added, so one click never opens two
    * dialogs.
    */
   private void setPickButtonListener()
    {
      if (!SWTUtil.isWidgetThere(pickButton))
	{
	return;
      }

      if (pickSelectionListener != null) {
	pickButton.removeSelectionListener(pickSelectionListener);
	pickSelectionListener = null;
      }
      if (ditContentProvider == null) {
	//Hide the button
	pickButton.setVisible(false);
	((GridData)pickButton.getLayoutData()).exclude = true;
	pickButton.getParent().layout();
	return;
      }
      pickButton.setVisible(true);
      ((GridData)pickButton.getLayoutData()).exclude = false;
      pickButton.getParent().layout();
      // The enclosing composite is laid out too, so the row is resized when the button reappears.
      getParent().layout();

      pickSelectionListener = new SelectionAdapter() {
	  public void widgetSelected(SelectionEvent e)
	  {
	    DITBrowserDialog dd = new DITBrowserDialog(
	      parent.getShell(),
	      "Choose a DN for " + textForLabel,
	      textForTooltip,
	      ditContentProvider,
	      null, //Initial selection is by DN
	      currentDN);

	    int res = dd.open();
	    if (res == Window.CANCEL) {
	      return;
	    }
	    // Only the first selected DN is used; an empty selection clears the field.
	    DN[] sels = dd.getSelection();
	    if (sels.length == 0) {
	      currentDisplayedValue = "";
	    }
	    else {
	      currentDisplayedValue = sels[0].toString();
	    }
	    // Setting the text also fires the modify listener and starts the delayed check; the direct
	    // call below validates at once.
	    dnText.setText(currentDisplayedValue);
	    validateAndCallback();
	  }
	};
      pickButton.addSelectionListener(pickSelectionListener);
    }

    /**
     * setText fires the modify listener, so the pending delayed check is cancelled and validation
     * runs immediately. currentDN is then rebuilt from the text just written.
     */
    public void setDNToDisplay(DN dn)
    {
      currentDN = dn;
      currentDisplayedValue = (dn==null)?"":dn.toString();
      dnText.setText(currentDisplayedValue);
      delayCheck.cancel();
      validateAndCallback();
    }
  /**
   * Each run starts clean: currentDN stays null unless the text parses. The message stays the
   * invalid-DN text unless a root DN is refused. Only a parse failure or a refused root DN sets
   * hasError. A DN the provider cannot read (getNodeInfo returns null) sets only warning, so
   * isValid stays true. Example: with allowRootDN false, text that parses to the root DN gives
   * hasError true, currentDN null and the empty-value message.
   */
  private void validateAndCallback()
  {
      if (!SWTUtil.isWidgetThere(dnText)) {
	return;
      }
      hasError = false;
      warning = false;
      currentDisplayedValue = dnText.getText();
      String errorMessage = null;

      currentDN = null;
      errorMessage = "\"" + currentDisplayedValue + "\" is not a valid DN";
      try {
	currentDN = new DN(currentDisplayedValue);
	if (!allowRootDN && currentDN.isRootDN()) {
	  errorMessage = "An empty value is not allowed";
	  currentDN = null;
	  // Throwing sends the refused root DN into the same catch that sets hasError.
	  throw new BadDNException("root DN not allowed");
	}
	if (warnOfMissingDN && ditContentProvider != null) {
	  if (ditContentProvider.getNodeInfo(currentDN) == null) {
	    warning = true;
	  }
	}
      }
      catch (BadDNException e) {
	hasError = true;
      }

      SWTUtil.showErrorColors(dnText,hasError,warning,
	textForTooltip,
	errorMessage,
	"\"" + currentDisplayedValue + "\" does not exist in the directory");

      SWTUtil.showErrorColors(dnText,hasError,warning);
      if (listener != null) {
	listener.updateOccurred();      
      }
  }

    /**
     * Reflects the last validation only; a warning on its own still counts as valid.
     */
    public boolean isValid()
    {
      return !hasError;
    }

    /**
     * Null when the last validation failed, including when a root DN was refused.
     */
    public DN getDN()
    {
      return currentDN;                  
    }

    /**
     * Unlike setDNToDisplay, this only changes the text, and d must not be null. currentDN and the
     * flags change only when the delayed check started by the modify listener runs validation.
     */
    public void setDN(DN d)
    {
      dnText.setText(d.toString());
    }

  /**
   * Holds one listener at a time. The new one replaces the old, which is returned, and null stops
   * notifications.
   */
  public IChangeListener setChangeListener(IChangeListener l)
    {
      IChangeListener old = listener;
      listener = l;
      return old;
    }

  public boolean hasWarning()
  {
      return warning;
  }
}
