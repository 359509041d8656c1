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
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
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

	/**
	 * An item that can give its own column texts, image and check state. (A list without a
	 * TextAndImageProvider shows each item's toString(), which such an item makes its first column's text.)
	 */
	public static interface MultiColumnObject {

		boolean getChecked();

		String getColumnText(int column);

		Image getColumnImage(int column);
	}

	/** Gives the font of each column of an item. */
	public static interface FontProvider<T> {

		/** @param original the list's own font */
		Font getFont(Font original, T item, int column);
	}

	/** Gives the tooltip of an item. */
	public static interface ToolTipProvider<T> {

		/** @return the tooltip, or null for none */
		String getToolTip(T element);
	}

	private final TableViewer viewer;
	private final List<T> items = new ArrayList<T>();
	private TextAndImageProvider<T> provider;
	private FontProvider<T> fontProvider;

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

	private class ColumnLabels extends LabelProvider implements ITableLabelProvider, ITableFontProvider {

		@SuppressWarnings("unchecked")
		public Font getFont(Object element, int col) {
			return fontProvider == null ? null : fontProvider.getFont(viewer.getTable().getFont(), (T) element, col);
		}

		@SuppressWarnings("unchecked")
		public Image getColumnImage(Object element, int col) {
			return provider == null ? null : provider.getImage((T) element, col);
		}

		@SuppressWarnings("unchecked")
		public String getColumnText(Object element, int col) {
			return provider == null ? String.valueOf(element) : provider.getText((T) element, col);
		}
	}

	public void setFontProvider(FontProvider<T> fontProvider) {
		this.fontProvider = fontProvider;
		viewer.refresh();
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

	/** @return true if an item equal to this one is listed */
	public boolean contains(T item) {
		return items.contains(item);
	}

	/** Shows, while the pointer rests on an item, the tooltip the provider gives for it. */
	@SuppressWarnings("unchecked")
	public void setToolTipProvider(ToolTipProvider<T> tips) {
		Table table = viewer.getTable();
		table.addListener(SWT.MouseHover, e -> {
			org.eclipse.swt.widgets.TableItem item = table.getItem(new org.eclipse.swt.graphics.Point(e.x, e.y));
			table.setToolTipText(item == null ? null : tips.getToolTip((T) item.getData()));
		});
	}
}
