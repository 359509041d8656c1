package com.briritix.dsapigui.ditbrowser;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.util.EntryInfo;
import com.briritix.swt.SWTTask;
import com.briritix.swt.SWTUtil;
import com.briritix.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/** The widget class for the DIT browser.

    - Entries shown in the tree are kept in a hash table keyed by DN,
      so that they can be found without walking the tree widget.
    - When <code>isBrowse</code> is set the tree is virtual and its
      items are filled in lazily as SWT asks for them.
*/
public abstract class TreeBrowser extends Composite {
  protected static final Logger logger=Logger.getLogger();
  public static class IconInfo { 
    public Image icon;
    public String tooltip;  
  }

  public IBrowserView view=null;
  public final boolean isBrowse;
  public final boolean useIcons;

  public Tree tree=null;
  private TreeEditor rdn_editor=null;
  private DITBrowserEntry last_selected_entry=null;
  private long last_selected_time=0;
  
  private HashMap<DN,DITBrowserEntry> entries=new HashMap<DN,DITBrowserEntry>();
  private HashSet<DN> to_expand=new HashSet<DN>();
  private DN[] to_select=null;
  private DN to_select_dn=null;
  public DN baseDN;

  public TreeBrowser(IBrowserView view,Composite parent,boolean isBrowse,boolean useIcons,int style) {
    super(parent,style);

    setLayout(new FillLayout());
    this.view = view;
    this.isBrowse=isBrowse;
    this.useIcons=useIcons;

    createTreeWidget();
    tree.setMenu(new Menu(tree.getShell(),SWT.POP_UP));
  }

  void createTreeWidget() {
    tree = new Tree(this,SWT.BORDER | (isBrowse?SWT.VIRTUAL:SWT.NONE));
    // Lets code that only holds the Tree reach this browser.
    tree.setData(this);
    tree.setLinesVisible(SWTUtil.SWT_TREE_LINES_VISIBLE);
    if(isBrowse) {
      tree.addListener(SWT.SetData, new Listener() {
        public void handleEvent(Event event) {
          new DITBrowserEntry((TreeItem)event.item);
        }
      });
    }
    tree.addMouseTrackListener(new MouseTrackAdapter() {
      public void mouseHover(MouseEvent event) {
        TreeItem item = tree.getItem(new Point(event.x,event.y));
        String s = null;
        if (item!=null) {
          DITBrowserEntry i = (DITBrowserEntry)item.getData();
          if (i!=null)  s = i.tooltip;
        }
        // A null tip is always set, which clears the tooltip. A non-null tip is set only when it
        // differs from the current one.
        if (s==null || !s.equals(tree.getToolTipText())) {
          tree.setToolTipText(s);
        }
      }
    });
    tree.addTreeListener(new TreeAdapter() {
      public void treeCollapsed(TreeEvent e) {
        if(!isBrowse) return;// Only virtual trees care
        DITBrowserEntry entry = (DITBrowserEntry)e.item.getData();
        if(entry==null) return;
        entry.setClosed();
        // If nothing is selected any more, clear the view panel
        if(tree.getSelection().length ==0)view.displayEntry(null);
      }
      public void treeExpanded(TreeEvent e) {
        if(!isBrowse) return;// Only virtual trees care
        DITBrowserEntry entry = (DITBrowserEntry)e.item.getData();
        if(entry==null) return;
        entry.setExpandedRecurse();
      }
    });
    tree.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Any selection made in the widget drops the pending DN to select.
        setToSelectDN(null);
        if (e.item==null) return;
        final DITBrowserEntry entry = (DITBrowserEntry)e.item.getData();
        if (entry==null) return;

        // Selecting the same entry again shortly afterwards starts editing its RDN
        if (entry==last_selected_entry && System.currentTimeMillis() < last_selected_time + 1500) {
          // Resetting here means a third quick selection does not open another editor.
          last_selected_entry = null;
          if (!SWTTask.isDrag()) {
            SWTTask.foregroundExec(new Runnable() { public void run() {
              if (!SWTTask.isDrag()) editRDN(entry);
            }});
          }
        } else if(entry.getDN()!=null) {
          last_selected_entry = entry;
          last_selected_time  = System.currentTimeMillis();
          // No DN is shown while a drag is in progress. The drag state is checked again when the
          // deferred task runs.
          final DN dn = SWTTask.isDrag()?null:entry.getDN();
          SWTTask.foregroundExec( new Runnable() { public void run() {
            TreeItem[] selitems=tree.getSelection();
            // The selection may have changed before this deferred task runs, or several items may
            // be selected. Either way the panel is left as it is.
            if(selitems.length!=1 || selitems[0]!=e.item) {
              return;
            }
            view.displayEntry(SWTTask.isDrag()?null:dn);
          }});
        }
        else
          view.setStatusText(((TreeItem)(e.item)).getText());
      }
    });
    rdn_editor = new TreeEditor(tree);
    rdn_editor.horizontalAlignment = SWT.LEFT;
    rdn_editor.grabHorizontal = true;
  }

  /** Select the tree item of the entry and remember its DN */
  public void selectTreeItem(DITBrowserEntry entry) {
    tree.setSelection(new TreeItem[] { entry.getTreeItem() });
    setToSelectDN(entry.getDN());
  }

  /** Enables or disables the tree */
  public void setEnabled(boolean f) {
    tree.setEnabled(f);
  }

  /*-------------------------------------------------------------*/

  public boolean isFlaggedToExpand(DN dn) {
    // The flag is consumed, so each flagged DN is reported only once.
    return to_expand.remove(dn);
  }

  public void flagToExpand(DN dn) {
    to_expand.add(dn);
  }

  /** Flag all the expanded items in the tree under the @a parent to
      expand automatically during the next reload */
  public void flagAllExpandedDNs(TreeItem parent) {
    // The recursion only descends through open items, so children of closed items are never
    // flagged.
    if(!parent.getExpanded()) return;// We don't care about closed items
    // Flag the current DN
    DITBrowserEntry entry = (DITBrowserEntry)parent.getData();
    if(entry!=null) to_expand.add(entry.getDN());
    // Check the children
    for(TreeItem child : parent.getItems()) {
      if(child!=null) flagAllExpandedDNs(child);
    }
  }

  public boolean isInSelectionPath(DN dn) {
    if(to_select==null) return false;
    int l = dn.getRDNCount();
    // A DN with at least as many RDNs as the target has is deeper than the target, so it cannot be
    // on its path.
    if(l>=to_select.length) return false;
    return to_select[l].equals(dn);
  }

  public DN getToSelectDN() {
    return to_select_dn;
  }

  private void setToSelectDN(DN dn) {
    // Setting the same DN again keeps the existing path array.
    if(dn==null && to_select_dn==null) return;
    if(dn!=null && dn.equals(to_select_dn)) return;
    to_select_dn = dn;
    if(to_select_dn==null) {
      // An empty array, not null, so select() still runs its flag clearing.
      to_select = new DN[0];
      return;
    }
    // Path of DNs from the root down to the DN to select
    to_select = new DN[to_select_dn.getRDNCount() + 1];
    // Slot l ends up holding the ancestor with l RDNs. isInSelectionPath indexes the array by RDN
    // count, so the order must stay root first. For a DN with 3 RDNs the array has 4 slots: slot 3
    // is the DN itself and slot 0 is the root.
    to_select[to_select.length-1] = to_select_dn;
    for(int l=to_select.length-2;l>=0;l--) {
      to_select[l] = to_select[l+1].getParentDN();
    }
  }

  public DN getSelectedDN() {
    DN dn = null;
    if(tree.getSelectionCount()>0) {
      TreeItem item = tree.getSelection()[0];
      if(item!=null) {
        DITBrowserEntry e = (DITBrowserEntry)item.getData();
        if(e!=null) dn = e.getDN();
      }
    }
    return dn;
  }

  /** Select <code>DN</code>.
   
      <p> If <code>isBrowse</code> was specified in the constructor,
      then this method will in the event that the specified <code>dn</code>
      is not loaded, load the corresponding hierachy until this DN is
      avaliable.
      
      <p> In the event <code>isBrowse</code> is not set, however,
      no actual operation is performed to load the entry if it is not
      loaded.
      
      <p> In order to select an entry and specify whether or not
      to clear the DNs already flagged for expansion, use the method
      <code>select(DN dn,boolean includeSelf,boolean clearExpanded)</code>
      
      @param dn The <code>DN</code> to select when possible.
      @param includeSelf Whether or not to flag the entry itself for
            expansion as well as its parents.
   */
  public void select(DN dn,boolean includeSelf) {
    select(dn, includeSelf, true);
  }

  /** Same as <code>select(dn,includeSelf)</code>, but includes a 
      <code>clearExpanded</code> boolean value to indicate if the
      DNs already flagged for expansion should be cleared or not.
      This is called internally by <code>select(dn,includeSelf)</code>
      */
  public void select(DN dn,boolean includeSelf,boolean clearExpanded) {
    setToSelectDN(dn);
    // to_select stays null until a non-null DN has been set. After that, clearing leaves an empty
    // array, so select(null) then only clears the expansion flags.
    if(to_select==null) return;// This object is not designed to unset the
    // selection, i.e. select(null)
    int end = to_select.length - (includeSelf?1:2);
    if(clearExpanded) to_expand.clear();
    for(int i=end;i>=0;i--)
      to_expand.add(to_select[i]);

    if(dn==null) return;// Nothing to select
    if(isBrowse) view.getCache().loadUpWholePathTo(dn);// Up the whole tree

    // Apparently we've received reset() before select(...)!
    if(!SWTUtil.isWidgetThere(tree) || tree.getItemCount()==0) return;

    // Walk down the tree along the selection path
    TreeItem item = tree.getItem(0);
    while(true) {
      DITBrowserEntry entry = (DITBrowserEntry)item.getData();
      // The walk ends at the first item that has no data yet. Creating the entry only fills that
      // item.
      if(entry==null) {  // No data for a TreeItem (beginning of a virtual branch)
        new DITBrowserEntry(item);// Fill it
        return;
      }
      else { // Item has its entry data
        if(to_select_dn.equals(entry.getDN())) {
          selectTreeItem(entry);
          return;
        } else if(isFlaggedToExpand(entry.getDN()) && item.getExpanded()==false) {
          entry.setExpanded();
          return;
        } else {
          // Now that tree is expanded properly, test for children.
          if (isBrowse) {
            // If the subtree isn't loaded, don't worry about it.
            if(entry.children==null) break;
            int i=0;
            for(i=0;i<entry.children.length;i++) {
              // Children may hold objects other than DNs. Index i is used as the tree item index,
              // so the children order must match the item order.
              if(entry.children[i] instanceof DN && isInSelectionPath((DN)entry.children[i]))
                break;
            }
            if(i<entry.children.length) {// Child i is in the selection path
              item = item.getItem(i);
              continue;// Loop again with this item set
            }
          } 
          else {
            boolean found=false;
            for (TreeItem i : item.getItems()) {
              entry = (DITBrowserEntry)i.getData();
              if (entry!=null && entry.getDN()!=null && isInSelectionPath(entry.getDN())) {
                item = i;
                found=true;
                break;
              }
            }
            if (found) continue;
          }
          break;
        }
      }
    }
    // The path could not be followed any further: refresh the entry to select
    view.getCache().refresh(to_select_dn);
  }

  public Menu getMenu() {
    return tree.getMenu();
  }

  public void addMenuDetectListener(MenuDetectListener l) {
    tree.addMenuDetectListener(l);
  }

  /*-------------------------------------------------------------*/

  private void clear_tree() {
    entries.clear();
    tree.removeAll();
    to_expand.clear();
    setToSelectDN(null);
    tree.setSelection(new TreeItem[]{});
  }

  private void start_tree(DN baseDN) {
    this.baseDN = baseDN;
    // One root item with no data. In a virtual tree SWT fills it through SetData.
    tree.setItemCount(1);
    tree.setSelection(new TreeItem[] { tree.getItem(0) });
  }

  /** Reset the tree with its <code>baseDN</code> as the
       base DN to start the tree.
   
     <p> A list of entries to show can be given with
         <code>reset(baseDN,List)</code>.
        
     @param baseDN The <code>DN</code> to begin the tree. If it is
         <code>null</code>, <code>getBaseDN()</code> is used.
        
    */
  public void reset(DN baseDN) {
    if(baseDN==null) baseDN=getBaseDN();
    clear_tree();
    start_tree(baseDN);
  }

  /** Reset the tree with the given base DN and list of entries.
   
      <p> This is not possible if <b><code>isBrowse</code></b> is 
          <code>true</code>.
        
      @param baseDN The DN to be used as base DN. 
          If it is <code>null</code>, <code>getBaseDN()</code>
          will be used.
         
      @param list A list of <code>EntryInfo</code> entries to
          display.
    */
  public void reset(DN baseDN,List<EntryInfo> list) {
    if(baseDN==null) baseDN=getBaseDN();
    // A virtual tree only fills its items lazily, so a fixed list of entries is refused.
    if(isBrowse) throw logger.fatal("Can't handle List<EntryInfo> in a VIRTUAL TreeBrowser");
    clear_tree();
    this.baseDN = baseDN;
    for(EntryInfo ei:list) {
      new DITBrowserEntry(this,ei);
    }
  }

  public DITBrowserEntry getBrowserEntry(DN dn) {
    return entries.get(dn);
  }

  public void entryAdded(DITBrowserEntry entry) {
    // A second entry with the same DN replaces the first in the lookup table.
    entries.put(entry.getDN(),entry);
  }

  public void entryRemoved(DITBrowserEntry entry) {
    DN dn = entry.getDN();
    // Removes the mapping only if it still points to this entry, so a newer entry under the same
    // DN is kept.
    if(entries.get(dn)==entry) entries.remove(dn);
  }

  /** Creates a temporary edit box to modify the RDN of the
      specified entry.

      @param entry The entry to modify.
  */
  private void editRDN(final DITBrowserEntry entry) {
    if(entry==null) return;
    // The base DN's RDN cannot be edited.
    if(entry.getDN().equals(baseDN)) {
      return;
    }

    final DN dn = entry.getDN();
    RDN rdn = dn.getRDN();
    final Text text = new Text(tree,SWT.NONE);
    text.setText(rdn.toString());
    text.selectAll();
    text.setFocus();
    text.addFocusListener(new FocusAdapter() {
      // Losing focus discards the edit without renaming.
      public void focusLost(FocusEvent event) {
        text.dispose();
      }
    });
    text.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent event) {
        switch(event.keyCode) {
          case SWT.CR:
            try {
              RDN rdn=new RDN(text.getText());
              renameEntry(dn, rdn);
            } catch(BadDNException e) {
              view.errorDialog("You entered an invalid RDN!\n  "+text.getText());
            }
            // The editor is closed after an invalid RDN as well, so the typed text is lost once
            // the error dialog has been shown.
            text.dispose();
            break;
          case SWT.ESC:
            text.dispose();
            break;
        }
      }
    });

    rdn_editor.setEditor(text,entry.getTreeItem());
  }

  public abstract DN getBaseDN();

  /** Called when the tree wants an entry to be renamed.  
      
      @param dn The original DN of the entry to rename.
      @param rdn The new RDN of the entry.
   */
  public abstract void renameEntry(DN dn,RDN rdn);

}
