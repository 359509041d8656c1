/*
 * Adapts a tree of DN objects to a JFace tree viewer: the input array is returned unchanged as the
 * top-level elements, subclasses supply children and node info, and each parent is read from the
 * DN itself. Elements that are not DNs have no children and no parent.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.GenericEntry;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public abstract class DITContentProvider implements ITreeContentProvider {

	public static interface ImageProvider {

		public Image getImage(NodeInfo ni);
	}

	public static class NodeInfo {

		GenericEntry genericEntry;
		String text;

		public NodeInfo(GenericEntry ge, String t) {

			genericEntry = ge;
			text = t;
		}

		public GenericEntry getGenericEntry() {

			return genericEntry;
		}

		public String getText() {

			return text;
		}
	}

	protected ImageProvider imageProvider = null;

	protected DITContentProvider(ImageProvider p) {

		imageProvider = p;
	}

	public Object[] getChildren(Object obj) {

		if (obj instanceof DN) {
			// Narrows to the abstract DN overload; any other element yields null.
			return getChildren((DN) obj);
		}
		return null;
	}

	public abstract Object[] getChildren(DN dn);

	public Object getParent(Object obj) {

		if (obj instanceof DN) {
			// This also handles the root case.
			return ((DN) obj).getParentDN();
		}
		return null;
	}

	public boolean hasChildren(Object obj) {

		if (!(obj instanceof DN))
			return false;

		return hasChildren((DN) obj);
	}

	public boolean hasChildren(DN dn) {

		// Always true, so every DN shows an expand arrow before its children are fetched;
		// subclasses may override.
		return true;
	}

	public Object[] getElements(Object el) {
		// The input must be an Object array, such as the one-element base DN array; any other type
		// throws ClassCastException.
		return (Object[]) el;
	}

	public void dispose() {

		// Nothing to do
	}

	public void inputChanged(Viewer v, Object oldInput, Object input) {

		// Nothing to do
	}

	public abstract NodeInfo getNodeInfo(DN dn);

	/**
	 * Returns null here; this method does not consult imageProvider.
	 */
	public Image getImage(Object obj) {

		return null;
	}
}
