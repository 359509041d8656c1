/*
 * Links each tree item of a TreeBrowser to a DN, a child list and a tooltip. It keeps the item's
 * text, icon, colour and expansion in step with DITCache watcher callbacks. Entries are made three
 * ways: lazily from an existing tree item, using the parent entry's children array at the same
 * index; from a DN, building missing ancestors up to the browser's base DN; or from an EntryInfo
 * in non-browse trees. Each way ends in setup. For entries with a DN, setup registers them with
 * the browser, adds a dispose listener that unregisters them, and can attach a data watcher.
 * Expanding attaches a search watcher whose results replace the children while keeping unchanged
 * leading items. It may also recurse or follow the pending selection.
 */
package com.briritix.dsapigui.ditbrowser;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.util.EntryInfo;
import com.briritix.dsapigui.DITCache;
import com.briritix.dsapigui.DsapiGuiUtils;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.SWTUtil;
import com.briritix.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.TreeItem;

public class DITBrowserEntry implements DisposeListener {

  /**
   * The tree's data must be the TreeBrowser, and for non-root items the parent item's data must be
   * its DITBrowserEntry.
   */
  public DITBrowserEntry(TreeItem ti) {
    tree_item = ti;
    brow = (TreeBrowser) tree_item.getParent().getData();
    
    String message = null;
    boolean bad = false;

    TreeItem parent_ti = tree_item.getParentItem();
    if (parent_ti == null) {
      dn = brow.baseDN;
    }
    else {
      DITBrowserEntry pe = (DITBrowserEntry) parent_ti.getData();
      // The item's position among its siblings picks the matching element of the parent's children
      // array, which may be a DN, a message string or an Exception.
      int i = parent_ti.indexOf(tree_item);
      if (i < pe.children.length) {
	Object ob = pe.children[i];
	if (ob instanceof com.briritix.dsapi.DN)
	  dn = (DN) ob;
	else if (ob instanceof String) {
	  message = (String) ob;
	  dn = null;
	}
	else if (ob instanceof Exception) {
	  Exception ex = (Exception) ob;
	  // The text is joined to itself with a newline, so setup shows it as the label and again as
	  // the tooltip.
	  message = ex.getClass().getSimpleName()+": "+ex.getMessage();
	  message += "\n" + message;
	  bad = true;
	  dn = null;
	}
	else {
	  message = "Bad object: "+ob.getClass().getSimpleName();
	  bad = true;
	  dn = null;
	}
      }
      else {
	// Reached when the parent's children array is shorter than the item's index.
	message = "INTERNAL ERROR";
	bad = true;
	dn = null;
      }
    }

    // Only items with a DN can have children; an expanded state is restored for DNs the browser
    // has flagged.
    boolean isLeaf = true;
    boolean isExpanded = false;
    if (dn != null) {
      isLeaf = false;
      if (brow.isFlaggedToExpand(dn)) {
	isExpanded = true;
      }
    }
    setup(message, bad, isLeaf, isExpanded, false);
  }

  /**
   * Builds a placeholder item for dn, creating ancestor entries recursively through getParentDBE
   * and expanding each parent. Throws BadDNException when dn is neither the base nor below it.
   * Such entries are italic and get no data watcher.
   */
  private DITBrowserEntry(TreeBrowser tb, DN dn_arg) throws com.briritix.dsapi.BadDNException {
    brow = tb;
    dn = dn_arg;
    if (dn.equals(brow.baseDN)) {
      tree_item = new TreeItem(tb.tree, SWT.NONE);
      tb.tree.setSelection(new TreeItem[] {tree_item});
    }
    else
      if (dn.isDescendantOf(brow.baseDN)) {
	DITBrowserEntry p = getParentDBE(dn.getParentDN());
	tree_item = new TreeItem(p.tree_item, SWT.NONE);
	p.tree_item.setExpanded(true);
      }
      else
	throw new com.briritix.dsapi.BadDNException("Outside subtree");
    setup(null, false, false, false, true);
  }

  private DITBrowserEntry getParentDBE(DN dn) throws com.briritix.dsapi.BadDNException {
    // Reuses the browser's registered entry for dn when there is one; otherwise it builds the
    // chain of ancestors.
    DITBrowserEntry dbe = brow.getBrowserEntry(dn);
    if (dbe != null) {
      return dbe;
    } else {
      return new DITBrowserEntry(brow, dn);
    }
  }

  /**
   * For non-browse trees only. An EntryInfo with text becomes a message item under the item for
   * its DN and has no DN itself. Otherwise the entry goes under its parent DN, or at the root when
   * it is the base DN.
   */
  public DITBrowserEntry(TreeBrowser tb, EntryInfo ei) {
    brow = tb;
    if (brow.isBrowse) {
      throw logger.fatal("Can't call DITBrowserEntry(TreeBrowser, EntryInfo)"+
			   " for a browse TreeBrowser");
    }

    DN parent_dn = ei.dn;
    if (ei.text == null) {
      if (ei.dn.equals(brow.baseDN)) {
	parent_dn = null;
      }
      else {
	parent_dn = ei.dn.getParentDN();
      }
      dn = ei.dn;
    }
    else {
      dn = null;  // Do not allow dn info for "exception entries".
    }
    data = ei.data;

    try {
      if (parent_dn == null) {
	tree_item = new TreeItem(tb.tree, SWT.NONE);
	tb.tree.setSelection(new TreeItem[] {tree_item});
      }
      else {
	DITBrowserEntry parent = getParentDBE(parent_dn);
	tree_item = new TreeItem(parent.tree_item, SWT.NONE);
	parent.tree_item.setExpanded(true);
      }
      if (ei.text == null) {
	setup(null, false, true, false, false);
      } else {
	setup(ei.text, false, false, false, false);
      }
    } catch (com.briritix.dsapi.BadDNException e) {
      // A DN outside the base subtree makes getParentDBE throw, so the entry is attached under the
      // base item with an explanatory message instead.
      try {
	DITBrowserEntry dbe = getParentDBE(brow.baseDN);
	tree_item = new TreeItem(dbe.tree_item, SWT.NONE);
	String message = "Outside subtree: "+ei.dn+"\n";
	message += "This entry cannot be displayed as its DN is outside of the displayed subtree.";
	setup(message, false, true, false, false);
      } catch (com.briritix.dsapi.BadDNException e2) {
        throw logger.unexpected(e2);
      }
    }
  }

  private void setup(String message, boolean bad, boolean isLeaf, boolean isExpanded, boolean italic) {
    // Item data points back to this entry; the lazy constructor and followSelection find child
    // entries this way.
    tree_item.setData(this);
    if (dn != null) {
      tree_item.addDisposeListener(this);
      brow.entryAdded(this);
    }
    if (message != null) {
      // Text after the first newline becomes the tooltip and only the first line is shown. For
      // example, "A\nB" shows A with tooltip B.
      int i = message.indexOf("\n");
      if (i >= 0) {
	tooltip = message.substring(i+1);
	message = message.substring(0, i);
      }
      tree_item.setText(message);
    }
    else {
      tree_item.setText(getLabel());
    }
    if (italic){
      setupFonts();
      tree_item.setFont(italic_font);
    }
    if (bad) {
      setRedText(true);
    }
    if (brow.useIcons) {
      // Until data arrives, a message-less entry gets the missing icon, a bad message the error
      // icon, and any other message the warning icon.
      tree_item.setImage((message == null) ? 
			 DsapiGuiUtils.missingIcon : 
			 (bad ? DsapiGuiUtils.errorIcon : DsapiGuiUtils.warnIcon));
    }
    if (brow.isBrowse) {
      if (isLeaf) {
	setAsLeaf(true);
      }
      else if (isExpanded) {
	setExpanded();
      }
      else {
	setClosed();
      }

      if (dn != null && brow.isInSelectionPath(dn))
        followSelection(false);
          
    }
    // Placeholder entries and entries without a DN get no watcher. The watcher later replaces the
    // label, icon, tooltip and leaf state from cache data.
    if (dn != null && !italic && (brow.useIcons || brow.isBrowse)) {
      brow.view.getCache().addWatcher(dn, 
        new DITCache.EntryDataWatcher(tree_item) {
	
	public void result(DN dn, DITCache.EntryData data, boolean leaf) {
	  // Results can arrive after the item has gone.
	  if (tree_item == null || tree_item.isDisposed()) {
	    return;
	  }
	  // updateDN accepts only an equal DN; any other DN is fatal.
	  DITBrowserEntry.this.updateDN(dn);
	  tree_item.setText(getLabel());
	  tooltip = null;
	  if (brow.isBrowse) {
	    setAsLeaf(leaf);
	  }
	  if (brow.useIcons) {
	    TreeBrowser.IconInfo ii = new TreeBrowser.IconInfo();
	    brow.view.getIconInfo(dn, data, leaf, ii);
	    tooltip = ii.tooltip;
	    // Falls back to the error icon when the view supplies none.
	    if (ii.icon == null) {
	      ii.icon = DsapiGuiUtils.errorIcon;
	    }
	    tree_item.setImage(ii.icon);
	  }
	  setRedText(false);
	}
	public void missing(DN dn, boolean glue) {
	  if (brow.isBrowse) {
	    // A glue entry stays expandable, while any other missing entry becomes a leaf.
	    setAsLeaf(!glue);
	  }
	  if (brow.useIcons) {
	    tree_item.setImage(glue ? 
			       DsapiGuiUtils.glueIcon : 
			       DsapiGuiUtils.errorIcon);
	  }
	  setRedText(true);
	  tooltip = "Entry not available";
	}
	public void error(DN dn, DSAPIException ex) {
	  if (brow.useIcons) {
	    tree_item.setImage(DsapiGuiUtils.errorIcon);
	  }
	  setRedText(true);
	  if (ex == null) {
	    tooltip = "(null exception)";
	  }
	  else {
	    tooltip = ex.getClass().getSimpleName()+": "+ex.getMessage();
	  }
	}
      });
    }
  }

  private void setRedText(boolean red) {
    // The colour is fetched once and shared by all entries, and a null foreground restores the
    // default.
    if (colour_red == null) {
      colour_red = SWTResourceManager.getColor(SWT.COLOR_RED);
    }
    if (red) {
      tree_item.setForeground(colour_red);
    } 
    else {
      tree_item.setForeground(null);
    }
  }

  private static Color colour_red = null;
  
  private void setAsLeaf(boolean isLeaf) {
    // Becoming a leaf drops all child items, and becoming a non-leaf with no items adds the
    // placeholder through setClosed. Other cases are left unchanged.
    boolean hasAnyChildren = (tree_item.getItemCount() != 0);
    if (isLeaf && hasAnyChildren) {
      tree_item.setItemCount(0);
    } 
    else {
      if (!isLeaf && !hasAnyChildren) {
	setClosed();
      }
    }
  }

  public void setClosed() {
    if (tree_item.getItemCount() > 0) {
      // On GTK, old items are cleared by growing to two and disposing the first, which leaves one.
      // Other platforms set the count to zero.
      if(SWTUtil.isGTK){
        tree_item.setItemCount(1);
        tree_item.setItemCount(2);
        tree_item.getItem(0).dispose();
      }else{
        tree_item.setItemCount(0);
      }
    }
    // A single "Searching ..." child gives the collapsed item an expander. Dropping the search
    // watcher makes the next expand start a new search.
    children = new Object[] {"Searching ..."};
    tree_item.setItemCount(1);
    tree_item.setExpanded(false);
    if (search_watcher != null) {
      search_watcher.dispose();
      search_watcher = null;
    }
  }

  public void setExpanded() {
    setExpandedRecurse(false);
  }

  public void setExpandedRecurse() {
    setExpandedRecurse(true);
  }

  /**
   * With recurse0 true, expansion continues down through each child that is the only child of its
   * parent.
   */
  public void setExpandedRecurse(boolean recurse0) {
    // Ensures the placeholder child exists while search results are pending.
    if (tree_item.getItemCount() == 0) {
      setClosed();
    }
    if (search_watcher == null) {
      search_watcher = new DITCache.SearchWatcher(tree_item) {
	boolean recurse = recurse0;
	public void result(DN dn, DN[] children_dn, String[] children_errors, DSAPIException ex) {
	  if (tree_item == null || tree_item.isDisposed()) {
	    return;
	  }
	  // Children are ordered as exception first, then child error messages, then child DNs. For
	  // example, 2 DNs, 1 error and an exception give 4 entries.
	  int num = children_dn.length + children_errors.length + (ex == null ? 0 : 1);
	  Object[] newkids = new Object[num];
	  int n = 0;
	  if (ex != null) {
	    newkids[n++] = ex;
	  }
	  for (int i = 0; i < children_errors.length; i++) {
	    String message = children_errors[i]+"\n"+ children_errors[i];
	    newkids[n++] = message;
	  }
	  for (int i = 0; i < children_dn.length; i++) {
	    newkids[n++] = children_dn[i];
	  }
	  int m = 0;
	  if (children != null) {
	    // m counts the leading children that are unchanged, so their items and entries survive.
	    for (m = 0; m < children.length && m < newkids.length; m++) {
	      if (!children[m].equals(newkids[m])) {
		break;
	      }
	    }
	    int numberOfTreeItems = tree_item.getItemCount();
	    // We might have reduced our children, so we can't iterate up to numberOfTreeItems
	    if(children.length < numberOfTreeItems)
	      numberOfTreeItems = children.length;
	    // Before items from m onward are removed, expanded DN items among them are flagged so
	    // their entries can reopen when recreated.
	    for (int i = m; i < numberOfTreeItems; i++) {
	      if (children[i] instanceof com.briritix.dsapi.DN) {
		brow.flagAllExpandedDNs(tree_item.getItem(i));
	      }
	    }
	  }
	  // On Motif, when nothing is kept, the count is reset by growing to two items and disposing
	  // the first instead of setting it to m.
	  if(m == 0 && SWTUtil.isMotif){
	    tree_item.setItemCount(1);
	    tree_item.setItemCount(2);
	    tree_item.getItem(0).dispose();
	  }else{
	    tree_item.setItemCount(m);
	  }
	  children = newkids;
	  // Items past m start with no entry attached.
	  tree_item.setItemCount(children.length);
	  tree_item.setExpanded(true);
	  // Recurses only when the single child is a DN, creating its entry if its item has none yet.
	  if (recurse && children_dn.length == 1 && children.length == 1) {
	    TreeItem ti = tree_item.getItem(0);
	    DITBrowserEntry dbe = (DITBrowserEntry) ti.getData();
	    if (dbe == null) {
	      dbe = new DITBrowserEntry(ti);
	    }
	    dbe.setExpandedRecurse(true);
	  }
	  // Later results from the same watcher do not recurse again.
	  recurse = false;
	  if (brow.isInSelectionPath(dn)) {
            followSelection(false);
          }
	}
      };
      brow.view.getCache().addWatcher(dn, search_watcher);
    }
    tree_item.setExpanded(true);
  }

  /**
   * Walks toward the browser's pending selection. If this item holds the target DN it is selected;
   * otherwise the walk passes to the first child DN on the selection path, opening the item first
   * when expand is set. A child without an entry gets one, and its setup continues the walk.
   */
  private void followSelection(boolean expand) {
    if (expand && brow.isFlaggedToExpand(dn)) {
      setExpanded();
    }
    if (brow.getToSelectDN().equals(dn)) {
      brow.selectTreeItem(this);
      return;
    }
    if (expand && !tree_item.getExpanded()) {
      setExpanded();
    }
    if (children != null) {
      for (int i = 0; i < children.length; i++) 
        if (children[i] instanceof com.briritix.dsapi.DN) {
          com.briritix.dsapi.DN kid = (com.briritix.dsapi.DN) children[i];
          if (brow.isInSelectionPath(kid)) {
            // Stops when the child's item does not exist yet.
            if (i >= tree_item.getItemCount()) {
              break;
            }
            TreeItem ti = tree_item.getItem(i);
            DITBrowserEntry dbe = (DITBrowserEntry) ti.getData();
            if (dbe == null)
              new DITBrowserEntry(ti);
            else
              dbe.followSelection(true);
            break;
          }
        }
    }
  }

  public void widgetDisposed(DisposeEvent e) {
    // Only entries with a DN had this listener added, so only they are unregistered here.
    tree_item = null;
    brow.entryRemoved(this);
  }

  public String getLabel() {
    // The root DN is labelled "World"; any other DN shows its first RDN, so dn must be non-null.
    return dn.isRootDN() ? "World" : dn.getRDN(0).toString(); 
  }
  
  public DN getDN() {
    return dn;
  }

  private void updateDN(DN new_dn) {
    // Only an equal DN is accepted, and it replaces the stored instance.
    if (new_dn.equals(dn)) {
      dn = new_dn;
    }
    else {
      throw logger.fatal("Attempt to update DN from \""+
			   dn+"\" to \""+new_dn+"\"");
    }
  }

  public TreeItem getTreeItem() {
    return tree_item;
  }

  private void setupFonts() {
    // Both fonts are derived once, from the first placeholder item, and shared statically by all
    // entries.
    if (normal_font == null) {
      normal_font = tree_item.getFont();
      italic_font = SWTResourceManager.getItalicFont(normal_font);
    }
  }
  
  public String toString() {
    return "DITBrowserEntry: "+dn;
  }

  final static Logger logger = Logger.getLogger();
  public final TreeBrowser brow;
  public Object data = null;
  
  private TreeItem tree_item = null;
  private com.briritix.dsapi.DN dn;
  /**
   * Holds DN, String or Exception elements in tree-item order, and is null until setClosed runs.
   */
  public Object[] children;
  public String tooltip;
  private DITCache.SearchWatcher search_watcher;
  private static Font normal_font = null;
  private static Font italic_font = null;
}
