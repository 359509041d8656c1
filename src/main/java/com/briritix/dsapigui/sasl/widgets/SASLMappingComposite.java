/*
 * Lets the user pick a SASL mapping rule from a read-only combo and shows that rule's editor panel
 * below it, using a StackLayout with one panel per rule kept in compMap. The constructor builds
 * the AD-compatible, domain-part, two-searches and single-search panels. Each panel's change
 * notification is passed on to this composite's own listener. Choosing a combo entry brings the
 * matching panel to the top and records that panel's SASL object as the selected one. setSaslObj
 * works in the other direction: it reads the rule from the given object, loads the object into
 * that rule's panel, and then syncs the combo and the stack. Validation, rule and explanation
 * queries go to the panel or object for the current rule.
 */
package com.briritix.dsapigui.sasl.widgets;

import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.util.SaslId;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.widgets.DITContentProvider;
import com.briritix.util.IChangeListener;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SASLMappingComposite extends SASL_BaseComposite
{
    // Region Variables
    private Combo genericRuleCombo;
    /**
     * Rule whose panel is meant to be on top. It starts as SINGLE_SEARCH and is rewritten by the
     * combo's modify listener and by setSaslObj.
     */
    private MAPPING_RULES mappingRule;
    /**
     * Object taken from the visible panel. It stays null until the combo's modify listener or
     * setSaslObj assigns it, and getMappingRule and getExplanation both depend on it.
     */
    private SASL_Object saslObjectSelected;
    /**
     * One panel per rule, filled in the constructor; a rule with no entry gives null from get.
     */
    private Map<MAPPING_RULES, SASL_BaseComposite> compMap = new EnumMap<MAPPING_RULES, SASL_BaseComposite>(MAPPING_RULES.class);
    private StackLayout stackLayout;
    // End Region Variables

    public SASLMappingComposite(Composite parent, int style, DITContentProvider provider, 
            boolean isGssapi)
    {
        // Same as the full constructor with allowUnknownAttributeType set to false.
        this(parent, style, provider, isGssapi, false);
    }

    public SASLMappingComposite(Composite parent, int style, final DITContentProvider provider,
            final boolean isGssapi, boolean allowUnknownAttributeType)
    {
        super(parent, style, allowUnknownAttributeType);

        // Defaults
        this.mappingRule = MAPPING_RULES.SINGLE_SEARCH;
         
        // Two columns: the label and the combo share the first row, and the stack spans both
        // columns below them.
        GridLayout layout = new GridLayout(2, false);                
        setLayout(layout);
        
        // Enumeration Mapping Rules
        createFixedLengthLabel(this, "SASL Mapping Rule");
        genericRuleCombo = new Combo(this, SWT.READ_ONLY);
        genericRuleCombo.setLayoutData(new GridData(SWT.FILL,
                                               SWT.CENTER, true, false));
        genericRuleCombo.setToolTipText("SASL Mapping Rule");
        
        // Items are each rule's toString in enum order. The modify listener turns the text back
        // into a rule with convertStrToValue, so the two must round-trip.
        for (MAPPING_RULES mr : MAPPING_RULES.values()) {
        	this.genericRuleCombo.add(mr.toString());
        }
        
        stackLayout = new StackLayout();
        // Declared final because the combo listener must call layout() on it after changing
        // topControl.
        final Composite stackComposite = new Composite(this, SWT.NONE);
        stackComposite.setLayout(stackLayout);               
        // Spanning two columns puts the stack on its own row under the label and the combo.
        stackComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

        SASL_ADCompatComposite ad_compat = new SASL_ADCompatComposite(stackComposite, SWT.NONE,
                isGssapi, allowUnknownAttributeType);
        ad_compat.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        compMap.put(MAPPING_RULES.ACTIVE_DIRECTORY, ad_compat);
        // Forwarding means an edit in any panel reaches whoever listens to this composite, not
        // just to the panel.
        ad_compat.setChangeListener(new IChangeListener()
        {
            public void updateOccurred()
            {
                notifyChangeListener();
            }
        });
        SASL_DomainPartComposite domainPartComp = new SASL_DomainPartComposite(stackComposite, 
                SWT.NONE, isGssapi, allowUnknownAttributeType);
        domainPartComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        compMap.put(MAPPING_RULES.DOMAINPART_SEARCH, domainPartComp);
        domainPartComp.setChangeListener(new IChangeListener()
        {
            public void updateOccurred()
            {
                notifyChangeListener();
            }
        });
        SASL_TwoSearchesComposite twoSearchesComp = new SASL_TwoSearchesComposite(stackComposite, 
                SWT.NONE, isGssapi, allowUnknownAttributeType);
        twoSearchesComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        compMap.put(MAPPING_RULES.TWO_SEARCHES, twoSearchesComp);
        twoSearchesComp.setChangeListener(new IChangeListener()
        {
            public void updateOccurred()
            {
                notifyChangeListener();
            }
        });
        SASL_SingleSearchComposite singleSearchComp = new SASL_SingleSearchComposite(stackComposite,
                SWT.NONE, isGssapi, allowUnknownAttributeType);
        singleSearchComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        compMap.put(MAPPING_RULES.SINGLE_SEARCH, singleSearchComp);
        // Only the single-search panel is given the DIT content provider; updateDitContentProvider
        // later replaces it on this same panel.
        singleSearchComp.updateDITContentProvider(provider);
        singleSearchComp.setChangeListener(new IChangeListener()
        {
            public void updateOccurred()
            {
                notifyChangeListener();
            }
        });
        
        // Runs on every text change of the combo: text to rule, rule to panel, show the panel,
        // re-layout, record the panel's object, notify.
        genericRuleCombo.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                mappingRule = MAPPING_RULES.convertStrToValue(genericRuleCombo.getText());
                
                SASL_BaseComposite c = compMap.get(mappingRule);
                
                stackLayout.topControl = c;
                // The StackLayout only shows the new topControl after its parent is laid out
                // again.
                stackComposite.layout();
                
                // A reference is taken at switch time, so later edits are seen through it only
                // while the panel keeps editing that same instance.
                saslObjectSelected = c.getSaslObj();
                notifyChangeListener();
            }
        });
        
        // topControl is also set directly on the next line, so the default panel shows even if
        // select does not raise a modify event.
        genericRuleCombo.select(genericRuleCombo.indexOf(mappingRule.toString()));
        stackLayout.topControl = compMap.get(mappingRule);
    }
    
    @Override
    public MAPPING_RULES getMappingRule()
    {
        // Prefers the rule carried by the selected object and falls back to the combo's rule while
        // nothing is selected.
        MAPPING_RULES temp = mappingRule;
        
        if (saslObjectSelected != null) {
        	temp = saslObjectSelected.getMappingRule();
        }
        
        return temp;
    }
    
    @Override
    public SASL_Object getSaslObj()
    {
        return saslObjectSelected;
    }
    
    public String isValid()
    {
        String result = null;
        
        // The panel's isValid usually reports on the object it is editing, through the base class.
        SASL_BaseComposite composite = compMap.get(mappingRule);
        
        if (composite != null) {
            result = composite.isValid();
        } else {
            // Same placeholder text the base class uses, here for a rule that has no panel.
            result = "< Null SASL Object >";
        }
        
        return result;
    }
    
    public void setSaslObj(SASL_Object saslObject)
    {
    	// A null argument leaves the rule at SINGLE_SEARCH, so the single-search panel receives
    	// the null.
    	this.mappingRule = MAPPING_RULES.SINGLE_SEARCH;
        
        if (saslObject != null) {
        	mappingRule = saslObject.getMappingRule();
        }
        
        SASL_BaseComposite composite = compMap.get(mappingRule);
        
        // The panel decides what it keeps; for example, the AD and domain-part panels put in their
        // default object when given anything of another type.
        composite.setSaslObj(saslObject);
        // Read back rather than using the argument, because the panel may have put in its default
        // object.
        saslObjectSelected = composite.getSaslObj();
        
        genericRuleCombo.select(genericRuleCombo.indexOf(mappingRule.toString()));
        stackLayout.topControl = composite;
        // The parent is the stack composite, and laying it out makes the new top panel visible.
        stackLayout.topControl.getParent().layout();
    }

    //Visual Test
    public static void main(String[] args)
    {
        // Standalone visual check; DSapi is initialised before any widget is built.
        DSapi.initialize();
        
        final Display display = Display.getDefault();
        final Shell shell = new Shell(display);
        shell.setLayout(new GridLayout());
        
        // Built with no content provider and non-GSSAPI wording.
        final SASLMappingComposite comp = new SASLMappingComposite(shell, SWT.NONE, null, false);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        final Button button = new Button(shell, SWT.PUSH);                
        button.setText("Print");
        button.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
        
        button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Print writes the validation message and then the selected object, or "<Null>"
                // when none is selected.
                SASL_Object saslObj = comp.getSaslObj();
                
                System.out.println("isValid = " + comp.isValid());                
                
                System.out.println(saslObj != null ? saslObj : "<Null>");
            }
        });        
        
        shell.open();
        
        // Standard SWT loop: dispatch events, sleep when idle, and stop once the shell is
        // disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        
        display.dispose();
    }

    /**
     * saslObject must be non-null, because its rule is read before anything else. The object is
     * loaded into that rule's panel through the panel's setSaslObj, while the combo, the stack and
     * saslObjectSelected stay as they were.
     */
    public void setDefaultSaslObject(SASL_Object saslObject)
    {
        SASL_BaseComposite composite = compMap.get(saslObject.getMappingRule());
        
        composite.setSaslObj(saslObject);
	}

    public void updateDitContentProvider(DITContentProvider contentProvider)
    {
        // Only the single-search panel takes a provider; the instanceof check keeps the cast from
        // failing.
        SASL_BaseComposite composite = compMap.get(MAPPING_RULES.SINGLE_SEARCH);
        if (composite instanceof SASL_SingleSearchComposite) {
            ((SASL_SingleSearchComposite)composite).updateDITContentProvider(contentProvider);
        }
    }
    
    /**
     * Returns null while no object is selected; otherwise the object builds the explanation for
     * the given id.
     */
    public String getExplanation(SaslId saslId) {
        SASL_Object saslObject = getSaslObj();
        if (saslObject == null) {
            return null;
        }
        return saslObject.getExplanation(saslId);
    }
}
