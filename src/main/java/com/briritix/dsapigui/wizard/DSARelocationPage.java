/*
 * Shows one labelled text field per DN parameter of the creation template and stores each accepted
 * DN in that parameter's repl. A DelayCheck validates each field after a typing delay or on focus
 * loss; a valid DN is stored and the template's relocation cache cleared. When an accepted DN
 * changes, the fields that lay below its old value, recorded on focus gain, are moved along with
 * it. templateUpdate rebuilds all fields from scratch, with loading_gui suppressing relocation and
 * wizard notification during that build.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.swt.DelayCheck;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * DIT structure configuration page for the DSA setup wizard.
 */
public class DSARelocationPage extends WizardPage implements DSASetupWizard.ITemplateListener {
    
    
    public static final String pageName = DSARelocationPage.class.getSimpleName();
    
    private final IUpdateTemplate wiz;
    private DSACreationTemplate ct;
    private final int SPACER = 5;
    private Composite container;
    
    // DN Value holder
    private static class Field {
        Text tx;
        DSACreationTemplate.DNParam dp;
        boolean error;
        boolean isDSADN;
        List<Field> subord = new ArrayList<Field>();
        Field(Text tx, DSACreationTemplate.DNParam dp, boolean isDSADN) {
            this.tx = tx;
            this.dp = dp;
            this.isDSADN = isDSADN;
        }
    }
    private List<Field> fields = new ArrayList<Field>();
    
    private boolean loading_gui = false;
    /**
     * RDNs that, in order, replace the last RDN of each parameter that has a subtree; extra RDNs
     * are ignored and later such parameters keep their DN. E.g. two RDNs and three such
     * parameters: the first two are renamed, the third is not.
     */
    private RDN[] replacementInitialRDNs = null;
    
    /**
     * dn only chooses the title and description and is not kept.
     */
    public DSARelocationPage(IUpdateTemplate wiz, DN dn, RDN ... replacementInitialRDNs) {
        super(pageName);
        this.wiz = wiz;
        this.replacementInitialRDNs = replacementInitialRDNs;
        if (dn == null) {
            setTitle("DIT structure configuration");
            setDescription("Adjust the DNs provided by the template to suit your requirements");
        }
        else {
            setTitle("DSA Name");
            setDescription("Specify a name for the new Directory Server ");
        }
    }
    
    public DSARelocationPage(IUpdateTemplate wiz, DN dn) {
        this(wiz, dn, (RDN[]) null);
    }
    
    @Override
    public void templateUpdate(DSACreationTemplate ct) {
        this.ct = ct;
        updateToGUI();
    }
    
    private void updateToGUI() {
        if (ct == null || container == null)
            return;
        // Fields are rebuilt while loading_gui is set, so their initial checks neither relocate
        // other fields nor notify the wizard.
        loading_gui = true;
        recreateFields();
        loading_gui = false;
    }
    
    private void updateFromGUI() {
        wiz.updateTemplate();
        setPageComplete(isPageComplete());
    }

    @Override
    public void createControl(Composite parent) {

        container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        setControl(container);
        
        recreateFields();
    }

    private void recreateFields() {
        // Every child is disposed, so all fields and checks are created anew; a pending check on
        // an old field returns because its text box is disposed.
        for (Control c: container.getChildren())
            c.dispose();
        fields.clear();
        
        Composite sc = SWTUtil.createCompositeWithScrollBars(container, 1);
        
        if (ct == null || ct.dnparams.isEmpty()) {
            VLabel l = new VLabel(sc, SWT.NONE);
            l.setText("(no DNs to configure)");
            return;
        }
        boolean first = true;
        int rep_index = 0;
        for (final DSACreationTemplate.DNParam dp: ct.dnparams) {
            // A parameter not yet relocated starts from its template DN.
            if (dp.repl == null)
                dp.repl = dp.init;
            // Keeps the parent DN and swaps in the next given RDN as the last RDN.
            if (dp.sub != null && this.replacementInitialRDNs != null && rep_index < this.replacementInitialRDNs.length) {
                dp.repl = dp.repl.getParentDN().getChildDN(this.replacementInitialRDNs[rep_index]);
                rep_index++;
            }
            
            VLabel label = new VLabel(sc, SWT.WRAP);
            label.setText(dp.label);
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            if (first)
                first = false;
            else
                gd.verticalIndent = SPACER;
            label.setLayoutData(gd);
            
            Text tx = new Text(sc, SWT.BORDER);
            tx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            tx.setText(dp.repl.toString());
            
            // Marks the field for the DSA DN, the only one checked against the bind profile list.
            final Field current = new Field(tx, dp, dp.init.equals(ct.dsa_dn));
            DelayCheck dc = new DelayCheck() {
                public void run() {
                    if (current.tx.isDisposed())
                        return;
                    String err = null;
                    try {
                        DN dn = new DN(tx.getText());
                        // Checks run in order and the first failure wins: RDN types must suit the
                        // parameter, the DN must stay within its relocated subtree, and a DSA DN
                        // must not already name a bind profile.
                        if (!dp.isValidForOCs(dn))
                            err = "The RDN type (e.g. c=, cn=, o=, etc) must not be changed on this DN";
                        else if (dp.sub != null && ! dn.isEqualOrDescendantOf(ct.relocateDN(dp.sub)))
                            err = "DN should be within the subtree: " + ct.relocateDN(dp.sub);
                        else if (current.isDSADN && null != BriritixBindProfiles.getBindProfileList().getProfile(dn)) {
                            err = "This DSA DN is already in use by another DSA in the bind profile list";
                        }
                        else {
                            // Keep the old DN so subordinate fields can be moved from it to the
                            // new one.
                            DN prev = dp.repl;
                            dp.repl = dn;
                            ct.clearRelocateDNCache();
                            
                            current.error = false;
                            if (!loading_gui)
                                relocateOthers(prev, dn, current.subord);
                        }
                    } catch (BadDNException e) {
                        err = "Invalid DN";
                    }
                    // An error colours the field, shows the message as its tooltip and makes the
                    // page incomplete; the parameter keeps its last accepted DN.
                    current.error = err != null;
                    SWTUtil.showErrorColors(tx, current.error, false);
                    SWTUtil.setToolTip(tx, err);
                    if (!loading_gui)
                        updateFromGUI();
                }  
            };
            fields.add(current);
            tx.addModifyListener(new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    dc.start();
                }
            });
            tx.addFocusListener(new FocusListener() {
                @Override
                public void focusLost(FocusEvent e) {
                    dc.force();
                }
                
                @Override
                public void focusGained(FocusEvent e) {
                    // Subordinates are captured on focus gain, before editing, so they are matched
                    // against the DN as it was.
                    current.subord.clear();
                    for (Field f: fields)
                        if (f.dp.repl.isDescendantOf(current.dp.repl))
                            current.subord.add(f);
                }
            });
            // Validate at once so errors show without waiting for the delay.
            dc.force();
        }
        SWTUtil.forceScrollerRelayout(container);
    }

    @Override
    public boolean isPageComplete() {
        // Complete when no field reports an error, which includes having no fields.
        for (Field f: fields)
            if (f.error)
                return false;
        return true;
    }

    /**
     * Moves each captured subordinate from prev to dn; a null from getRelocatedDN leaves that
     * field alone. Setting a field's text fires its modify listener, which schedules that field's
     * own check.
     */
    private void relocateOthers(DN prev, DN dn, List<Field> sub) {
        for (Field f: sub) {
            DN tmp = f.dp.repl.getRelocatedDN(prev, dn);
            if (tmp != null) {
                f.dp.repl = tmp;
                f.tx.setText(tmp + "");
            }
        }
        ct.clearRelocateDNCache();
    }

    @Override
    public void portcheckUpdate() {
        // not needed here
    }
}
