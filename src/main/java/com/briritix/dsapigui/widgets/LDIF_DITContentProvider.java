/*
 * Supplies tree children, node details, child flags and icons for a directory tree read from a
 * RandomAccessLDIF. Children come from a search at the node followed by nextDN calls. The node
 * checks call exists or get and then read the glue and parent flags those calls leave on the LDIF
 * object. Each flag read must therefore follow its call on the same node.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.GenericEntry;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.RandomAccessLDIF;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * DIT Content Provider for RandomAccessLDIF data sources, for use with the SWT Tree
 * viewer.
 */
public class LDIF_DITContentProvider extends DITContentProvider {
	private RandomAccessLDIF ldif;
	private boolean req_entry_data;

	public LDIF_DITContentProvider (RandomAccessLDIF ldif, ImageProvider imageProvider, boolean req_entry_data) {
		super(imageProvider);
		this.ldif = ldif;
		this.req_entry_data = req_entry_data;
	}
	
	
	/*
	 * @see DITContentProvider#getChildren(DN)
	 */
	public Object[] getChildren(DN dn) {
		try {
			ldif.search(dn, true, false);
		} catch (DSAPIException e1) {
			// A failed search yields no children rather than an error.
			return new Object[] {};
		}
		
		List l = new ArrayList();
		DN child;
		try {
			while((child = ldif.nextDN()) != null) {
				l.add(child);
			}
		} catch (OperationFailedException e) {
			// A read error adds its message as a String after the DNs already read, so the array
			// can mix DN and String items. getImage returns null for such items.
			l.add("*** Error reading the LDIF file: " + e.getMessage() + " ***");
		}
		
		return l.toArray(new Object[l.size()]);
	}
	
	
	/*
	 * @see DITContentProvider#getNodeInfo(DN)
	 */
	public NodeInfo getNodeInfo(DN node) {
		GenericEntry ge;

		// Without entry data, an existing node or a glue node gets an Entry holding only its DN,
		// and an unknown node gives null.
		if (!req_entry_data) {
			if (ldif.exists(node))
				return new NodeInfo(new Entry(node), null);
			else if (ldif.wasGlue())
				return new NodeInfo(new Entry(node), null);
			return null;
		}
		try {
			ge = ldif.get(node);
			if (ge != null)
				return new NodeInfo(ge, null);
		} catch (DSAPIException e1) {
			// A failed read still returns a NodeInfo, but one without an entry.
			return new NodeInfo(null, null);
		}
		if (ldif.wasGlue())
			return new NodeInfo(null, null);
		return null;
	}

	
	/*
	 * @see DITContentProvider#hasChildren(DN)
	 */
	public boolean hasChildren(DN node) {
		ldif.exists(node);
		return (ldif.wasGlue() || ldif.wasParent());
	}
	
	
	/*
	 * @see DITContentProvider#getImage(Object)
	 */
	public Image getImage(Object element) {
		if(imageProvider != null) {
			if(!(element instanceof DN)) return null;
			return imageProvider.getImage(getNodeInfo((DN) element));
		}
		return null;
	}
}
