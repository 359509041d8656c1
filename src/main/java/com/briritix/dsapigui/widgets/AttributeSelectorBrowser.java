/*
 * Builds a two-pane widget: the top pane is a DIT browser and the bottom pane is a tree of the
 * configured attribute types and their values for the entry selected above. Selecting a DN clears
 * the stored state, disables the browser and reads the entry on a background task, limited to the
 * configured types plus objectclass. Afterwards the bottom pane is rebuilt with a new TreeViewer,
 * or with an error message if the read fails. The single node selected in that tree is kept in
 * currentSelection, which drives the View button, the getters and the change listener. The display
 * callbacks supply icons, labels, a validity check and the viewing action for values.
 * setSelectionChangeListener has to be called before any selection event, because the listener is
 * invoked with no null check.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.Entry;
import com.briritix.dsapi.NoSuchAttributeException;
import com.briritix.dsapi.Selection;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A custom composite using a DIT browser as an entry browser and a TreeViewer
 * used to display the attributes of the selected arc.
 *
 */
public class AttributeSelectorBrowser extends Composite
{
    /**
     * Supplies the attribute tree. Its roots come from the outer attrTypesToDisplay field, not
     * from the entry. Their children are the entry's values for each type, each one wrapped for
     * display.
     */
    class EntryContentProvider implements ITreeContentProvider
    {
        /**
         * Fixed for this provider's lifetime, so createAttrDisplayBrowser makes a new provider for
         * each entry it reads.
         */
        private Entry entry;

        /**
         * Gives each value node its own class, so the label provider can tell value nodes from
         * type nodes, and a toString that renders the value.
         */
        class AttrValWrapper
        {
            AttributeValue av;

            AttrValWrapper(AttributeValue av)
            {
                this.av = av;
            }

            public AttributeValue getAv()
            {
                return av;
            }

            public String toString()
            {
                // Printable types show their string form. Other values show a hexdump of the
                // binary form, or of the BER encoding when the binary form is null.
                return av.getAttributeType().isPrintable()
                    ? av.getString()
                    : (av.getBinary() != null ? "  Binary:\n" + BriritixUtil.hexdump(av.getBinary())
                        : "  BER:\n" + BriritixUtil.hexdump(av.getBer()));
            }
        }

        public EntryContentProvider(Entry entry)
        {
            this.entry = entry;
        }

        public void dispose()
        {
        }

        /**
         * Only AttributeType nodes have children, one wrapper per value in iterator order. For
         * value nodes, and for types the entry lacks (the NoSuchAttributeException is swallowed),
         * it returns null rather than an empty array.
         */
        public Object[] getChildren(Object element)
        {
            if (element instanceof AttributeType)
            {
                List list = new ArrayList();
                AttributeType type = (AttributeType) element;
                try
                {
                    for (Iterator<AttributeValue> iterator = entry.getAttribute(type).iterator(); iterator.hasNext();)
                    {
                        AttributeValue value = iterator.next();
                        list.add(new AttrValWrapper(value));
                    }
                    return list.toArray();
                } catch (NoSuchAttributeException e)
                {
                    // No attributes.
                }
            }
            return null;
        }

        /**
         * The input is ignored and every configured type becomes a root. Types the entry does not
         * contain still appear, and the label provider gives them placeholder text.
         */
        public Object[] getElements(Object inputElement)
        {
            return attrTypesToDisplay.toArray();
        }

        /**
         * A value node's parent is recovered from the value's own attribute type. Type nodes are
         * roots, so they return null.
         */
        public Object getParent(Object element)
        {
            if (element instanceof AttrValWrapper)
            {
                return ((AttrValWrapper) element).getAv().getAttributeType();
            } else
            {
                return null;
            }
        }

        /**
         * Builds the whole child array just to answer the question, so each call walks the
         * attribute's values again. The null check covers absent types.
         */
        public boolean hasChildren(Object element)
        {
            if (element instanceof AttributeType)
            {
                Object[] children = getChildren(element);
                return children != null && children.length > 0;
            } else
            {
                return false;
            }
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }
    }

    /**
     * Callbacks from the owner of this widget for value nodes: a validity check, an action that
     * opens the value, an icon, and a label (a null label falls back to the wrapper's toString).
     */
    public static interface AttributeDisplayInterface
    {
        boolean isCorrectAttrSelected(AttributeValue av);

        void viewAttribute(AttributeValue av);

        Image getImage(AttributeValue av);

        String getString(AttributeValue av);
    }

    /**
     * Called after any event that may change what isAttrValSelected or getCurrentSelection return.
     */
    public static interface AttrSelectionChangeInterface
    {
        void selectionChanged();
    }

    private DITBrowser browserTree;

    private Composite attrDisplayComposite;

    private AttributeDisplayInterface avDisplayIf;

    private DSADITContentProvider contentProvider;

    /**
     * Entry read for the selected DN. It is null while a read is running and after the DN
     * selection is cleared.
     */
    private Entry currentEntry;

    /**
     * The one tree node selected, either an AttributeType or a value wrapper. It is null when
     * nothing is selected, when more than one node is selected, or when the DN changes.
     */
    private Object currentSelection;

    private List<AttributeType> attrTypesToDisplay;

    private Button viewButton;

    private AttrSelectionChangeInterface selChangeListener;

    /**
     * Shared by every TreeViewer this widget creates. Type nodes are labelled by whether
     * currentEntry holds the attribute, and value nodes by the avDisplayIf callbacks.
     */
    final ILabelProvider lbProvider = new ILabelProvider()
    {

        public Image getImage(Object element)
        {
            if (element instanceof EntryContentProvider.AttrValWrapper)
            {
                EntryContentProvider.AttrValWrapper wrapper = (EntryContentProvider.AttrValWrapper) element;
                return avDisplayIf.getImage(wrapper.av);
            } else if (element instanceof AttributeType)
            {
                AttributeType type = (AttributeType) element;
                try
                {
                    // Called only to find out whether the attribute exists: the result is
                    // discarded and only the exception matters. Present types fall through to the
                    // org_other icon, absent types get the default icon.
                    currentEntry.getAttribute(type);
                } catch (NoSuchAttributeException e)
                {
                    return Icon.get("dit-icons/default.png");
                }
            }
            // Also reached for any element that is neither a type nor a value wrapper.
            return Icon.get("dit-icons/org_other.png");
        }

        // Present types show their name and absent types show a placeholder. Value nodes use the
        // callback string when it is non-null, else the wrapper's toString.
        public String getText(Object element)
        {
            if (element instanceof AttributeType)
            {
                AttributeType type = (AttributeType) element;
                try
                {
                    currentEntry.getAttribute(type);
                } catch (NoSuchAttributeException e)
                {
                    return "< This entry contains no \"" + type.getAttributeTypeName() + "\" >";
                }
                return type.getAttributeTypeName();
            } else if (element instanceof EntryContentProvider.AttrValWrapper)
            {
                EntryContentProvider.AttrValWrapper wrapper = (EntryContentProvider.AttrValWrapper) element;
                String s = avDisplayIf.getString(wrapper.av);
                if (s != null)
                {
                    return s;
                }
                return wrapper.getAv().toString();

            } else
                return null;

        }

        public void addListener(ILabelProviderListener listener)
        {
        }

        public void dispose()
        {
        }

        public boolean isLabelProperty(Object element, String property)
        {
            return false;
        }

        public void removeListener(ILabelProviderListener listener)
        {
        }
    };

    public AttributeSelectorBrowser(Composite parent, int style, DSADITContentProvider _contentProvider,
            List<AttributeType> _attrTypesToDisplay, AttributeDisplayInterface avDisplayIf)
    {
        super(parent, style);
        this.contentProvider = _contentProvider;
        this.attrTypesToDisplay = _attrTypesToDisplay;
        this.avDisplayIf = avDisplayIf;
        SWTUtil.setGridLayout(this, 1);
        final SashForm browser = new SashForm(this, SWT.VERTICAL);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The read asks for the listed types plus objectclass. objectclass is fetched even when it
        // is not listed, but the tree shows only the listed types.
        final Selection selection = new Selection();
        for (AttributeType type : attrTypesToDisplay)
        {
            selection.selectAttributeType(type);
        }
        selection.selectAttributeType(DSAttrType.objectclass);

        browserTree = new DITBrowser(browser, contentProvider, null, false);
        browserTree.setLayoutData(new GridData(GridData.FILL_BOTH));
        browserTree.setDNSelectionListener(new DITBrowser.DNSelectionListener()
        {

            public void selectionEvent(DN[] selectedDNs, boolean doubleClick)
            {
                // Cleared before the read starts, so the getters and the View button report no
                // selection until the new tree exists.
                currentEntry = null;
                currentSelection = null;
                viewButton.setEnabled(isAttrValSelected());
                if (browserTree.getSelection() != null && browserTree.getSelection().length != 0)
                {
                    // When several DNs are selected, only the first one is read.
                    final DN currentDn = browserTree.getSelection()[0];
                    // The browser stays disabled until createInfoBrowser or
                    // createAttrDisplayBrowser enables it again, so a second DN cannot start an
                    // overlapping read.
                    browserTree.setEnabled(false);
                    BackgroundTask.start(new BackgroundTask("Reading " + currentDn)
                    {

                        public void background() throws Exception
                        {
                            // Runs off the UI thread and only stores the entry; the foreground
                            // step builds the widgets from it.
                            currentEntry = contentProvider.getDirectorySession().readEntry(currentDn, selection, null);
                        }

                        // A DSAPIException is turned into a message in the bottom pane and
                        // reported as handled by returning true. Any other exception returns false
                        // and is left to BackgroundTask.
                        public boolean exception(Exception e)
                        {
                            if (e instanceof DSAPIException)
                            {
                                createInfoBrowser("< Error while reading the entry \" " + currentDn + "\"" +
                                        ">");
                                return true;
                            }
                            return false;
                        }

                        public void foreground() throws Exception
                        {
                            createAttrDisplayBrowser();
                        }
                    });
                } else
                {
                    // With no DN selected, no read starts and the bottom pane is not rebuilt; only
                    // the listener is told.
                    selChangeListener.selectionChanged();
                }
            }

        });

        Composite displayPanel = new Composite(browser, SWT.NONE);
        displayPanel.setLayout(new GridLayout());
        displayPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        attrDisplayComposite = new Composite(displayPanel, SWT.BORDER);
        attrDisplayComposite.setLayout(new GridLayout());
        attrDisplayComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // The browser gets two thirds of the height and the attribute pane one third.
        browser.setWeights(new int[] { 2, 1 });

        viewButton = new Button(displayPanel, SWT.NONE);
        viewButton.setText("View");
        GridData data = new GridData(SWT.END, SWT.BOTTOM, true, false);
        // Fixes the button width at the pixel width of 15 characters in the button's font.
        data.widthHint = SWTUtil.convertWidthInCharsToPixels(viewButton, 15);
        viewButton.setLayoutData(data);
        viewButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                viewCurrentSelectedAttr();
            }
        });
        viewButton.setEnabled(isAttrValSelected());
    }

    /**
     * True only for a value node. A selected attribute type gives false.
     */
    public boolean isAttrValSelected()
    {
        return (currentSelection != null && (currentSelection instanceof EntryContentProvider.AttrValWrapper));
    }

    /**
     * Adds the owner's own check of the selected value on top of isAttrValSelected.
     */
    public boolean isValidAttrValSelected()
    {
        return (isAttrValSelected() && (avDisplayIf.isCorrectAttrSelected(getCurrentSelection())));
    }

    public AttributeValue getCurrentSelection()
    {
        if (isAttrValSelected())
        {
            EntryContentProvider.AttrValWrapper value = (EntryContentProvider.AttrValWrapper) currentSelection;
            return value.av;
        } else
            return null;
    }

    public void setSelectionChangeListener(AttrSelectionChangeInterface l)
    {
        this.selChangeListener = l;
    }

    /**
     * The local variable shadows the field. Nothing happens unless a value node is selected, so
     * double-clicking a type node does not open anything.
     */
    private void viewCurrentSelectedAttr()
    {
        if (currentSelection instanceof EntryContentProvider.AttrValWrapper)
        {
            EntryContentProvider.AttrValWrapper currentSelection = (EntryContentProvider.AttrValWrapper) this.currentSelection;
            avDisplayIf.viewAttribute(currentSelection.av);
        }
    }

    /**
     * Discards the current bottom-pane content and shows a centred, wrapped message. It then
     * enables the browser again and notifies the listener.
     */
    private void createInfoBrowser(String infoMsg)
    {
        browserTree.setEnabled(true);
        SWTUtil.removeAllChildren(attrDisplayComposite);
        Composite infoComposite = new Composite(attrDisplayComposite, SWT.NONE);
        infoComposite.setLayout(new GridLayout());
        infoComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        Label infoLabel = new VLabel(infoComposite, SWT.WRAP);
        infoLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
        infoLabel.setText(infoMsg);
        infoComposite.layout();
        attrDisplayComposite.layout();
        selChangeListener.selectionChanged();
    }

    /**
     * Disposes the previous tree and builds a new one for currentEntry. It then enables the
     * browser again and notifies the listener, so callers see the cleared selection.
     */
    private void createAttrDisplayBrowser()
    {
        browserTree.setEnabled(true);
        SWTUtil.removeAllChildren(attrDisplayComposite);
        final TreeViewer tv = new TreeViewer(attrDisplayComposite, SWT.NONE);
        tv.getTree().setLinesVisible(true);
        final GridData data = new GridData(GridData.FILL_BOTH);
        tv.getTree().setLayoutData(data);
        tv.setLabelProvider(lbProvider);
        tv.setContentProvider(new EntryContentProvider(currentEntry));
        tv.setInput(currentEntry);
        tv.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                // Anything other than exactly one selected node clears currentSelection.
                Object[] selection = (((ITreeSelection) tv.getSelection()).toArray());
                if (selection != null && selection.length == 1)
                {
                    currentSelection = selection[0];
                } else
                {
                    currentSelection = null;
                }
                viewButton.setEnabled(isAttrValSelected());
                selChangeListener.selectionChanged();
            }
        });

        tv.addDoubleClickListener(new IDoubleClickListener()
        {

            public void doubleClick(DoubleClickEvent event)
            {
                viewCurrentSelectedAttr();
                selChangeListener.selectionChanged();
            }

        });

        // Every type is expanded so all values are visible at once; types with no values have
        // nothing to expand.
        tv.expandAll();
        attrDisplayComposite.layout();
        selChangeListener.selectionChanged();
    }
}
