/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/** A list of items shown as the rows of a table, one column each for the texts its provider gives. */
public class ListBrowser<T> extends Composite implements Iterable<T> {

	/** Gives the text and image of each column of an item. */
	public static interface TextAndImageProvider<T> {

		Image getImage(T item, int col);

		String getText(T item, int col);
	}

	private final TableViewer viewer;
	private final List<T> items = new ArrayList<T>();
	private TextAndImageProvider<T> provider;

	/** A list of one column, showing each item's text. */
	public ListBrowser(Composite parent, int style) {
		this(parent, style, new int[] { 100 }, new String[] { "" });
		viewer.getTable().setHeaderVisible(false);
	}

	/**
	 * @param widths the share of the width each column takes, in percent
	 * @param headers the column headings
	 */
	public ListBrowser(Composite parent, int style, int[] widths, String[] headers) {
		super(parent, style);
		setLayout(new FillLayout());
		viewer = new TableViewer(this, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		for (String h: headers)
			new TableColumn(table, SWT.LEFT).setText(h);
		table.addListener(SWT.Resize, e -> {
			int w = table.getClientArea().width;
			for (int i = 0; i < widths.length; i++)
				table.getColumn(i).setWidth(w * widths[i] / 100);
		});
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new ColumnLabels());
		viewer.setInput(items);
	}

	private class ColumnLabels extends LabelProvider implements ITableLabelProvider {

		@SuppressWarnings("unchecked")
		public Image getColumnImage(Object element, int col) {
			return provider == null ? null : provider.getImage((T) element, col);
		}

		@SuppressWarnings("unchecked")
		public String getColumnText(Object element, int col) {
			return provider == null ? String.valueOf(element) : provider.getText((T) element, col);
		}
	}

	public void setTextAndImageProvider(TextAndImageProvider<T> provider) {
		this.provider = provider;
		viewer.refresh();
	}

	public void addSelectionChangedListener(ISelectionChangedListener l) {
		viewer.addSelectionChangedListener(l);
	}

	public void addDoubleClickListener(IDoubleClickListener l) {
		viewer.addDoubleClickListener(l);
	}

	public void addItem(T item) {
		items.add(item);
		viewer.refresh();
	}

	public void addItems(Collection<T> more) {
		items.addAll(more);
		viewer.refresh();
	}

	public void removeItem(T item) {
		items.remove(item);
		viewer.refresh();
	}

	public void clearAll() {
		items.clear();
		viewer.refresh();
	}

	public int getItemCount() {
		return items.size();
	}

	public T getItem(int i) {
		return items.get(i);
	}

	/** @return the item selected, or null */
	@SuppressWarnings("unchecked")
	public T getSelected() {
		return (T) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	public void setSelected(T item) {
		viewer.setSelection(item == null ? StructuredSelection.EMPTY : new StructuredSelection(item), true);
	}

	public Iterator<T> iterator() {
		return new ArrayList<T>(items).iterator();
	}
}
