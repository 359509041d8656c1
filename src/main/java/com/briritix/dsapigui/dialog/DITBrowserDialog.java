/*
 * Modal JFace dialog that wraps a DITBrowser tree so the user can pick one directory entry, or
 * several, below a base DN. The constructor used sets the mode: a DN or a string to preselect
 * gives single-selection, and an array gives multi-selection. createDialogArea builds an optional
 * info label, the browser and a read-only summary field, installs the initial selection and
 * registers a listener that keeps the summary and the OK button in step through makeUIConsistent.
 * In single mode OK is enabled only for a non-root entry, and a double-click on one accepts at
 * once. main is a command-line harness that binds a directory session, opens the dialog and prints
 * the chosen DNs.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.widgets.DITBrowser;
import com.briritix.dsapigui.widgets.DITContentProvider;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.widgets.VLabel;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DITBrowserDialog extends Dialog {

	/**
	 * Single-selection mode with a DN to preselect; the browser reports the DN it actually
	 * selected, and OK starts enabled only if that equals this one.
	 */
	public DITBrowserDialog(Shell p_shell, String p_title, String p_info, DITContentProvider p_dcp, DN p_base_dn, DN p_single_initial) {
		super(p_shell);
		// Adds resizing to the default shell style so the tree can be enlarged.
		setShellStyle(SWT.RESIZE | getShellStyle());
		info = p_info;
		ditContentProvider=p_dcp;
		baseDN=p_base_dn;
		allowMultiSelection=false;
		title=p_title;
		initialSelectionDN=p_single_initial;
	}

	/**
	 * Single-selection mode preselecting from a string; the selection counts as valid when the
	 * browser returns a non-null DN that is not the root.
	 */
	public DITBrowserDialog(Shell p_shell, String p_title, String p_info, DITContentProvider p_dcp, DN p_base_dn, String p_selection_string) {
		super(p_shell);
		setShellStyle(SWT.RESIZE | getShellStyle());
		info = p_info;
		ditContentProvider=p_dcp;
		baseDN=p_base_dn;
		allowMultiSelection=false;
		title=p_title;
		initialSelectionString=p_selection_string;
	}

	/**
	 * Multi-selection mode. Each initial DN that is neither the base nor below it, or for which
	 * the content provider returns no node info, goes into missingDNs so getMissingDNs can report
	 * it before the dialog opens; a null array leaves the set empty.
	 */
	public DITBrowserDialog(Shell p_shell, String p_title, String p_info, DITContentProvider p_dcp, DN p_base_dn, DN[] p_initial_selections) {
		super(p_shell);
		setShellStyle(SWT.RESIZE | getShellStyle());
		info = p_info;
		ditContentProvider=p_dcp;
		baseDN=p_base_dn;
		allowMultiSelection=true;
		title=p_title;
		initialSelectionDNs=p_initial_selections;
		missingDNs=new HashSet<DN>();
		if (p_initial_selections != null) {
			for (DN dn: p_initial_selections) {
				if ((dn.isDescendantOf(p_base_dn) || dn.equals(p_base_dn))
						&& p_dcp.getNodeInfo(dn) != null)
					{/* ok, we can find this entry */}
				else
					missingDNs.add(dn);
			}
		}
	}

	private Button okButton=null;
	private DN baseDN=null;
	private DITBrowser browser;
	private boolean allowMultiSelection=false;
	private String title=null;
	private String info=null;
	private DN[] initialSelectionDNs=null;
	private String initialSelectionString=null;
	private DN initialSelectionDN=null;
	DITContentProvider ditContentProvider=null;
	/**
	 * Holds the constructor's check until createDialogArea replaces it with the set the browser
	 * returns for the initial selection.
	 */
	Set<DN> missingDNs=null;
	/**
	 * DN the browser settled on for the single-selection initial value.
	 */
	DN actualDN=null;

	private Text selectionText;
	/**
	 * Read by makeUIConsistent in single mode to decide whether OK is enabled.
	 */
	private boolean haveValidSelection=false;

	@Override
	protected Control createDialogArea(Composite p_parent) {
		Composite composite=(Composite)super.createDialogArea(p_parent);

		if (title != null)
			getShell().setText(title);

		if (info != null) {
			VLabel label=new VLabel(composite,SWT.WRAP);
			label.setText(""); // set to empty in case of past content when text updates
			label.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,2,1));
			label.setText(info);
		}

		// FILL_BOTH lets the tree take all spare space, so resizing the shell enlarges the tree
		// rather than the summary row.
		browser=new DITBrowser(composite,ditContentProvider,baseDN,allowMultiSelection);
		GridData gd=new GridData(GridData.FILL_BOTH);
		browser.setLayoutData(gd);

		// Hold "Selection" panel
		Composite c2=new Composite(composite,SWT.NULL);
		c2.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
		GridLayout gl=new GridLayout();
		// Three columns: caption, summary field, and the Clear Selection button that only multi
		// mode adds.
		gl.numColumns=3;
		c2.setLayout(gl);

		VLabel label=new VLabel(c2,SWT.NULL);
		if (allowMultiSelection)
			label.setText("Entries selected");
		else
			label.setText("Selection");

		selectionText=new Text(c2,SWT.BORDER | SWT.READ_ONLY);
		GridData gd2=new GridData(GridData.FILL,GridData.CENTER,true,false);
		selectionText.setLayoutData(gd2);

		if (allowMultiSelection) {
			Button b=new Button(c2,SWT.PUSH);
			b.setText("Clear Selection");
			b.addSelectionListener(
					new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							browser.setSelection(new DN[0]);
						}
					}
			);
		}

		// Install initial selection
		if (allowMultiSelection) {
			// The set returned by the browser replaces the constructor's, so after the area is
			// built getMissingDNs reports what the browser itself could not select.
			missingDNs=browser.setSelection(initialSelectionDNs);
			// In multi mode the summary shows a count, not the DNs.
			selectionText.setText(browser.getSelection().length+"");
		}
		else {
			if (initialSelectionDN != null) {
				// The browser may settle on a different entry than the one requested, so validity
				// is judged by equality with the requested DN.
				actualDN=browser.setSelection(initialSelectionDN);
				haveValidSelection=actualDN.equals(initialSelectionDN);
			}
			else {
				actualDN=browser.setSelection(initialSelectionString);
				// A null or root result, or any exception from the root test, leaves
				// haveValidSelection false and OK disabled.
				try { haveValidSelection= ((actualDN != null) && !actualDN.isRootDN()); } catch (Exception e) { haveValidSelection=false; }
			}
			if (haveValidSelection)
				selectionText.setText(actualDN.toString());
		}

		browser.setDNSelectionListener(new DITBrowser.DNSelectionListener() {
			// Multi mode only refreshes the count. Single mode clears the text and disables OK for
			// an empty list or the root; a double-click on a valid entry calls okPressed, which
			// closes the dialog with OK.
			public void selectionEvent(DN[] dns,boolean isDoubleClick) {
				if (allowMultiSelection) {
					selectionText.setText(dns.length+"");
					makeUIConsistent();
				} else {
					haveValidSelection = (dns.length != 0) && !dns[0].isRootDN();
					selectionText.setText(haveValidSelection ? dns[0].toString() : "");
					if (haveValidSelection && isDoubleClick)
						okPressed();
					else
						makeUIConsistent();
				}
			}
		});

		if (dnComparator != null) {
			// Applied only if setComparator was called before the dialog area is created, that is,
			// before open.
			browser.setComparator(dnComparator);
		}

		// JFace builds the button bar after the dialog area, so okButton is still null and this
		// call returns early; createButtonsForButtonBar repeats it once the button exists.
		makeUIConsistent();

		return composite;
	}

	/** @return null or the missing DNs that were originally selected */
	public DN[] getMissingDNs() {
		// Returns null rather than an empty array when nothing is missing.
		if ((missingDNs == null) || (missingDNs.size() == 0))
			return null;
		return missingDNs.toArray(new DN[]{});
	}

	@Override
	protected void createButtonsForButtonBar(Composite p_parent) {
		// Kept so makeUIConsistent can toggle it; the call below applies the initial
		// single-selection state now that the button exists.
		okButton=createButton(p_parent,IDialogConstants.OK_ID,IDialogConstants.OK_LABEL,true);
		createButton(p_parent,IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL,false);
		makeUIConsistent();
	}

	@Override
	protected Point getInitialSize() {
		// Width hint of 80 average characters and a height hint of 400 pixels are passed to
		// computeSize.
		int width = convertWidthInCharsToPixels(80);
		return getShell().computeSize(width, 400);
	}

	/**
	 * argv[0] goes to the directory session, argv[1] is the base DN, and the rest are initial
	 * selections. Exactly one extra argument opens single mode with it as a string; two or more
	 * open multi mode with each parsed as a DN. Fewer than three arguments, or any failure while
	 * binding or parsing, prints usage and exits.
	 */
	public static void main(String[] argv) {
		DSADITContentProvider dcp;
		BriritixDirectorySession ds=null;
		DN base_dn=null;
		int i;
		DN[] initialSelection=null;

		String info=null;
		try {
			DSapi.initialize();
			ds=new BriritixDirectorySession(argv[0]);
			ds.bind(null);
			base_dn=new DN(argv[1]);
			i=argv.length-2;

			if (i > 1) {
				initialSelection=new DN[i];
				for (int j=0;j<i;j++)
					initialSelection[j]=new DN(argv[2+j]);
			}
			else if (i < 1)
				throw new Exception("Too few arguments");
		}
		catch (Exception ex) {
			System.out.println(ex);
			System.out.println("Usage: DITDialog <presaddr> <base-dn> [<selected-dn>...]");
			return;
		}

		Display display=new Display();
		Shell shell=new Shell(display);

		DITBrowserDialog dlg;
		boolean dn_set=(i > 1);
		info="Base dn=\""+base_dn+"\"\n";

		// Init Dialog
		if (dn_set) {
			info+="multi-selection:";
			for (DN dn: initialSelection) {
				info+="\n  DN:\""+dn+"\"";
			}
			dcp=new DSADITContentProvider(ds,null,null,null);
			dlg=new DITBrowserDialog(shell,"Test DITBrowserDialog",info,dcp,base_dn,initialSelection);
		}
		else {
			info+="single-selection:";
			info+="\n  String:\""+argv[2]+"\"";
			dcp=new DSADITContentProvider(ds,null,null,null);
			dlg=new DITBrowserDialog(shell,"Test DITBrowserDialog",info,dcp,base_dn,argv[2]);
		}

		// Check selections were found in the DSA
		if (dn_set) {
			// Called before open, so this reflects the constructor's check against the content
			// provider.
			DN[] missing=dlg.getMissingDNs();
			if ((missing != null) && (missing.length > 0)){
				System.out.println("The following DNs were missing, or not below "+base_dn+" :");
				for (DN dn: missing) {
					System.out.println("  "+dn);
				}
				// Exits without opening the dialog if any initial DN could not be found.
				return;
			}
		}

		int ok;
		DN[] newSelection;
		ok=dlg.open();
		newSelection=dlg.getSelection();

		if (ok == Window.OK) {
			System.out.println(newSelection.length+" DNs selected");
			for (int j=0;j<newSelection.length;j++) {
				System.out.print((j+1)+": ");
				// The root entry is printed as <World>.
				if (newSelection[j].isRootDN())
					System.out.println("<World>");
				else
					System.out.println(newSelection[j]);
			}
		}
		else
			System.out.println("Cancelled");

		display.dispose();
	}

	/**
	 * Delegates to the browser, so it needs createDialogArea to have run.
	 */
	public DN[] getSelection() {
		return browser.getSelection();
	}

	/**
	 * Multi mode always allows OK, even with nothing selected; single mode allows it only while
	 * haveValidSelection is true. Before the button exists it does nothing.
	 */
	private void makeUIConsistent() {
		if (okButton == null)
			return;

		if (allowMultiSelection) {
			okButton.setEnabled(true);
			return;
		}

		if (!this.haveValidSelection) {
			okButton.setEnabled(false);
			return;
		}

		okButton.setEnabled(true);
		return;
	}


	/** @param comparator  sorting of DITBrowser */
	public void setComparator(Comparator<DN> comparator) {
		// Only stored here; createDialogArea hands it to the browser.
		this.dnComparator = comparator;
	}
	private Comparator<DN> dnComparator;
}
