package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

/** Label provider that can be attached to the tree.
 * 
 */
public class DITLabelProvider implements ILabelProvider {
	
	DITContentProvider contentProvider = null;

	public DITLabelProvider(DITContentProvider contentProvider)
	{
		this.contentProvider = contentProvider;
	}
	
	public Image getImage(Object element)
	{
		if (contentProvider == null)
			return null;
		return contentProvider.getImage(element);
	}

	/**
	 * Elements that are not DNs use toString. The root shows as "<World>". Other DNs show only
	 * their RDN, so entries in different branches can share a label.
	 */
	public String getText(Object element)
	{
		// Root is trickier than other entries
		if (!(element instanceof DN))
			return element.toString();

		DN dn = (DN) element;
		if (dn.isRootDN())
			return "<World>";

		// Return the RDN string
		return dn.getRDN().toString();
	}

	public void addListener(ILabelProviderListener listener)
	{
		// Our label provider is very simple and won't change
	}

	public void dispose()
	{
		// We don't do anything in there

	}

	/**
	 * false, so the viewer never relabels an element because one of its properties changed.
	 */
	public boolean isLabelProperty(Object element, String property)
	{
		// Never changes, so it should be fine
		return false;
	}

	public void removeListener(ILabelProviderListener listener)
	{
		// Our label provider is very simple and won't change
	}

}
