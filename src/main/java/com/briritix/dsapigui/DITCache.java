/*
 * Keeps an in-memory tree of directory entries keyed by DN, and for each entry records whether it
 * was found, is missing, failed or is glue, together with its object classes, DSE type, leaf flag,
 * optional admin info and one-level search children. Callers register watchers on a DN. A watcher
 * whose entry lacks data queues a read or search request. That request runs against the directory
 * session on a background task, then is applied on the UI thread, after which the entry's watchers
 * run again. A per-entry pending flag blocks duplicate requests, and synchronizing on the cache
 * instance guards the request queues. A static timer regularly purges state that has not been
 * accessed recently from every live cache. Notification methods patch the tree directly after
 * adds, removes, modifies, moves and renames.
 */
package com.briritix.dsapigui;

import com.briritix.dsapi.AddEntry;
import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.Indication;
import com.briritix.dsapi.ModifyEntry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.NoSuchEntryException;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.DSEType;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapi.util.OCList;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.SWTTask;
import com.briritix.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Cache of DIT entry information with a watcher notification mechanism.
 * <p>
 * InfoWatchers are notified of changes to an entry's objectclasses,
 * dseType, leaf state and, in admin mode, its administrative information.
 * <p>
 * SearchWatchers are notified of changes to the one-level search results
 * of an entry.
 * <p>
 * Persistent watchers are registered with addWatcher(), single-shot
 * watchers are used with getResult().
 */
public class DITCache
{
    /**
     * logger.fatal and logger.unexpected are used with throw in this class, so they return a
     * throwable that the caller throws.
     */
    private static final Logger logger= Logger.getLogger();

    private static final boolean DEBUG= false;	// Master debug switch
    private static final boolean DEBUG_CHECKMAP= false;	// Check CacheMap
    /**
     * When DEBUG is off, this prints toString() after each purge; DEBUG prints it before.
     */
    private static final boolean DEBUG_WATCHERS= false;	// Print watchers

    /**
     * Weak references to every constructed cache, walked by purge_all; a cache no longer
     * referenced elsewhere can be collected, and its cleared reference is dropped on the next
     * purge.
     */
    private static List<WeakReference<DITCache>> purge_list= new LinkedList<WeakReference<DITCache>>();
    /**
     * Ensures the self-rearming purge timer is started once, by the first cache constructed.
     */
    private static boolean setup_timer= false;

    private final BriritixDirectorySession ds;
    private final boolean admin;	// AdminDIT?
    /**
     * Replaced only through setCommonArgs, which also refreshes the two search flags below that
     * getResults uses to filter children.
     */
    private CommonArgs commonArgs;
    private boolean search_managedsait;
    private boolean search_subentries;

    /**
     * Every CacheEntry puts itself here in its constructor and leaves only when purge drops it;
     * getCacheEntry looks here first.
     */
    private HashMap<DN,CacheEntry> map= new HashMap<DN,CacheEntry>();

    private LinkedList<Request> queue1= new LinkedList<Request>();	// Higher prio queue
    private LinkedList<Request> queue2= new LinkedList<Request>();	// Lower prio queue
    /**
     * Non-null while a background worker drains queue1 and queue2; the worker clears it in a
     * finally block under the cache lock, so schedule can start a new one. Both queues, bgtask,
     * fg_queue and fgtask are only touched while holding that lock.
     */
    private BackgroundTask bgtask= null;
    /**
     * Requests whose background part has finished and whose doFGAction is still to run; queueFG
     * adds to it and notifies threads waiting in blockingFlushFG.
     */
    private final LinkedList<Request> fg_queue= new LinkedList<Request>();
    /**
     * True while a foreground flush runnable is posted or running, so at most one is outstanding
     * at a time.
     */
    private boolean fgtask= false;

    /**
     * Attributes fetched by every read and search of this cache; built once from the admin flag.
     */
    private final Selection infoSelection;
    /**
     * Replaced on each knowledge refresh; the entries it is attached to keep a non-empty info
     * watcher list, so purge never resets their info.
     */
    private PermanentInfoWatcher permanent_watcher= null;

    /**
     * Constructor for unprivileged DITCache.
     * 
     * @param ds
     *          Directory session to use
     */
    public DITCache  (BriritixDirectorySession ds)   {   this (ds,false);}

    /**
     * Constructor for DITCache.
     * 
     * @param ds
     *          Directory session to use
     * @param admin
     *          Whether administrative information is cached as well
     */
    public DITCache (BriritixDirectorySession ds,  boolean admin)
    {
        this.ds= ds;
        this.admin= admin;
        infoSelection= generateInfoSelection(admin);

        // Non-admin caches start with the session's default args object.
        CommonArgs ca= ds.defaultCommonArgs;
        if (admin)
        {
            // Admin caches use their own args with manageDsaIT set
            ca= new CommonArgs();
            ca.setManageDsaIT (true);
        }
        // Also copies the manageDsaIT and subentries flags, which decide which children getResults
        // reports.
        setCommonArgs (ca);

        // Execute regular call to all DITCaches, for timeout browser data
        if (!setup_timer)
        {
            setup_timer= true;
            setupTimerExec();
        }
        // Registered through a weak reference so the static purge reaches this cache without
        // keeping it alive.
        purge_list.add (new WeakReference<DITCache>(this));

        // Admin caches immediately start an asynchronous search for knowledge and
        // administrative-point entries.
        if (admin)   refreshKnowledge();
    }

    private void setCommonArgs (CommonArgs new_ca)
    {
        commonArgs= new_ca;
        search_managedsait= new_ca.getManageDsaIT();
        search_subentries= new_ca.getSubentries();
    }

    public CommonArgs getCommonArgs()   {   return commonArgs;}
    
    /**
     * SWT timerExec runs the runnable once on the UI thread after 90000 ms. The runnable hands the
     * purge to SWTTask.idleExec, and that idle runnable purges and then re-arms the timer, so the
     * next 90-second interval starts only after a purge has run.
     */
    private static void setupTimerExec  ()
    {
        Display.getDefault().timerExec (90000,new Runnable()  {
            public void run()
            {
                SWTTask.idleExec (new Runnable() { public void run ()
                {
                    purge_all();
                    setupTimerExec();
                } });
            }
        });
    }
    
    // Base class for all cache watchers.
    public abstract static class Watcher
    {
        protected Widget widget;	// Widget backref.
        /**
         * The no-arg constructor makes a single-shot watcher (shots 1), which getResult requires
         * and addWatcher rejects.
         */
        public Watcher()  {   shots= 1;}	        // Single-use Watcher
        /**
         * A widget-bound watcher is persistent (shots -1) and is dropped once the widget is
         * disposed; a null widget makes it permanent.
         */
        public Watcher  (Widget w)    {   widget= w;}

        protected int shots= -1;	// '-1' to enable, '0' to disable, '1' to singular enable

        /**
         * Callers remove the watcher from its list when this returns true. A disposed widget also
         * latches shots to 0, so later checks need not query the widget.
         */
        public boolean unused()
        {
            if (shots==0)
                return true;
            
            if (widget!=null && widget.isDisposed())
            {
                shots= 0;
                return true;
            }
            return false;
        }
        public void dispose() {   shots= 0;}

        /**
         * Called with the watched entry when the watcher is registered and again each time the
         * entry's list of this watcher kind runs.
         */
        protected abstract void process (CacheEntry ce);
        public String toString()
        {
            // The package prefix is stripped from the class name, and the state label is derived
            // from shots and widget as shown.
            return String.format ("%35.35s %s",
                    getClass().getName().replace("com.briritix.",""),
                    shots<0   ?   widget==null   ?   "PERMANENT" : "waiting on "+widget
                            : shots==0 ? "awaiting disposal" : "single-shot");
        }
    }

    public abstract static class InfoWatcher extends Watcher
    {
        InfoWatcher() {}
        InfoWatcher  (Widget w) {   super (w);}

        /**
         * Undefined entries get a read request instead of a report. The read's foreground step
         * reruns the info watchers, which calls process again with data. Counting down the shot
         * turns a single-shot watcher's 1 into 0, so the next run_watchers or purge removes it.
         */
        protected void process (CacheEntry ce)
        {
            if (ce.entry_state==EntryState.UNDEFINED || ce.entry_state==EntryState.UNDEFINED_GLUE)
            {
                // Make sure we have information. This will wakeup waiter when available.
                ce.requestRead();
            }
            else
            {
                if (shots>0)   shots--;
                update (ce);
            }
        }
        abstract void update (CacheEntry ce);
    }

    /**
     * Its update does nothing; attaching it keeps an entry's info watcher list non-empty, so purge
     * keeps the entry's info, and its process still requests a read for an undefined entry.
     */
    private static class PermanentInfoWatcher extends InfoWatcher
    {
        public PermanentInfoWatcher  ()   {   super(null);}
        protected void update (CacheEntry ce)    {}
    }

    public abstract static class IconInfoWatcher extends InfoWatcher
    {
        public IconInfoWatcher()   {}
        public IconInfoWatcher  (Widget w) {   super (w);}

        /**
         * Undefined states never get here because process filters them; both found states report
         * via result, and the glue flag tells a missing entry that still has children.
         */
        protected void update (CacheEntry ce)
        {
            if (ce.entry_state.isFOUND)
                result (ce.dn, ce.oclist, ce.leaf);
            else if (ce.entry_state.isMISSING)
                missing (ce.dn, ce.entry_state.isGLUE);
            else  if (ce.entry_state.isERROR)
                error (ce.dn, ce.entry_exception);
        }

        public abstract void result (DN dn, OCList oclist, boolean leaf);
        public abstract void missing (DN dn, boolean glue);
        public abstract void error (DN dn, DSAPIException exception);
    }

    public abstract static class AdminInfoWatcher extends InfoWatcher
    {
        public AdminInfoWatcher()   {}
        public AdminInfoWatcher  (Widget w)   {   super (w);}

        /**
         * Missing entries are reported as a result with null AdminInfo, glue or not; admin_info is
         * also null for found entries in a non-admin cache.
         */
        protected void update (CacheEntry ce)
        {
            if (ce.entry_state.isFOUND)
                result (ce.dn, ce.admin_info);
            else  if (ce.entry_state.isMISSING)
                result (ce.dn, null);
            else  if (ce.entry_state.isERROR)
                error (ce.dn, ce.entry_exception);
        }

        public abstract void result (DN dn, AdminInfo ai);
        public abstract void error (DN dn, DSAPIException exception);
    }

    // EntryDataWatcher watches for updates in OCList, DSEType, AdminInfo and leaf
    public abstract static class EntryDataWatcher extends InfoWatcher {


        public EntryDataWatcher()   {}
        public EntryDataWatcher  (Widget w)   {   super (w);}

        /**
         * Bundles the entry's current oclist, dsetype and admin_info references into one EntryData
         * per call.
         */
        protected void update (CacheEntry ce) {
            if (ce.entry_state.isFOUND)
                result (ce.dn, new EntryData(ce.oclist, ce.dsetype, ce.admin_info), ce.leaf);
            else if (ce.entry_state.isMISSING)
                missing (ce.dn, ce.entry_state.isGLUE);
            else if (ce.entry_state.isERROR)
                error (ce.dn, ce.entry_exception);
        }

        public abstract void result (DN dn, EntryData data, boolean leaf);
        public abstract void missing (DN dn, boolean glue);
        public abstract void error (DN dn, DSAPIException exception);
    }

    // Watches the one-level search results of an entry.
    public abstract static class SearchWatcher extends Watcher
    {
        public SearchWatcher()  {}
        public SearchWatcher  (Widget w)  {   super(w);}

        /**
         * As with info watchers, an unsearched entry triggers a search request, and the search's
         * foreground step reruns this watcher with results.
         */
        protected void process (CacheEntry ce)
        {
            if (ce.search_state == SearchState.UNDEFINED)
            {
                // Make sure we have information. This will wake up waiter.
                ce.requestSearch();
            }
            else
            {
                // Report the current results
                if (shots>0) shots--;
                update (ce);
            }
        }

        /**
         * SEARCHED reports a null exception. ERROR still reports the children known from earlier,
         * since a failed search keeps them, plus the stored limits (or an empty array) and the
         * exception. UNDEFINED cannot reach here because process filters it.
         */
        void update (CacheEntry ce)
        {
            switch (ce.search_state)
            {
                case SEARCHED:
                    List<DN> dnl= ce.getResults();
                    DN[] dnarr= dnl.toArray (new DN[dnl.size()]);
                    result (ce.dn, dnarr, ce.search_limits, null);
                    break;
                case ERROR:
                    dnl= ce.getResults();
                    dnarr= dnl.toArray (new DN[dnl.size()]);
                    result (ce.dn, dnarr,
                            ce.search_limits!=null?ce.search_limits
                                    :new String[0],ce.search_exception);
                    break;
            } // switch
        }

        public abstract void result (DN dn, DN dnarr[], String problems[], DSAPIException exception);
    }

    /**
     * Snapshot handed to EntryDataWatcher.result; its fields refer to the same objects the cache
     * entry holds.
     */
    public static class EntryData {
        public final OCList oclist;
        public final DSEType dsetype;
        public final AdminInfo admininfo;
        EntryData  (OCList oclist, DSEType dsetype, AdminInfo ai)   {
            this.oclist= oclist;
            this.dsetype= dsetype;
            this.admininfo= ai;
        }
    }

    public static class AdminInfo {
        public boolean isAAP;               // AccessAdministrativePoint
        public boolean isACSA;              // AccessControlSpecificArea
        public boolean isACIA;              // AccessControlInnerArea
        public boolean isBAC;               // BasicAccessControl
        public boolean isSAC;               // SimplifiedAccessControl
        public boolean hasEntryACI;
        public boolean isCAIA;              // CollectiveAttributeInnerArea
		public boolean isCASA;				// CollectiveAttributeSpecificArea
		public boolean hasCollectiveExclusions;
        public boolean isSASA;              // SubSchemaAdministrativePoint

        /**
         * All flags start false. Each missing attribute raises NoSuchAttributeException, which
         * leaves its flags false without affecting the other attributes. Values are compared as
         * strings against fixed OIDs, and several values can set several flags.
         */
        public AdminInfo (Entry data)
        {
            try {
                for (Iterator i= data.getAttribute(DSAttrType.accessControlScheme).iterator(); i.hasNext(); )
                {
                    AttributeValue v= (AttributeValue)i.next();
                    String oid= v.getString();
                    if ("2.5.28.1".equals(oid))   isBAC= true;
                    if ("2.5.28.2".equals(oid))   isSAC= true;
                }
            }
            catch (NoSuchAttributeException nsae)   {}
            try {
                for (Iterator i= data.getAttribute(DSAttrType.administrativeRole).iterator(); i.hasNext(); )
                {
                    AttributeValue v= (AttributeValue)i.next();
                    String aoid= v.getString();
                    if ("2.5.23.1".equals(aoid))   isAAP= true;
                    if ("2.5.23.2".equals(aoid))   isACSA= true;
                    if ("2.5.23.3".equals(aoid))   isACIA= true;
                    if ("2.5.23.4".equals(aoid))   isSASA= true;
					if ("2.5.23.5".equals(aoid))	isCASA= true;
					if ("2.5.23.6".equals(aoid))   isCAIA= true;
                }
            }
            catch (NoSuchAttributeException nsae)   {}
            try {
                // Counts only an entryACI attribute with at least one value; present but empty
                // leaves the flag false.
                if (data.getAttribute(DSAttrType.entryACI).getValueCount()>0)   hasEntryACI= true;
            }
            catch (NoSuchAttributeException nsae)   {}
			try {
				if (data.getAttribute(DSAttrType.collectiveExclusions).getValueCount()>0)
					hasCollectiveExclusions= true;
			}
			catch (NoSuchAttributeException nsae)   {}
        }
    }


    //information about entry state
    //UNDEFINED: call read entry
    //UNDEFINED_GLUE: call read entry
    //FOUND_SEARCH: entry has been found during search results
    //FOUND_READ: entry found as a result of bgread action 
    //MISSING_SEARCH: entry missing as a result of search data
    //MISSING_SEARCH_GLUE: has children, entry missing as a result of search data
    //MISSING_READ: bgread action on entry: no such entry
    //MISSING_READ_GLUE: has children, bgread action on entry: no such entry
    //ERROR: error on bgread action
    private enum EntryState
    {
        /**
         * Each code's letters set the flags in the constructor: F found, M missing, U undefined, E
         * error, G glue, S search-derived.
         */
        UNDEFINED ("U"),   UNDEFINED_GLUE ("UG"),
        FOUND_SEARCH ("FS"), FOUND_READ ("F"),
        MISSING_SEARCH ("MS"), MISSING_SEARCH_GLUE ("MSG"),   
        MISSING_READ ("M"), MISSING_READ_GLUE ("MG"),
        ERROR ("E");

        final boolean included;	// Does entry qualify as part of parent results?
        final boolean isFOUND;
        final boolean isMISSING;
        final boolean isUNDEFINED;
        final boolean isERROR;
        final boolean isGLUE;
        final boolean isSEARCH;

        private EntryState invGLUE;		// Same state with GLUE toggled, if any

        /**
         * The glue partners are linked here because an enum constant's constructor cannot refer to
         * constants created after it.
         */
        static
        {
            UNDEFINED.invGLUE= UNDEFINED_GLUE;
            UNDEFINED_GLUE.invGLUE= UNDEFINED;
            MISSING_READ.invGLUE= MISSING_READ_GLUE;
            MISSING_READ_GLUE.invGLUE= MISSING_READ;
            MISSING_SEARCH.invGLUE= MISSING_SEARCH_GLUE;
            MISSING_SEARCH_GLUE.invGLUE= MISSING_SEARCH;
        }

        /**
         * For example, "MSG" gives isMISSING, isSEARCH and isGLUE, so it is included. "MS" has
         * none of F, E or G and is not included. "UG" is both undefined and included.
         */
        EntryState (String code)
        {
            isFOUND= -1!=code.indexOf('F');
            isMISSING= -1!=code.indexOf('M');
            isUNDEFINED= -1!=code.indexOf('U');
            isERROR= -1!=code.indexOf('E');
            isGLUE= -1!=code.indexOf('G');
            isSEARCH= -1!=code.indexOf('S');
            // Found, error and glue entries count as children in their parent's results; plain
            // missing and undefined entries do not.
            included= isFOUND || isERROR || isGLUE;
        }

        /**
         * States without a partner (found, error) and states already glue return themselves; for
         * example, MISSING_READ becomes MISSING_READ_GLUE and FOUND_READ stays FOUND_READ.
         */
        EntryState addGLUE()
        {
            if (isGLUE || invGLUE==null)   return  this;
            return invGLUE;
        }

        EntryState delGLUE()
        {
            if (!isGLUE || invGLUE==null)   return  this;
            return invGLUE;
        }
    }

    private enum SearchState
    {
        UNDEFINED,   SEARCHED,   ERROR;
    }

    /**
     * Inner class, so it uses the enclosing cache's map, admin flag, search filter flags and
     * request queues.
     */
    private class CacheEntry implements Comparable<CacheEntry>
    {
        private DN dn;
        final CacheEntry parent;	// null if root
        long last_access;	// In milliseconds, rough is OK

        LinkedList<Watcher> search_watchers= new LinkedList<Watcher>();	// Watchers of the one-level search results
        LinkedList<Watcher> info_watchers= new LinkedList<Watcher>();	// Watchers of the entry information

        CacheEntry[] children= new CacheEntry[0];	// Sorted by DN, complete if search state is not undefined
        /**
         * Owned by the request classes through isPending and setPending: set when queued and
         * cleared at the end of doFGAction, one flag per request kind.
         */
        boolean pending_read;
        boolean pending_search;
        boolean pending_refresh_search;

        SearchState search_state= SearchState.UNDEFINED;	// State of the one-level search
        boolean search_changed;		// Results changed since search watchers last ran
        List<DN> search_result;	// Results cached while search watchers run
        /**
         * Restriction warnings from the last successful search, an empty array when none; null
         * after the search state is reset by purge.
         */
        String[] search_limits;
        DSAPIException search_exception;

        EntryState entry_state= EntryState.UNDEFINED;
        DSAPIException entry_exception;

        OCList oclist;		// notnull unless {UNDEFINED,UNDEFINED_GLUE,MISSING,MISSING_GLUE}
        DSEType dsetype;
        boolean leaf;		// Searched and has no result OR hasSubordinates=FALSE.
        /**
         * Filled only in admin caches; null otherwise or whenever the entry is not found.
         */
        AdminInfo admin_info;

        /**
         * Registers itself in the map. With add set, it also inserts itself into the parent's
         * sorted children; search_update passes false because it builds the children array itself.
         */
        CacheEntry  (DN dn, CacheEntry parent_ce, boolean add)
        {
            this.dn= dn;
            this.parent= parent_ce;
            if (add && parent!=null)   parent.addChild (this);
            this.last_access= System.currentTimeMillis();
            map.put (this.dn,this);
        }

        /**
         * binarySearch returns the index of an equal DN, which is treated as fatal, or -(insertion
         * point)-1. For example, with children [a, c], adding b gives -2, ~(-2) is 1, and the new
         * array is [a, b, c].
         */
        private void addChild (CacheEntry new_c)
        {
            // Children are kept sorted for the binary search.
            int offset= Arrays.binarySearch (children,new_c);
            if (offset>=0)   throw logger.fatal ("*** CacheEntry.addChild CLASH offset "+offset+":\n*** "+children[offset]+"\n*** "+new_c);

            offset= ~offset;	// This gives us the insertion point
            CacheEntry[] new_children= new CacheEntry[children.length+1];
            System.arraycopy (children,0,new_children,0,offset);
            new_children[offset]= new_c;
            System.arraycopy (children,offset,new_children,offset+1,children.length-offset);
            children= new_children;
        }

        /**
         * A different DN never replaces this one; the map keeps the key it was first stored under.
         */
        public void updateDN (DN new_dn)
        {
            if (dn.equals(new_dn))
            {
                // Equal DNs may differ in form; keep the latest one.
                dn= new_dn;
            }
        }

        /**
         * search_changed is raised only on a real state change; runSearchWatchers does nothing
         * unless it is set.
         */
        void setSearchState (SearchState new_s)
        {
            if (new_s==search_state)
                return;

            search_state= new_s;
            search_changed= true;
        }

        /**
         * Only a change in inclusion affects the parent. It marks the parent's search results
         * changed if the parent has searched. Gaining inclusion makes a non-included parent glue
         * (for example MISSING_READ becomes MISSING_READ_GLUE), which can climb further up, and it
         * clears a found parent's leaf flag and notifies that parent's info watchers. Losing
         * inclusion is handled later by runSearchWatchers when the results turn empty.
         */
        void setEntryState (EntryState new_s)
        {
            EntryState ose= entry_state;
            entry_state= new_s;

            if (parent==null || ose.included==new_s.included)   return;
			if (parent.search_state != SearchState.UNDEFINED)
                parent.search_changed= true;

            if (new_s.included)
            {
                if (!parent.entry_state.included)   parent.setEntryState (parent.entry_state.addGLUE());

                if (parent.entry_state.isFOUND && parent.leaf)
                {
                    parent.leaf= false;
                    parent.runInfoWatchers (false);
                }
            }
        }

        /**
         * Counts any included child, without the subentry and manageDsaIT filter that getResults
         * applies.
         */
        boolean hasResults()
        {
            for (CacheEntry ce : children)
                if (ce.entry_state.included)   return true;
            return false;
        }

        /**
         * While search watchers run, the list they share is returned. Otherwise each included
         * child is listed if manageDsaIT is set, or if it is not found, or if its DSE type is
         * unknown, or if its subentry flag matches search_subentries. For example, with subentries
         * off, a found child flagged SUBENTRY is left out. The order follows the sorted children.
         */
        List<DN> getResults ()
        {
            if (search_result!=null)   return search_result;

            List<DN> li= new ArrayList<DN>();

            for (CacheEntry ce : children)
            {
                if (ce.entry_state.included && (search_managedsait || !ce.entry_state.isFOUND
                                // dsetype can be null if it hasn't been read yet, or the entry was just added
                                || ce.dsetype == null || search_subentries==ce.dsetype.hasFlag (DSEType.Flag.SUBENTRY)))
					li.add (ce.dn);
            }

            return li;
        }

        /**
         * Copies the cached info to the new entry, whose search state is reset because its
         * children are unknown; setEntryState may make the new parent glue. All old descendants
         * are marked missing and the old search watchers run, then the old entry itself becomes
         * missing. oldRemoved makes both the new and the old parent rerun their search watchers.
         */
        void moveCachedInfoTo (CacheEntry new_ce, boolean oldRemoved)
        {
            new_ce.setSearchState (SearchState.UNDEFINED);

            new_ce.entry_exception= entry_exception;
            new_ce.oclist= oclist;
            new_ce.dsetype= dsetype;
            new_ce.leaf= leaf;
            new_ce.admin_info= admin_info;
            new_ce.setEntryState (entry_state);

            new_ce.runInfoWatchers (oldRemoved);

            // Mark all descendents as MISSING (nothing else could really have happened).
            for (CacheEntry ce : children)   ce.setSubtreeMissing (true,false);
            runSearchWatchers();

            // Finally, set this old entry to missing
            setInfoMissing (true,oldRemoved);
        }

        /**
         * Post-order, so when each entry reaches setInfoMissing its children are already missing,
         * and hasResults picks the non-glue state. Only the top call passes parentRemoved; each
         * level runs its own search watchers instead of having every child trigger its parent.
         */
        void setSubtreeMissing (boolean fromSearch, boolean parentRemoved)
        {
            for (CacheEntry ce : children)
                ce.setSubtreeMissing (fromSearch, false);
            runSearchWatchers();
            setInfoMissing (fromSearch,parentRemoved);
        }

        public String toString()
        {
            String rv= "CacheEntry for "+dn+"\n"  +
                "  InfoWatchers: "+info_watchers.size()+
                ", SearchWatchers: "+search_watchers.size()+"\n" +
                "  EntryState."+entry_state+
                (entry_exception==null?"":( ", "+entry_exception+"("+entry_exception.getMessage()+")"))+
                (leaf?", Leaf":"")+  (admin_info==null?"":", AdminInfo")+
                (oclist==null?"":", OCList: "+oclist)+"\n"+
                (dsetype==null?"":", "+dsetype)+"\n"+
                "  SearchState."+search_state+
                (search_limits==null?"":", "+search_limits.length+" search limits")+
                (search_exception==null?"":", "+search_exception+"("+search_exception.getMessage()+")")+"\n"+
                "  Children: "+children.length;

            for (CacheEntry ce : children)
                rv+= "\n    "+ce.dn+" ("+ce.entry_state+")";

            return rv;
        }

        /**
         * The identity check short-circuits self-comparison; otherwise DN order decides, which
         * keeps children sorted for binarySearch.
         */
        public int compareTo (CacheEntry ce)   {   return ce==this ? 0 : dn.compareTo (ce.dn);}

        /**
         * Used by purge to drop stale search results, together with their limits and error.
         */
        private void setSearchUndefined()
        {
            setSearchState (SearchState.UNDEFINED);
            search_limits= null;
            search_exception= null;
        }

        /**
         * Keeps the glue variant while any child is included, so the entry still counts in its
         * parent's results.
         */
        private void setInfoUndefined()
        {
            if (hasResults())   {   setEntryState (EntryState.UNDEFINED_GLUE);}
            else   {   setEntryState (EntryState.UNDEFINED);}

            entry_exception= null;
            oclist= null;
            dsetype= null;
            leaf= false;
            admin_info= null;
        }

        /**
         * Clears the data first, then picks one of four missing states. For example, a removed
         * entry with an included child becomes MISSING_SEARCH_GLUE when fromSearch is set.
         * parentRemoved makes the parent rerun its search watchers.
         */
        void setInfoMissing  (boolean fromSearch,boolean parentRemoved)
        {
            entry_exception= null;
            oclist= null;
            dsetype= null;
            leaf= false;
            admin_info= null;

            if (hasResults())  {   if (fromSearch)   {   setEntryState (EntryState.MISSING_SEARCH_GLUE);} else {   setEntryState (EntryState.MISSING_READ_GLUE);}}
            else if (fromSearch)   {   setEntryState (EntryState.MISSING_SEARCH);}
            else {   setEntryState (EntryState.MISSING_READ);}

            runInfoWatchers (parentRemoved);
        }

        /**
         * Each call resets dsetype, so with several values only the last counts; an undecodable
         * last value leaves null and logs a warning.
         */
        private void load_dsetype (AttributeValue av)
        {
            dsetype= null;
            try {   dsetype= new DSEType(av);}
            catch (BadValueException bve)   {   logger.warning ("Can't decode dseType: "+bve.getMessage());}
        }

        // A null entry marks this entry as missing.
        void read_update  (Entry re, boolean checkLeaf, boolean fromSearch,boolean parentAdded,boolean add)
        {
            // parentAdded also reaches setInfoMissing, so the parent's search watchers rerun for a
            // vanished entry. The other flags mean: checkLeaf recomputes leaf, fromSearch picks
            // the found state, and add lets admin caches synthesize a DSE type.
            if (re==null)  {   setInfoMissing (fromSearch, parentAdded);return;}
            updateDN (re.getDN());

            // The state is set before the fields; setEntryState may notify the parent's watchers,
            // but this entry's watchers run only at the end.
            if (fromSearch)   setEntryState (EntryState.FOUND_SEARCH);
            else   {   setEntryState (EntryState.FOUND_READ);}
            entry_exception= null;
            oclist= new OCList (re);
            dsetype= null;
            try
            {
                for (Iterator i= re.getAttribute (DSAttrType.dseType).iterator(); i.hasNext();)
                    load_dsetype ((AttributeValue)i.next());
            }
            catch (NoSuchAttributeException nsae) {}
            // An entry taken from an add request may carry no dseType, so admin caches build one
            // from its object classes.
            if (dsetype==null && add && admin)   dsetype= fakeDSETypeForAdd (re);

            // Leaf only when searched with no children; an error or unsearched state gives false.
            // Without checkLeaf, the previous leaf value stays until hasSubordinates below
            // overrides it.
            if (checkLeaf)   leaf= search_state==SearchState.SEARCHED && children.length==0;

            // hasSubordinates wins when present: "FALSE" in any case means leaf, any other value
            // means not leaf, and the last value counts.
            try
            {
                for (Iterator i=re.getAttribute (DSAttrType.hasSubordinates).iterator(); i.hasNext();)
                {
                    String hasSubordinates= ((AttributeValue)i.next()).getString();
                    if (hasSubordinates != null)   leaf= hasSubordinates.equalsIgnoreCase ("false");
                }
            }
            catch (NoSuchAttributeException nsae) {}

            admin_info= admin ? new AdminInfo (re) : null;

            // Runs only after every field is set, so watchers see a consistent entry.
            runInfoWatchers (parentAdded);
        }

        /**
         * An entry whose object classes contain alias gets the ALIAS flag; any other gets ENTRY.
         */
        private DSEType fakeDSETypeForAdd  (Entry e)
        {
            OCList ocl= new OCList (e);
            DSEType dt= new DSEType();
            if (ocl.contains ("alias"))   dt.setFlag (DSEType.Flag.ALIAS);
            else   dt.setFlag (DSEType.Flag.ENTRY);
            return dt;
        }

        /**
         * Only the info is cleared; children and search results stay. ERROR is included, so the
         * parent keeps listing the entry.
         */
        void read_exception (DSAPIException bre,boolean parentAdded)
        {
            setEntryState(EntryState.ERROR);
            entry_exception= bre;
            oclist= null;		// Unknown
            dsetype= null;		// Unknown
            leaf= false;
            admin_info= null;	// Unknown
            runInfoWatchers (parentAdded);
        }

        // Merges the sorted search results with the existing sorted children; a null indication means no results
        void search_update (Indication si,boolean checkLeaf)
        {
            CacheEntry[] tmp= children;
            int tmp_max= tmp.length, tmp_pos= 0;
            children= null;

            List<CacheEntry> result= new ArrayList<CacheEntry>();
            List<DN> misplaced= new ArrayList<DN>();

            Iterator i;
            // A null indication gives an empty iterator, so every old child passes through the
            // "not in results" branch.
            if (si==null)   i= new LinkedList<Entry>().iterator();
            else
            {
                // Sorting by DN lets the merge walk results and old children in a single linear
                // pass.
                si.sortByDN();
                i= si.iterator();
            }

            // Each pass takes the next result, or null once results run out, and consumes every
            // old child whose DN is at or below it. cmp starts at 1 so that, with no result, the
            // null check skips compareTo and no child counts as a match. For example, old [b, d]
            // and results [a, d] give a new a, then b kept (made missing if FOUND_SEARCH), then d
            // matched: [a, b, d].
            next_result: while (true)
            {
                Entry e= null;
                DN dn= null;
                // Peek ahead in search-results list
                if (i.hasNext())
                {
                    e= (Entry)i.next();
                    dn= e.getDN();
                    // A result that is not a direct child is skipped in the merge and read on its
                    // own afterwards.
                    if (!dn.isChildOf (this.dn))
                    {
                        logger.warning ("DN of search result not an immediate child: "+dn);
                        misplaced.add (dn);
                        continue;
                    }
                }
                int cmp= 1;
                while (tmp_pos<tmp_max && (e==null || (cmp= dn.compareTo(tmp[tmp_pos].dn))>=0))
                {
                    CacheEntry ce= tmp[tmp_pos];
                    tmp_pos++;
                    if (cmp==0)
                    {
                        // match!
                        ce.read_update (e,checkLeaf,true,false,false);
                        // Reusing the existing entry keeps its watchers and descendants.
                        result.add (ce);
                        continue next_result;
                    }
                    // Old child not in the results
                    if (ce.entry_state==EntryState.FOUND_SEARCH)
                    {
                        ce.setInfoMissing (true,false);
                    }
                    result.add (ce);
                }
                if (e==null)   break;

                // Created with add false, because merge order already places it correctly in the
                // array being built.
                CacheEntry ce= new CacheEntry (dn,this,false); 
                ce.read_update (e,checkLeaf,true,false, false);
                result.add (ce);
            }
            children= result.toArray (new CacheEntry[result.size()]);

            // Set unconditionally, so watchers rerun even when the state was already SEARCHED.
            search_changed= true;

            List<String> sl= si==null?null:si.getRestrictionWarnings();
            search_limits= sl==null?new String[0]:sl.toArray(new String[sl.size()]);
            search_exception= null;
            setSearchState (SearchState.SEARCHED);
            runSearchWatchers();

            // getCacheEntry creates each misplaced DN under its real parent before the read is
            // queued.
            for (DN misplaced_dn : misplaced)   getCacheEntry(misplaced_dn).requestRead();
        }

        // If the search fails, all previous children info still holds true except search-specifics.
        void search_exception (DSAPIException bse)
        {
            setSearchState (SearchState.ERROR);
            search_exception= bse;
            runSearchWatchers();
        }

        /**
         * Returns true when the caller should drop this entry from its children and the map.
         * Search results go if not accessed since cutoff and unwatched. Children are purged
         * recursively. Info goes if stale, unwatched, and either not included or the parent has no
         * search results, since an included child of a searched parent is part of that parent's
         * results.
         */
        boolean purge (long cutoff, boolean parentSearched, boolean correctPending)
        {
            purge_watchers();

            // correctPending is true only when no request is queued or running, so any pending
            // flag then cannot belong to a live request and would otherwise block future requests
            // for good.
            if (correctPending && (pending_read || pending_search || pending_refresh_search))
            {
                logger.warning("Correcting unexpected CacheEntry pending state: "+pending_read+" "+pending_search+" "+pending_refresh_search);
                pending_read= pending_search= pending_refresh_search= false;
            }

            // cutoff>=last_access means the last access lies at or before the cutoff. For example,
            // with cutoff 820000 ms, an entry last accessed at 800000 qualifies.
            if (cutoff>=last_access && search_state!=SearchState.UNDEFINED && search_watchers.isEmpty())   setSearchUndefined();

            CacheEntry[] tmp= children;
            children= null;

            // Children are searched if this entry has search results
            boolean childSearched= search_state!=SearchState.UNDEFINED;

            // keep is allocated only when the first child is removed, copying the children before
            // it; if none is removed, the original array is reused.
            List<CacheEntry> keep= null;
            for (int i=0; i<tmp.length; i++)
            {
                CacheEntry ce= tmp[i];
                if (ce.purge (cutoff,childSearched,correctPending))
                {
                    map.remove (ce.dn);
                    if (keep==null)
                    {
                        keep= new ArrayList<CacheEntry>();
                        for (int j= 0; j<i; j++)   keep.add (tmp[j]);
                    }
                }
                else if (keep!=null)   keep.add (ce);
            }

            if (keep!=null)   children= keep.toArray (new CacheEntry[keep.size()]);
            else   children= tmp;



            if (cutoff>=last_access && info_watchers.isEmpty() && (!entry_state.included || !parentSearched))   setInfoUndefined();

            // The entry can go once it has no children and no cached state.
            return children.length==0 && entry_state==EntryState.UNDEFINED && search_state==SearchState.UNDEFINED;
        }

        void purge_watchers()
        {
            Iterator<Watcher> i= search_watchers.iterator();
            while (i.hasNext())   if  (i.next().unused())   {i.remove();}

            i= info_watchers.iterator();
            while (i.hasNext())   if  (i.next().unused())   {i.remove();}
        }

        /**
         * Unused watchers are removed while live ones are copied to an array, then each copy is
         * processed. Iterating the copy keeps list changes made during callbacks from disturbing
         * the loop.
         */
        private void run_watchers  (List<Watcher> watchers)
        {
            Watcher[] pob= new Watcher[watchers.size()];

            int put= 0;

            Iterator<Watcher> i= watchers.iterator();
            while (i.hasNext())
            {
                Watcher po= i.next();
                if  (po.unused())   i.remove();
                else   pob[put++]= po;
            }

            for (int j= 0; j<put; j++)   pob[j].process (this);
        }

        void runInfoWatchers (boolean parentAdded)
        {
            // parentAdded is true whenever the entry's inclusion in its parent's results may have
            // changed.
            if (!info_watchers.isEmpty())   run_watchers (info_watchers);
            // This is for adding and deleting of leaves.
            if (parentAdded && parent!=null)   parent.runSearchWatchers();
        }

        /**
         * search_changed is cleared before watchers run, so nested calls do nothing unless
         * something changes again. If the results are empty, a glue entry loses glue and a found
         * entry becomes a leaf. Info watchers then rerun with parentAdded set, so the parent's
         * search watchers see the change too. The emptiness check uses the filtered list when
         * watchers exist, and hasResults otherwise.
         */
        void runSearchWatchers()
        {
            if (!search_changed)   return;
            search_changed= false;

            boolean changed_leaf;

            if (!search_watchers.isEmpty())
            {
                // Cache the results so all watchers share them
                search_result= getResults();
                changed_leaf= search_result.isEmpty();
                run_watchers (search_watchers);
                search_result= null;
            }
            else   changed_leaf= !hasResults();

            if (changed_leaf)
            {
                boolean runAll= false;	    // Complete notification only necessary if leaf changes
                if (entry_state.isGLUE)   {   setEntryState (this.entry_state.delGLUE());runAll= true;}
                if (entry_state.isFOUND && !leaf)   {   leaf= true;runAll= true;}
                if (runAll)   runInfoWatchers (true);
            }
        }

        void requestRead()
        {
            // Missing entries use MissingReadRequest, which queue puts on the low-priority queue.
            // Both kinds share pending_read, so only one read per entry is outstanding.
            if (entry_state.isMISSING)   DITCache.this.queue (new MissingReadRequest (this,false));
            else   DITCache.this.queue (new ReadRequest (this,false));
        }

        /**
         * refresh is passed on as checkLeaf, so the re-read recomputes leaf from the search state.
         */
        void requestReadRefresh()
        {
            if (entry_state.isMISSING)   DITCache.this.queue (new MissingReadRequest(this,true));
            else   DITCache.this.queue (new ReadRequest(this,true));
        }

        /**
         * Blocked while a plain search is pending; a refresh search uses a separate flag.
         */
        void requestSearch()   {   DITCache.this.queue (new SearchRequest(this));}
        /**
         * Re-reads entries whose info is known, unless the info came from a search (then the
         * parent's refresh search covers it) and force is off, or the DN is in refreshed.
         * Undefined entries are not read. A searched entry queues a refresh search, whose
         * foreground step recurses into the new children; otherwise the cached children are
         * refreshed directly.
         */
        void requestRefresh (boolean force_anyway, HashSet<DN> refreshed)
        {
            if ((entry_state.isFOUND || entry_state.isMISSING || entry_state.isERROR)
                    && (force_anyway || !entry_state.isSEARCH) 
                    && (refreshed==null || !refreshed.contains(dn)))   requestReadRefresh();
            if (search_state!=SearchState.UNDEFINED)  {  DITCache.this.queue (new RefreshSearchRequest(this,refreshed));} // Refreshes the children too
            else   for (CacheEntry ce : children)   ce.requestRefresh  (false, refreshed);
        }
    }

    /**
     * Two phases: doBGAction calls the directory on the worker thread, and doFGAction applies the
     * outcome to the cache through the foreground queue. isPending and setPending map to one flag
     * on the entry.
     */
    private abstract class Request
    {
        CacheEntry ce;

        public abstract boolean isPending();
        public abstract void setPending(boolean isPending);
        public abstract void doBGAction();
        public abstract void doFGAction();
    }

    private class ReadRequest extends Request
    {
        Entry entry;
        DSAPIException exc;
        boolean refresh;

        public ReadRequest (CacheEntry ce, boolean refresh)
        {
            this.ce= ce; this.refresh= refresh;
        }

        public boolean isPending()  {   return ce.pending_read;}

        public void setPending (boolean val)  {   ce.pending_read= val;}

        public void doBGAction()
        {
            // Failures are stored rather than thrown, so the foreground phase can record them on
            // the entry.
            try {   entry = ds.readEntry (ce.dn,infoSelection,commonArgs);}
            catch  (DSAPIException bre)  {   exc= bre;}
        }

        public void doFGAction()
        {
            // parentAdded is true, so the parent's search watchers rerun. Pending is cleared only
            // after the update, so a read requested from within its callbacks is ignored.
            if (exc!=null)   ce.read_exception (exc,true);
            else   ce.read_update (entry,refresh,false,true,false);
            setPending (false);
        }
    }

    private class MissingReadRequest extends ReadRequest
    {
        /**
         * Behaves like ReadRequest; only its type differs, and queue uses that to send it to the
         * low-priority queue.
         */
        public MissingReadRequest (CacheEntry ce, boolean refresh)   {   super (ce,refresh);}
    }

    private class SearchRequest extends Request
    {
        Indication ind;
        DSAPIException exc;

        public SearchRequest (CacheEntry ce)
        {
            this.ce= ce;
        }

        public boolean isPending()   {   return ce.pending_search;}

        public void setPending (boolean val)    {   ce.pending_search= val;}

        public void doBGAction()
        {
            try {
                // One-level search with a filter that matches every entry, fetching the same
                // attributes as reads.
                ind= ds.searchOneLevel (ce.dn,"(objectclass=*)", infoSelection, commonArgs);
            }
            catch  (DSAPIException bse)   {   exc= bse;}
        }

        public void doFGAction()
        {
            // NoSuchEntryException means the base entry is gone. It is marked missing, possibly as
            // glue while children remain, and then a null search update makes search-known
            // children missing and sets SEARCHED with no results, whose empty result drops the
            // glue. Other errors keep the children and set ERROR.
            if (ind!=null)   ce.search_update (ind,false);
            else if (exc instanceof NoSuchEntryException)
            {
                ce.read_update (null,false,false,true,false);
                ce.search_update (null,false);
            }
            else   ce.search_exception (exc);
            setPending (false);
        }
    }

    /**
     * Same search as SearchRequest, but it recomputes leaf flags and then asks every child to
     * refresh, carrying the already-refreshed set.
     */
    private class RefreshSearchRequest extends Request
    {
        HashSet<DN> already_refreshed;
        Indication ind;
        DSAPIException exc;

        public RefreshSearchRequest(CacheEntry ce, HashSet<DN> already_refreshed)
        {
            this.ce= ce;
            this.already_refreshed= already_refreshed;
        }

        public boolean isPending()      {   return ce.pending_refresh_search;}
        public void setPending (boolean val)		{   ce.pending_refresh_search= val;}

        public void doBGAction()
        {
            try {
                ind= ds.searchOneLevel (ce.dn,"(objectclass=*)", infoSelection, commonArgs);
            }
            catch  (DSAPIException bse)   {   exc= bse;}
        }

        public void doFGAction()
        {
            if (ind!=null)   ce.search_update (ind,true);
            else if (exc instanceof NoSuchEntryException)
            {
                ce.read_update (null,true,false,true,false);
                ce.search_update (null,true);
            }
            else   ce.search_exception (exc);

            setPending (false);

            // Runs over the merged children, new ones included. With force off, children found by
            // this search are not re-read; only their own subtrees are refreshed.
            for (CacheEntry cec : ce.children)   cec.requestRefresh  (false,already_refreshed);
        }
    }

    /**
     * Register a persistent watcher for updated notifications.
     * @param dn
     *     Entry to watch
     * @param po
     *     Watcher, must not be single-shot
     */
    public void addWatcher  (DN dn, Watcher po)
    {
        // Single-shot watchers must go through getResult, which lets them be dropped after their
        // first report.
        if (po.shots==1)   throw logger.fatal("DITCache.addWatcher() can't be called for a single-shot watcher");
        CacheEntry ce= getCacheEntry(dn);
        if (po instanceof SearchWatcher)   ce.search_watchers.add(po);
        if (po instanceof InfoWatcher)   ce.info_watchers.add(po);
        // Reports cached data at once, or queues the read or search it needs and reports when that
        // completes.
        po.process(ce);
    }

    /**
     * Remove the registration.
     * @param dn
     *     Watched entry
     * @param po
     *     Watcher to remove
     */
    public void deleteWatcher  (DN dn, Watcher po)
    {
        // The lookup goes through getCacheEntry, which also refreshes the entry's access time.
        CacheEntry ce= getCacheEntry(dn);
        if (po instanceof SearchWatcher)   ce.search_watchers.remove(po);
        if (po instanceof InfoWatcher)   ce.info_watchers.remove(po);
    }

    /**
     * Similar to addWatcher but the watcher is a single-shot watcher. 
     * @param dn
     *     Entry to watch
     * @param po
     *     Single-shot watcher
     */
    public void getResult(DN dn, Watcher po)
    {
        if (po.shots!=1)  {   throw logger.fatal("DITCache.getResult() can only be called with a single-shot watcher");}
        CacheEntry ce= getCacheEntry(dn);
        if (po instanceof SearchWatcher)   ce.search_watchers.add(po);
        if (po instanceof InfoWatcher)   ce.info_watchers.add(po);
        // If the data is cached, the watcher reports here and its shot drops to 0, and the next
        // run_watchers or purge removes it.
        po.process(ce);
    }

    /**
     * Creates missing ancestors recursively, so every map entry has its full parent chain. For
     * example, with only the root cached, asking for cn=x,o=y creates o=y, then cn=x,o=y, each
     * inserted into its parent's children in UNDEFINED state. An existing entry gets a fresh
     * access time and the latest form of its DN.
     */
    private CacheEntry getCacheEntry (DN dn)
    {
        CacheEntry ce= map.get(dn);
        if (ce==null)
        {
            CacheEntry parent_ce= null;
            if (!dn.isRootDN())   parent_ce= getCacheEntry(dn.getParentDN());
            ce= new CacheEntry (dn,parent_ce,true);
        }
        else
        {
            ce.last_access= System.currentTimeMillis();
            ce.updateDN(dn);
        }
        return ce;
    }

    private void queue (Request r)
    {
        // if already in progress, no need to queue more
        if (r.isPending())   return;
        // Marked before enqueueing, so further requests of the same kind for the entry are dropped
        // until doFGAction clears the flag.
        r.setPending (true);

        // MissingReadRequests go on the lower priority queue, so they
        // are executed after all other requests.
        synchronized (this)
        {
            if (r instanceof MissingReadRequest)   queue2.addLast (r);
            else   queue1.addLast (r);
            schedule();
        }
    }

    // Starts the background task if there's work and none is running
    private void schedule()
    {
        synchronized (this)
        {
            if (bgtask!=null || (queue1.isEmpty() && queue2.isEmpty()))   return;
            // The worker takes one request at a time, queue1 first, and releases the lock during
            // doBGAction so new requests can be queued meanwhile. Each result goes straight to the
            // foreground queue. The worker returns when both queues are empty or the thread is
            // interrupted. foreground() calls schedule again to pick up anything left.
            bgtask= new BackgroundTask ("Reading DIT information ...", false )
            {
                public void background()
                {
                    try
                    {
                        while (true)
                        {
                            Request r;
                            synchronized (DITCache.this)
                            {
                                if (!queue1.isEmpty())   r= queue1.removeFirst();
                                else if (!queue2.isEmpty())   r= queue2.removeFirst();
                                else   return;
                            }
                            r.doBGAction();
                            queueFG (r);
                            if (Thread.interrupted())   break;
                        }
                    }
                    finally {   synchronized (DITCache.this) {   bgtask= null;}}
                }
                public void foreground()   {   schedule();}
                public boolean exception (Exception e)   {   return false;}
            };
            BackgroundTask.start (bgtask);
        }
    }

    private void queueFG (Request r)
    {
        synchronized (this)
        {
            fg_queue.addLast (r);
            scheduleFG();
            // Wakes a thread blocked in blockingFlushFG.
            notifyAll();
        }
    }

    private void scheduleFG()
    {
        synchronized (this)
        {
            if (fgtask || fg_queue.isEmpty())   return;
            fgtask= true;
            SWTTask.foregroundExec (new Runnable()
            {
                public void run()
                {
                    try {   flushFG();}
                    finally
                    {
                        // Re-checks after clearing the flag, so requests that arrived during the
                        // flush get a new runnable.
                        synchronized (DITCache.this) {   fgtask= false;   scheduleFG();}
                    }
                }
            });
        }
    }

    /**
     * Each request is removed under the lock but applied outside it, so the worker can keep
     * adding; the result tells whether anything ran.
     */
    private boolean flushFG()
    {
        boolean did= false;
        while (true)
        {
            Request r;
            synchronized (this)
            {
                if (fg_queue.isEmpty())   return did;
                r= fg_queue.removeFirst();
            }
            r.doFGAction();
            did= true;
        }
    }

    /**
     * Used by the blocking getters. If nothing was ready, it waits once for queueFG's notify and
     * flushes again, returning after at most one wait, so callers loop until their watcher has
     * fired.
     */
    private void blockingFlushFG()
    {
        if (flushFG())   return;
        synchronized (this)
        {
            try {   if (fg_queue.isEmpty())   wait();}
            catch (InterruptedException e) {}
        }
        flushFG();
    }

    private static final int TIME_LIMIT= (3*60)*1000; //3 minutes

    /**
     * The cutoff is now minus 180000 ms; each live cache is purged, and cleared weak references
     * are removed.
     */
    private static void purge_all()
    {
        long max_access= System.currentTimeMillis() - TIME_LIMIT;
        for (Iterator<WeakReference<DITCache>> i= purge_list.iterator(); i.hasNext();)
        {
            WeakReference<DITCache> wr= i.next();
            DITCache dc= wr.get();
            if (dc==null)
                i.remove();
            else
                dc.purge(max_access);
        }
    }

    private void purge (long max_access)
    {
        if (DEBUG)   System.out.println (toString());

        boolean correctPending= false;
        synchronized (this)
        {
            // Checked under the lock: pending flags may be corrected only when no request is
            // queued, running or awaiting its foreground step.
            correctPending= bgtask==null && !fgtask && queue1.isEmpty() && queue2.isEmpty() && fg_queue.isEmpty();
        }
        getCacheEntry (new DN()).purge (max_access,false,correctPending);

        if (DEBUG_CHECKMAP)   checkMap();
        if (DEBUG_WATCHERS && !DEBUG)   System.out.println (toString());
    }

    /**
     * Notification that an entry has been moved under a new parent.
     * The cached information is moved to the new DN and the old
     * entry is marked as missing.
     * @param old_dn
     *     Original DN of the entry that was moved.
     * @param new_parent_dn
     *     DN of the new parent entry.
     */
    public void notifyMove (DN old_dn, DN new_parent_dn)
    {
        // The new DN is the old RDN under the new parent. For example, cn=a,o=x moved under
        // ou=b,o=x becomes cn=a,ou=b,o=x. oldRemoved is true, so both parents rerun their search
        // watchers.
        CacheEntry old_ce= getCacheEntry (old_dn);
        DN new_dn= new_parent_dn.getChildDN(old_dn.getRDN());
        CacheEntry new_ce= getCacheEntry (new_dn);

        old_ce.moveCachedInfoTo (new_ce,true);
    }

    public void notifyRename  (DN old_dn, RDN rdn)
    {
        CacheEntry old_ce= getCacheEntry (old_dn);
        DN new_dn= old_dn.getParentDN().getChildDN (rdn);
        CacheEntry new_ce= getCacheEntry (new_dn);

        // Old and new entry share a parent, so the move passes false and the subtree is marked
        // missing again. The common parent's search watchers then run once explicitly.
        old_ce.moveCachedInfoTo (new_ce,false);
        old_ce.setSubtreeMissing (true,false);
        old_ce.parent.runSearchWatchers();
    }

    /**
     * Notification of a modification to an entry.
     * Changes to administrativeRole, accessControlScheme, entryACI or
     * collectiveExclusions cause the entry to be re-read; changes to
     * objectclass or dseType are applied to the cache directly.
     * @param me
     *     The modification made.
     */
    public void notifyModify (ModifyEntry me)
    {
        CacheEntry ce= getCacheEntry (me.getDN());

        // Entries that are not found are ignored, since they hold no info to patch.
        if ((ce.entry_state==EntryState.FOUND_SEARCH) || (ce.entry_state==EntryState.FOUND_READ))
        {
            boolean search_update= false;
            for (Iterator iter= me.iterator();  iter.hasNext();)
            {
                Attribute atr= (Attribute)iter.next();
                if (atr.hasAttributeType (DSAttrType.accessControlScheme)
                        || atr.hasAttributeType (DSAttrType.administrativeRole)
                        || atr.hasAttributeType (DSAttrType.entryACI)
                        || atr.hasAttributeType (DSAttrType.collectiveExclusions))
                {
                    // A change to any admin-related attribute re-reads the whole entry and skips
                    // the remaining attributes.
                    refreshInfo(ce);
                    return;
                }

                if (atr.hasAttributeType (DSAttrType.objectclass))
                {
                    OCList ocl= new OCList (atr);
                    // Object classes count as a change only if they differ; a dseType change
                    // always counts.
                    if (!ce.oclist.equals(ocl))
                    {
                        ce.oclist= ocl;
                        search_update= true;
                    }
                }
                if (atr.hasAttributeType (DSAttrType.dseType))
                {
                    for (Iterator iterator= atr.iterator(); iterator.hasNext();)
                        ce.load_dsetype ((AttributeValue)iterator.next());
                    search_update= true;
                }
            }
            if (search_update)
                ce.runInfoWatchers (true);
        }
    }

    /**
     * Notification of an added leaf entry.
     * @param ea
     *     The entry that was added.
     */
    public void notifyAdd  (AddEntry ea)
    {
        CacheEntry ce= getCacheEntry (ea.getDN());
        // add is true so admin caches synthesize a DSE type, and parentAdded reruns the parent's
        // search watchers. The entry is then forced to leaf, and info watchers run again to report
        // that.
        ce.read_update (new Entry(ea), false,false,true,true);
        ce.leaf= true;
        ce.runInfoWatchers (false);
    }

    /**
     * Mark an entry as removed and notify watchers of its removal.
     * @param dn
     *     Entry that was removed.
     */
    public void notifyRemove  (DN dn)
    {
        CacheEntry ce= getCacheEntry (dn);
        // fromSearch gives MISSING_SEARCH, or its glue variant while children are included;
        // parentRemoved reruns the parent's search watchers. Descendants are left untouched.
        ce.setInfoMissing (true,true);
    }

    /**
     * Notification of changed common args; ignored by admin caches.
     * @param ca
     *     Common args to set for the DITCache
     */
    public void notifyCommonArgs (CommonArgs ca)
    {
        if (!admin)
        {
            // Admin caches keep their own args with manageDsaIT set. Others take the new args and
            // refresh from the root with force, since the filter flags may have changed.
            setCommonArgs (ca);
            refreshSubtree (new DN(),true);
        }
    }

    public void refresh (DN dn)   {   refreshInfo (getCacheEntry(dn));}

    private void refreshInfo (CacheEntry ce)   {	ce.requestReadRefresh();}

    public void refreshSubtree (DN dn, boolean info)   {   refreshSubtree (getCacheEntry(dn), info);}

    /**
     * A null refreshed set excludes nothing; info decides whether search-derived entries are
     * re-read too.
     */
    private void refreshSubtree (CacheEntry ce, boolean info)   {   ce.requestRefresh (info, null);}

    public void refreshAll()
    {
        if (admin)   refreshKnowledge();
        else   {   refreshSubtree (new DN(),true);}
    }

    /**
     * Searches from the root for entries whose DSE type carries any of the listed flags. The
     * foreground step applies each result, attaches a fresh permanent watcher (the old one is
     * disposed and drops out of its lists), and refreshes the whole tree while skipping those DNs.
     * Directory errors mark the root as ERROR and return true; other exceptions return false.
     */
    private void refreshKnowledge()
    {
        BackgroundTask.start( new BackgroundTask("Reading DIT knowledge information ...", false ) {
            Indication ind= null;
            public void background() throws DSAPIException
            {
                String filter= DSEType.getSearchFilter (
                        new DSEType.Flag[] {DSEType.Flag.CP,DSEType.Flag.SUBR,DSEType.Flag.XR,DSEType.Flag.ADMPOINT});
                ind= ds.search (new DN(),filter, 2, infoSelection, commonArgs);
            }
            public void foreground()
            {
                if (permanent_watcher!=null)   permanent_watcher.dispose();
                permanent_watcher= new PermanentInfoWatcher();
                HashSet<DN>dns= new HashSet<DN>();
                for (Iterator i= ind.iterator(); i.hasNext();)
                {
                    Entry re= (Entry)i.next();
                    CacheEntry ce= getCacheEntry (re.getDN());
                    ce.read_update (re,true,false,true,false);
                    ce.info_watchers.add(permanent_watcher);
                    dns.add (ce.dn);
                }
                getCacheEntry (new DN()).requestRefresh (true,dns);
            }
            public boolean exception (Exception e)
            {
                if (e instanceof DSAPIException)
                {
                    getCacheEntry (new DN()).read_exception ((DSAPIException)e,false);
                    return true;
                }
                else
                    return false;
            }
        });
    }

   

    /**
     * Searches every ancestor of dn, but not dn itself, whose search is undefined. For example,
     * cn=a,ou=b,o=c queues searches of ou=b,o=c, o=c and the root.
     */
    public void loadUpWholePathTo  (DN dn)
    {
        while (!dn.isRootDN())
        {
            dn= dn.getParentDN();

            CacheEntry ce= getCacheEntry(dn);
            if (ce.search_state==SearchState.UNDEFINED)   ce.requestSearch();
        }
    }

    /**
     * Builds a new Selection on each call.
     */
    public Selection getSelection()   {   return generateInfoSelection (admin);}

    public void submitEntry (Entry e)
    {
        // Applied as a read, giving FOUND_READ, and the parent's search watchers rerun.
        getCacheEntry(e.getDN()).read_update (e,false,false,true,false);
    }

    // Submits an entry read elsewhere, if it holds all the cached attributes
    public void submitEntryBG (final Entry entry, Selection selection)
    {
        // Null entries, and selections lacking any attribute this cache needs, are ignored; the
        // update runs later through SWTTask.foregroundExec.
        if (entry!=null && checkInfoSelection (selection))
        {
            SWTTask.foregroundExec (new Runnable() { public void run()   {   submitEntry (entry);}});
        }
    }

    /**
     * The three constructors give the found, missing and error forms.
     */
    public static class CachedEntryInfo {
        public final DN dn;
        public final boolean isFOUND;
        public final OCList oclist;
        public final DSEType dsetype;
        public final AdminInfo admininfo;
        public final boolean isLEAF;
        public final boolean isMISSING;
        public final boolean isGLUE;
        public final boolean isERROR;
        public final DSAPIException exception;

        public CachedEntryInfo (DN dn,OCList oc, DSEType dt, AdminInfo ai, boolean isLeaf)
        {
            isFOUND= true;
            this.dn= dn; oclist= oc; this.dsetype= dt; this.admininfo= ai; isLEAF= isLeaf;
            isMISSING= isGLUE= isERROR= false; exception= null;
        }

        public CachedEntryInfo  (DN dn, boolean isGLUE)
        {
            isMISSING= true;
            this.dn= dn;
            this.isGLUE= isGLUE;
            isFOUND= false; oclist= null; dsetype= null; admininfo= null; isLEAF= false; isERROR= false; exception= null;
        }

        public CachedEntryInfo  (DN dn, DSAPIException ex)
        {
            isERROR= true;
            this.dn= dn;
            this.exception= ex;
            isFOUND= false; oclist= null; dsetype= null; admininfo= null; isLEAF= false;
            isMISSING= isGLUE= false;
        }
    }

    public CachedEntryInfo getEntryInfo (DN dn, boolean blocking)
    {
        // A one-element array lets the anonymous watcher hand back its result.
        final CachedEntryInfo[] rv= new CachedEntryInfo[1];
        getResult (dn, new EntryDataWatcher()	{
            public void result (DN dn, EntryData data, boolean isleaf)   {   rv[0] = new CachedEntryInfo (dn,data.oclist,data.dsetype,data.admininfo,isleaf);}
            public void missing (DN dn, boolean isglue)   {   rv[0]= new CachedEntryInfo (dn,isglue);}
            public void error (DN dn, DSAPIException exception)   {   rv[0]= new CachedEntryInfo (dn,exception);}
        });

        // If the data was cached, getResult has already filled rv. Non-blocking calls return null
        // while the read goes on. Blocking calls run foreground actions on this thread until the
        // watcher fires.
        while (rv[0]==null)
        {
            if (!blocking)   return null;
            blockingFlushFG();
        }
        return rv[0];
    }

    public static class CachedSearchResult
    {
        public final DN dn;
        public final DN dnarr[];
        public final String problems[];
        public final DSAPIException exception;

        public CachedSearchResult (DN dn, DN dnarr[], String problems[], DSAPIException exception)
        {
            this.dn= dn;
            this.dnarr= dnarr;
            this.problems= problems;
            this.exception= exception;
        }
    }

    public CachedSearchResult getSearchResult (DN dn, boolean blocking)
    {
        // A one-element array lets the anonymous watcher hand back its result.
        final CachedSearchResult[] rv= new CachedSearchResult[1];
        getResult (dn, new SearchWatcher()	{
            public void result (DN dn, DN dnset[], String problems[], DSAPIException exception)   {   rv[0]= new CachedSearchResult(dn,dnset,problems,exception);}
        });
        while (rv[0]==null)
        {    // Process foreground results until the watcher has fired
            if (!blocking)   return null;
            blockingFlushFG();
        }
        return rv[0];
    }

    public String toString()
    {
        // DNs are sorted. Each line shows info and search watcher counts, the child count, and the
        // RDNs, each one placed before those already collected, which reverses the iterator's
        // order.
        String rv= "DITCache: "+map.size()+" entries";
        List<DN> fns= new ArrayList<DN>(map.keySet());
        Collections.sort (fns);
        for (DN dn : fns)
        {
            String n= null;
            for (Iterator i= dn.iterator(); i.hasNext();)
            {
                RDN rdn= (RDN)i.next();
                n= rdn+(n==null?"":(" "+n));
            }
            if (n==null)   n= "";
            CacheEntry ce= map.get(dn);
            rv+= "\n  "+ce.info_watchers.size()+"I/"+ce.search_watchers.size()+"S/"+ce.children.length+"C: "+n;
        }
        return rv;
    }

    private void checkMap()
    {
        // Removes every entry reachable from the root from a copy of the map; any key left over is
        // in the map but not in the tree.
        HashMap<DN,CacheEntry> backup= new HashMap<DN,CacheEntry> (map);
        checkMap (backup,getCacheEntry(new DN()));
        for (DN dn : backup.keySet())   logger.debug("*** DN in map that isn't in children[]: "+dn);
    }

    private void checkMap (HashMap<DN,CacheEntry> backup, CacheEntry ce)
    {
        CacheEntry bak_ce= backup.remove (ce.dn);
        if (bak_ce!=ce)
            logger.debug("*** Map doesn't refer back to CacheEntry for: "+ce.dn);
        // Also checks that no watched entry still has search_changed set, and that each DN equals
        // its own string form parsed again.
        if (ce.search_changed && !ce.search_watchers.isEmpty())
            logger.debug("*** search_changed still set on: "+ce.dn);

        DN new_dn= null;
        try {   new_dn= new DN(ce.dn.toString());}
        catch (BadDNException bdne)   {    throw logger.unexpected (bdne);}
        if (!new_dn.equals(ce.dn))
            logger.debug("*** Two identical DNs don't compare equals:\n"+ce.dn+"\n"+new_dn);

        for (CacheEntry cec : ce.children)   checkMap (backup, cec);
    }

    public BriritixDirectorySession getBriritixDirectorySession()   {   return ds;}

    /**
     * Admin caches add the four attributes that AdminInfo and notifyModify look at.
     */
    private static Selection generateInfoSelection (boolean admin)
    {
        Selection selection = new Selection();

        selection.selectAttributeType (DSAttrType.objectclass);
        selection.selectAttributeType (DSAttrType.dseType);
        selection.selectAttributeType (DSAttrType.hasSubordinates);
        if (admin) {
            selection.selectAttributeType (DSAttrType.administrativeRole);
            selection.selectAttributeType (DSAttrType.accessControlScheme);
            selection.selectAttributeType (DSAttrType.entryACI);
            selection.selectAttributeType (DSAttrType.collectiveExclusions);
        }
        return selection;
    }

    // Does the selection cover all attributes this cache needs?
    private boolean checkInfoSelection (Selection sel)
    {
        boolean user= false;
        boolean sub= false, dse= false, access= false, aci= false, aciadmin= false, collectiveexcluions= false;
        // objectclass is satisfied by selecting all user attributes, and the operational ones by
        // selecting all operational attributes.
        if (sel.isSelectingAllUser())   user= true;
        if (sel.isSelectingAllOper())   {sub= dse= access= aci= aciadmin= collectiveexcluions= true;}
        for (Iterator si= sel.iterator(); si.hasNext();)
        {
            AttributeType at= (AttributeType)si.next();
            if (at.equals(DSAttrType.objectclass))   user= true;
            if (at.equals(DSAttrType.dseType))   dse= true;
            if (at.equals(DSAttrType.hasSubordinates))   sub= true;
            if (at.equals(DSAttrType.administrativeRole))   access= true;
            if (at.equals(DSAttrType.accessControlScheme))   aci= true;
            if (at.equals(DSAttrType.entryACI))   aciadmin= true;
			if (at.equals(DSAttrType.collectiveExclusions))
				collectiveexcluions= true;
        }

        // Non-admin caches need objectclass, dseType and hasSubordinates; admin caches also need
        // the four admin attributes.
        return user && dse && sub && (!admin ||  (access && aci && aciadmin && collectiveexcluions));
    }
}
