/*
 * Supplies a browsable directory tree by querying a directory session. getChildren runs one-level
 * searches and getNodeInfo runs base reads; both request only hasSubordinates, numsubordinates and
 * any attributes the caller selected. Each entry read updates two shared stores. The childlessDNs
 * set answers hasChildren. The image cache, keyed by DN or by limit-problem text, answers
 * getImage. Naming contexts are fetched once at construction and used to add placeholder nodes for
 * ancestors the directory does not return.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadAttributeTypeException;
import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Indication;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class DSADITContentProvider
  extends DITContentProvider
{
  private Logger logger = Logger.getLogger();
  private BriritixDirectorySession ds;
  private List<DN> namingContexts = new ArrayList<DN>();
  private CommonArgs commonArgs;
  protected Set<DN> childlessDNs;
  protected HashMap<Object,Image> images;
  private Selection searchSelection;
    
  /**
   * These are static but assigned by each instance's initializer. If creating a type throws, that
   * type and any after it in the block keep their previous value, null at first, and
   * checkSubordinates skips a null type.
   */
  private static AttributeType hasSubordinatesAT = null,numSubordinatesAT = null;
    
  {
    searchSelection = new Selection(Selection.SelectionType.NO_ATTRIBUTES);
    try {
      hasSubordinatesAT = new AttributeType("hasSubordinates");
      searchSelection.selectAttributeType(hasSubordinatesAT);
      numSubordinatesAT = new AttributeType("numsubordinates");
      searchSelection.selectAttributeType(numSubordinatesAT);
    }
    catch (BadAttributeTypeException e) {
      //Ignore -- not in API version
    }
  }

  /**
   * Adds every attribute of a non-empty caller selection to the search selection. It then reads
   * each naming context so its subordinate status and image are known before the tree is shown.
   */
  public DSADITContentProvider(BriritixDirectorySession ds,
			       Selection selection,
			       CommonArgs commonArgs,
			       ImageProvider imageProvider)
  {
    super(imageProvider);

    this.ds = ds;
    this.commonArgs = commonArgs;
    images = new HashMap<Object,Image>();

    if (selection != null && !selection.isEmpty()) {
      for (Iterator<AttributeType> atIter = selection.iterator();atIter.hasNext();) {
	AttributeType at = atIter.next();
	searchSelection.selectAttributeType(at);
      }
    }

    childlessDNs = new HashSet<DN>();
    namingContexts = ds.getNamingContexts();
    for (DN dn: namingContexts) {
      getNodeInfo(dn);
    }
  }

//Some DSAs don't implement hasSubordinates --
//so if we see that, we should fall back to looking at numSubordinates
//as X.500 suggests.
  public static void checkSubordinates(Set<DN> childlessDNs,DN dn, Entry entry, Logger logger)
    {
	// Records whether dn has children: hasSubordinates decides when present, numSubordinates
	// otherwise. With neither attribute, the set is left alone and the DN still counts as having
	// children. Example: hasSubordinates "FALSE" parses to false and adds dn; numSubordinates "3"
	// removes it.
	if (hasSubordinatesAT != null ) {
	  try {
	      AttributeValue hs = entry.getAttribute(hasSubordinatesAT).getValue(0); //hasSubordinates
	      boolean hasSubordinates = Boolean.parseBoolean(hs.toString());
	      if (!hasSubordinates) {
		childlessDNs.add(dn);
	      }
	      else {
		childlessDNs.remove(dn);
	      }
	      return;
	    }
	    catch (NoSuchAttributeException e3){
		//Drop through to trying numSubordinates
	    }
      }
	if (numSubordinatesAT != null) {
	  try {
	      String numSubordinatesStr = entry.getAttribute(numSubordinatesAT).getValue(0).toString();
	    try {
		int numSubordinates = Integer.parseInt(numSubordinatesStr);
		if (numSubordinates == 0) {
		  childlessDNs.add(dn);
		}
		else {
		  childlessDNs.remove(dn);
		}
	    }
	    catch (NumberFormatException e) {
		// An unparsable count is logged and dn keeps its earlier status.
		logger.warning("Couldn't parse numSubordinates attributeValue for " + dn + 
			       " (" + e + ")");
		return;
	    }
	  }
	  catch (NoSuchAttributeException e2){
	    //Assume has subordinates
	  }
        }
    }

  /**
   * Each key gets its image only once; getNodeInfo removes a DN first to force a refresh. Without
   * an image provider, nothing is cached.
   */
  protected void updateImageCache(Object lookup, NodeInfo nodeinfo)
  { 
      if (imageProvider == null || images.containsKey(lookup))
	{
	return;
      }

    Image image = imageProvider.getImage(nodeinfo);
    images.put(lookup,image);
  }

  /**
   * Returns, in order: a limit-problem text if the search was cut short, the child DNs in DN
   * order, then placeholders for ancestors of naming contexts. Any directory error leaves only the
   * placeholders.
   */
  public Object[] getChildren(final DN dn)
  {
    List<Object> children = new ArrayList<Object>();

    try {
      Indication indication = ds.search(
	  dn,
	  "(objectclass=*)",
	  1, //one-level search scope
	  searchSelection,
	  commonArgs);
      if (indication != null && indication.getEntryCount() != 0) {
	indication.sortByDN();
	Entry entry = indication.getEntry(0);
	DN firstChild = entry.getDN();
	DN parent = firstChild.getParentDN();
	// The first sorted entry must sit directly below dn. Otherwise every search result is dropped
	// through the catch below, since nothing has been added yet.
	if (!parent.equals(dn)) {
	  logger.warning("Children for " + dn + " not directly below parent on " + ds);
	  //This could happen if we have an overlapping naming context
	  //To avoid this would require retrieving & storing the entire DIT (from the
	  //naming contexts down) and then doing a patricia tree construction in memory.
	  // - or do a tree construction with lazy retrieval of entry info?
	  throw new DSAPIException("children not directly below parent");
	}
	int numberOfChildren = indication.getEntryCount();
	String limitProblemName = null;
	if (indication.hasLimitProblem()) {
  	  String limitProblem=null;
	  switch (indication.getLimitProblem()) {
	    case Indication.TIME_LIMIT_EXCEEDED:
	      limitProblem="Limit Problem: Time Limit Exceeded";
	     break;
	    case Indication.SIZE_LIMIT_EXCEEDED:
	      limitProblem="Limit Problem: Size Limit Exceeded";
	      break;
	    case Indication.ADMIN_LIMIT_EXCEEDED:
	      limitProblem="Limit Problem: Admin Limit Exceeded";
	      break;
	    default:
	      limitProblem="Limit Problem"; //Default for missing API constants
	      break;
	  }
	  // The marker is a String, not a DN, so the returned array mixes element types.
	  limitProblemName = "*** " + limitProblem + " ***";
	}
	if (limitProblemName != null) {
	  children.add(limitProblemName);
	  updateImageCache(limitProblemName,new NodeInfo(null,limitProblemName));
	}

	for (int i=0;i<numberOfChildren;i++) {
	    Entry childEntry = indication.getEntry(i);
	    DN childDN = childEntry.getDN();
	    NodeInfo cn = new NodeInfo(childEntry,null);
	    // Recording each child's status now lets hasChildren answer without another search.
	    checkSubordinates(childlessDNs,childDN,childEntry,logger);
	    updateImageCache(childDN,cn);
	    children.add(childDN);
	}

      }
    }	    
    catch (DSAPIException e) {
      //Skip errors on this dn -- we'll display the resulting DN with our little hack
    }

    // For each naming context below dn, climbs parents to the ancestor directly under dn. Example:
    // dn o=Example and context ou=Sales,ou=UK,o=Example give ou=UK,o=Example, added only if the
    // search did not return it. The set merges contexts that share an ancestor.
    Set<DN> imaginarySet = new HashSet<DN>();
    for (DN ncDN: namingContexts) {
      if (ncDN.isDescendantOf(dn)) {
	DN imaginaryParentDN = ncDN;
	while (true) {
	  DN parentDN = imaginaryParentDN.getParentDN();
	  if (parentDN.equals(dn)) {
	    break;
	  }
	  imaginaryParentDN = parentDN;
	}
	if (!children.contains(imaginaryParentDN)) {
	  imaginarySet.add(imaginaryParentDN);
	}
	updateImageCache(imaginaryParentDN,new NodeInfo(null,null));
      }
    }
    if (imaginarySet.size() != 0) {
      List<DN> imaginaryList = new ArrayList<DN>(imaginarySet);
      Collections.sort(imaginaryList); //sort into DN order
      children.addAll(imaginaryList);
    }

    return children.toArray(new Object[] {});
  }

  /**
   * Reads dn itself; if found, refreshes dn's subordinate status and image. Otherwise, if dn is an
   * ancestor of a naming context, it caches an image for the node directly below dn and returns an
   * empty NodeInfo. Null means neither case applied, which DNPicker treats as a missing DN.
   */
  public NodeInfo getNodeInfo(DN dn)
    {
	NodeInfo cn = null;
	try {
	  Indication indication = ds.read(dn,searchSelection,commonArgs);
	  if (indication != null && indication.getEntryCount() != 0) {
	    Entry entry = indication.getEntry(0);
	    checkSubordinates(childlessDNs,dn,entry,logger);
	    cn = new NodeInfo(entry,null);
	    images.remove(dn);
	    updateImageCache(dn,cn);
	    return new NodeInfo(entry,null);
	  }
	}
	catch (DSAPIException e) {
	  //Drop through and try to figure out which naming context we're dealing with
	}
	for (DN ncDN: namingContexts) {
	  if (ncDN.isDescendantOf(dn)) {
	    DN imaginaryParentDN = ncDN;
	    while (true) {
	      DN parentDN = imaginaryParentDN.getParentDN();
	      if (parentDN.equals(dn)) {
		break;
	      }
	      imaginaryParentDN = parentDN;
	    }
	    NodeInfo cni = new NodeInfo(null,null);
	    updateImageCache(imaginaryParentDN,cni);
	    return cni;
	  }
	}

	return null;
    }

  /**
   * DNs never classified, or whose count could not be parsed, count as having children.
   */
  public boolean hasChildren(DN dn)
  {
      return !childlessDNs.contains(dn);
  }

   /**
    * Keys are DNs or limit-problem strings; returns null when nothing was cached for the key.
    */
   public Image getImage(Object entry)
   {
	return images.get(entry);
    }

    public BriritixDirectorySession getDirectorySession()
    {
	return ds;	 
    }
}
