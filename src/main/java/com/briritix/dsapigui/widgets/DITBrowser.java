package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree of DNs rooted at baseDN. The current selection is kept as a DN array, and changes go to at
 * most one DNSelectionListener.
 */
public class DITBrowser extends Composite {

	public static interface DNSelectionListener {

		/**
		 * This method is called each time the selection changes, and when a
		 * tree item is double-clicked.
		 * @param dn the selected {@link DN}s; an empty array if there is no selection.
		 * @param doubleClick <code>true</code> if the event was caused by a double-click
		 */
		void selectionEvent(DN[] dn, boolean doubleClick);
	}

	private DNSelectionListener listener = null;
	private DN baseDN = null;

	/**
	 * Never null; an empty array means nothing is selected. getSelection returns this same array,
	 * not a copy.
	 */
	private DN[] currentSelection = new DN[0];

	private TreeViewer tv;
	private boolean multiSelection;
	private DITLabelProvider labelProvider;
	private DITContentProvider ditContentProvider;

	/**
	 * Used as the base when no base is given, or when the content provider has no node info for
	 * the given one.
	 */
	private static final DN rootDN = new DN();

	public DITBrowser(Composite parent, DITContentProvider ditContentProvider, DN base, boolean multiSelection) {
		this(parent, ditContentProvider, new DITLabelProvider(ditContentProvider), base,  multiSelection);
	}
	
	public DITBrowser(Composite parent, DITContentProvider ditContentProvider, DITLabelProvider labelProvider, DN base, boolean multiSelection) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());

		this.ditContentProvider = ditContentProvider;
		this.labelProvider = labelProvider;
		this.multiSelection = multiSelection;

		int style = SWT.BORDER;
		if (multiSelection)
			style = style | SWT.MULTI;
		else
			style = style | SWT.SINGLE;

		tv = new TreeViewer(this, style);
		tv.getTree().setLinesVisible(true);
		
		GridData gridData = new GridData(GridData.FILL_BOTH);
		tv.getTree().setLayoutData(gridData);
		tv.setLabelProvider(this.labelProvider);
		tv.setContentProvider(ditContentProvider);
		// Must come after both providers are set, because it queries the content provider and sets
		// the viewer input.
		resetBaseDn(base);

		// Add listeners
		tv.addSelectionChangedListener(new ISelectionChangedListener() {

			// Selected elements that are not DNs are dropped. JFace also fires this for
			// programmatic setSelection calls, which is why the setSelection methods detach the
			// listener.
			public void selectionChanged(SelectionChangedEvent event) {
				// Compute the new selection
				Object[] selected = ((ITreeSelection) tv.getSelection()).toArray();
				int count;
				if (selected == null || (count = selected.length) == 0)
					currentSelection = new DN[0];

				else {
					Vector selection = new Vector();
					for (int i = 0; i < count; i++)
						if (selected[i] instanceof DN)
							selection.add((DN) selected[i]);

					// Done !
					currentSelection = (DN[]) selection.toArray(new DN[0]);
				}

				// Notify listener of the change
				if (listener != null)
					listener.selectionEvent(currentSelection, false);
			}
		});

		tv.addDoubleClickListener(new IDoubleClickListener() {

			// Reports the selection kept from the last selection change; nothing is recomputed
			// here.
			public void doubleClick(DoubleClickEvent event) {
				if (listener != null)
					listener.selectionEvent(currentSelection, true);
			}
		});
	}

	public DITContentProvider getDITContentProvider() {
		return ditContentProvider;
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Sets a {@link DNSelectionListener} that will be notified whenever
	 * the selection changes
	 * @param listener the listener to set, or <code>null</code> if no listener
	 *        is to be set.
	 */
	public void setDNSelectionListener(DNSelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Gets the currently selected DNs.
	 * @return the current selected DNs, or an empty array if no DN was
	 *         selected.
	 */
	public DN[] getSelection() {
		return currentSelection;
	}

	/**
	 * In single mode, only the first DN is used. Each path is built from the top down by walking
	 * parents until baseDN is reached or there is no parent. Example with base o=c: cn=a,ou=b,o=c
	 * gives [o=c, ou=b,o=c, cn=a,ou=b,o=c].
	 */
	private void setTreeSelection(DN[] dns) {
		int length = dns != null? dns.length: 0;
		if (length > 1 && !multiSelection)
			length = 1;
		
		clearSelection();

		if (length == 0)
			return;

		TreePath[] paths = new TreePath[length];

		// Compute the tree paths
		for (int i = 0; i < length; i++) {
			DN dn = dns[i];
			Vector list = new Vector();
			do {
				list.add(0, dn);
				dn = dn.getParentDN();
			} while (dn != null && !baseDN.equals(list.get(0)));
			Object[] parents = list.toArray();

			paths[i] = new TreePath(parents);
		}

		// Set the selection
		TreeSelection sel = new TreeSelection(paths);
		tv.setSelection(sel, true);
	}

	/**
	 * Visits only TreeItems that already exist, so DNs under nodes never expanded are not found.
	 */
	private static void findDisplayedDNs(TreeItem[] items, Set<DN> out) {
		for (int i = 0; i < items.length; i++) {
			// Add this node
			Object data = items[i].getData();
			if (data != null && data instanceof DN)
				out.add((DN) data);

			// Call this for all children
			TreeItem[] children = items[i].getItems();
			if (children != null)
				findDisplayedDNs(children, out);
		}
	}

	// Internal method to change the current selection -- returns the new
	// selection
	private Set<DN> setSelectionInternal(DN[] dns)
	{
		// Update the tree (model -> view)
		setTreeSelection(dns);

		// Special cases
		HashSet<DN> result = new HashSet<DN>();

		// A null selection gives an empty set in multi mode and {baseDN} in single mode. In both
		// cases the tree selection has already been cleared.
		if (dns == null)
		{
			if (!multiSelection)
				result.add(baseDN); // Hackish -- if the new selection is null,
									// then pick the closest one
			return result;
		}

		// Find all DNs that are displayed
		Set<DN> displayed = new HashSet<DN>();
		findDisplayedDNs(tv.getTree().getItems(), displayed);

		if (multiSelection) {
			// In multiSelection mode, we report the DNs that are not displayed
			// *or* not a descendant of base
			for (DN d: dns) {
				// Multi mode returns the DNs that could not be shown: those with no tree item, or
				// not under baseDN.
				if (!displayed.contains(d) || !d.isDescendantOf(baseDN))
					result.add(d);
			}
			return result;
		}

		// For single-selection mode, we make sure that the selected element is
		// always displayed
		// If it's not... we'll find the closest parent that is displayed

		DN targetdn = dns[0];

		if (displayed.contains(targetdn)) {
			// We're ok -- displayed
			result.add(targetdn);
			return result;
		}

		// Find the closest parent to select (if there is one)
		DN d = targetdn.getParentDN();
		// A parent outside baseDN falls back to baseDN. Otherwise the walk climbs to the nearest
		// ancestor that has a tree item.
		if (d == null || !d.isDescendantOf(baseDN))
		{
			// We're above base... pick base
			d = baseDN;
		}
		else
		{

			while (!displayed.contains(d)) {
				d = d.getParentDN();
			}
		}

		// Select this guy instead
		setTreeSelection(new DN[] { d });
		result.add(d);

		// Expands the fallback node one level so its children become visible.
		tv.expandToLevel(d, 1);

		return result;
	}

	private void clearSelection() {
		tv.setSelection(new TreeSelection());
		currentSelection = new DN[0];
	}

	/**
	 * Sets the new selection to be displayed on the tree.
	 * @param dn the DN to select. Must be a descendant of the tree root (or
	 *        equal to it). If it is <code>null</code>, the tree root is
	 *        selected; if it does not correspond to a DN that is actually
	 *        displayed on the tree, the widget finds the closest parent that
	 *        is displayed.
	 * @return the actual DN that was selected (ie, if it was <code>null</code>
	 *         or if it was not a child of the tree root, this will be the tree
	 *         root).
	 * @throws UnsupportedOperationException If the instance is in multiple
	 *         selection mode
	 */
	public DN setSelection(DN dn) throws UnsupportedOperationException {
		if (multiSelection)
			throw new UnsupportedOperationException("setSelection(DN) called for multi-selection DITBrowser");

		// Save the current listener, and disable temporarily
		DNSelectionListener saved = listener;
		// Detached so this programmatic change does not notify the listener.
		setDNSelectionListener(null);

		// Set the selection
		Set<DN> result;
		if (dn == null)
			result = setSelectionInternal(null);
		else {
			result = setSelectionInternal(new DN[] { dn });
		}

		// Reset listener
		setDNSelectionListener(saved);
		
		// Single mode always puts exactly one DN in the result, so next() always has an element.
		return result.iterator().next();
	}

	/**
	 * Similar to {@link #setSelection(DN)}, but accepts a String containing the DN to select.
	 * If the string is not a valid DN, its closest parent that parses is selected.
	 * @param dn a string representing the DN to select
	 * @return the actual DN that was selected.
	 * @see #setSelection(DN)
	 * @throws UnsupportedOperationException If the instance is in multiple
	 *         selection mode
	 */
	public DN setSelection(String dn) throws UnsupportedOperationException {

		if (multiSelection)
			throw new UnsupportedOperationException("setSelection(String) called for multi-selection DITBrowser");

		if (dn == null)
			return setSelection((DN) null);

		// When parsing fails, text up to the first comma is dropped and the rest is tried.
		// Example: "bad,ou=b,o=c" is retried as "ou=b,o=c". With no comma or nothing left, baseDN
		// is selected.
		String tmpDn = dn;
		for (;;) {
			try {
				return setSelection(new DN(tmpDn));

			} catch (BadDNException e) {
				// Resolve the closest parent
				int i = tmpDn.indexOf(',');
				if (i == -1 || (tmpDn = tmpDn.substring(i + 1)).length() <= 0)
					// No more parents to resolve ! Oops...
					return setSelection(baseDN);
			}
		}
	}

	/**
	 * Sets the new selection to be displayed on the tree
	 * @param dns the {@link DN}s to select. If the array is <code>null</code>
	 *        or empty, nothing is selected.
	 * @return the given DNs that are not displayed or not descendants of the
	 *         tree root. This is not <code>null</code> (but may be empty).
	 * @throws UnsupportedOperationException If the instance is not in multiple
	 *         selection mode
	 */
	public Set<DN> setSelection(DN[] dns) throws UnsupportedOperationException {
		if (!multiSelection)
			throw new UnsupportedOperationException("setSelection(DN[]) called for single-selection DITBrowser");

		// Save the current listener, and disable temporarily
		DNSelectionListener saved = listener;
		setDNSelectionListener(null);

		// Set the selection
		Set<DN> result;
		result = setSelectionInternal(dns);

		// Reset listener
		setDNSelectionListener(saved);

		return result;
	}

	/**
	 * Refresh the given DN by reloading its child nodes from the DIT
	 * @param dn
	 *            the DN to refresh
	 */
	public void refreshSelectedDn(DN dn) {
		// Called for its effect only; the returned children are discarded. The whole tree is
		// refreshed only if the DN has node info.
		ditContentProvider.getChildren(dn);
		if(ditContentProvider.getNodeInfo(dn) != null) {
			tv.refresh();
		}
	}

	public void setMenu(Menu menu) {
		tv.getTree().setMenu(menu);
	}

	/**
	 * Change the base (root) DN for this browser
	 * @param base
	 *            the new base DN
	 */
	public void resetBaseDn(DN base) {
		if (base != null) {
			baseDN = base;
		} else {
			baseDN = rootDN;
		}
		// Input is a one-element array, because getElements casts the input to Object[].
		if (ditContentProvider.getNodeInfo(baseDN) != null) {
			tv.setInput(new DN[] { baseDN });
		} else {
			// When baseDN does not exist, use rootDn
			baseDN = rootDN;
			tv.setInput(new DN[] { baseDN });
		}
	}

	/**
	 * Set the comparator used by the DITBrowser to sort the entries in the DIT
	 * @param dncomp
	 *            the comparator
	 */
	public void setComparator(final Comparator<DN> dncomp) {
		// Compares the label text parsed back into DNs. Labels hold only the RDN, so this compares
		// RDNs, not full DNs. Labels that fail to parse compare as equal.
		tv.setComparator(new ViewerComparator() {
			public int compare(Viewer viewer, Object e1, Object e2) {
				DITLabelProvider labelProvider = (DITLabelProvider) tv.getLabelProvider();

				String dn1 = labelProvider.getText(e1);
				String dn2 = labelProvider.getText(e2);

				try {
					DN dnObj1 = new DN(dn1);
					DN dnObj2 = new DN(dn2);
					return dncomp.compare(dnObj1, dnObj2);
				} catch (DSAPIException e) {
					return 0; // treat any error as "both are equal"
				}
			}
		});
	}
}
