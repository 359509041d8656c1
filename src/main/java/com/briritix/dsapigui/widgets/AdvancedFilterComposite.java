package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.util.LDAPFilter;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.VLabel;

import java.text.ParseException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This composite provides an advanced UI which contains a match composite
 * with filter option selections where the user can either specify a filter using
 * the match selections or manually type in a filter
 *
 */
public class AdvancedFilterComposite extends Composite {

    /**
     * MATCH_ONGOING marks text written by code, so the modify listener does not treat it as manual
     * typing and disable the match composite.
     */
    private enum OptionSelection {
        MATCH,
        MATCH_ONGOING, // Sometimes changing the match composite updates the filter text (MATCH_ONGOING)
        MANUAL,
    };
    /**
     * These statics are shared by all instances. They are saved only in getFilter and restore the
     * previous state the next time the composite is built.
     */
    private static OptionSelection lastOptionSelection = OptionSelection.MATCH;
    private OptionSelection optionSelection;

    private final MatchComposite matchComposite;

    // Group to display errors
    private final VLabel errorImageVLabel, errorVLabel;

    // Composite to display the filter string
    // (selections from match composite or manual input)
    private final Text filterText;

    private String filterStr;
    private static String lastFilterStr = "";
    private boolean isStateValid = true;

    private UpdateListener updateListener = null;

    /**
     * Create a Advance Filter Composite that displays all filter options
     *
     * @param parent parent composite of this composite
     * @param attrNames names of the attributes for filter match
     */
    public AdvancedFilterComposite(Composite parent, String[] attrNames) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout());

        VLabel useLabel = new VLabel(this, SWT.WRAP);
        useLabel.setText("Use the matching rules below to create an LDAP search filter or manually type it.");
        useLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Select a filter composite
        matchComposite = new MatchComposite(this, attrNames, true, false);
        matchComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        matchComposite.setUpdateListener(new UpdateListener() {
            /**
             * Update the filter text with the contents of the match composite.
             */
            @Override
            public void updated(boolean valid) {
                // Changes to the filterText should be ignored by the ModifyListener
                optionSelection = OptionSelection.MATCH_ONGOING;
                // setText fires the modify listener at once, which runs validate. The match
                // composite's own validity is then sent afterwards.
                filterText.setText(matchComposite.getString());
                optionSelection = OptionSelection.MATCH;
                sendUpdateToListener(valid);
            }
        });

        // Enter a LDAP filter manually
        VLabel manualLabel = new VLabel(this, SWT.NONE);
        manualLabel.setText("Enter a valid LDAP search filter");

        filterText = new Text(this, SWT.BORDER);
        filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // This is set before the modify listener and error labels exist, so no validation runs
        // yet. validate first runs on the setText below, once the error labels exist.
        filterText.setText(lastFilterStr); // Last saved filter string

        filterText.addModifyListener(
            new ModifyListener() {
                @Override
                public void modifyText(ModifyEvent e) {
                    // Any typing switches to manual mode for good and disables the match
                    // composite.
                    if (optionSelection != OptionSelection.MATCH_ONGOING) {
                        matchComposite.disable();
                        optionSelection = OptionSelection.MANUAL;
                    }

                    validate();
                }
            }
        );

        Composite errorComposite = new Composite(this, SWT.NONE);
        errorComposite.setLayout(new GridLayout(2, false));
        errorComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        errorImageVLabel = new VLabel(errorComposite, SWT.NONE);
        errorImageVLabel.setImage(Icon.get("common/error_triangle_16.png"));

        errorVLabel = new VLabel(errorComposite, SWT.WRAP);
        errorVLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // If the last filter in this session was created by MATCH,
        // put it there again to enable changing the rule (if possible).

        if (lastOptionSelection == OptionSelection.MATCH) {
            optionSelection = OptionSelection.MATCH_ONGOING;

            filterText.setText(matchComposite.getString());

            optionSelection = OptionSelection.MATCH;
        } else {
            optionSelection = OptionSelection.MANUAL;

            filterText.setText(lastFilterStr); // Last saved filter string
        }

        setFocus();
    }

    private void validate() {
        boolean isValid = true;

        // This is cleared first so a valid filter leaves no stale message shown.
        displayError(false, ""); // Reset error display

        filterStr = filterText.getText();

        // Validate filter string
        try {
            new LDAPFilter(filterStr);
        } catch (ParseException pe) {
            isValid = false;
            displayError(true, pe.getMessage());
        }

        // don't allow empty filter string
        if (isValid && filterStr.length() == 0) {
            isValid = false;
            displayError(true, "LDAP filter cannot be empty");
        }

        sendUpdateToListener(isValid);
    }

    public void displayError(boolean show, String message) {
        if (!show) {
            errorImageVLabel.setVisible(false);
            errorVLabel.setVisible(false);
            SWTUtil.showErrorColors(filterText, false, false);
        } else {
            errorImageVLabel.setVisible(true);
            errorVLabel.setVisible(true);
            SWTUtil.showErrorColors(filterText, true, false);
            errorVLabel.setText(message);
        }
    }

    public void sendUpdateToListener(boolean isValid) {
        // only update the listener when the state flips over between true and false
        if (isStateValid != isValid) {
            isStateValid = isValid;

            if (updateListener != null) {
                updateListener.updated(isValid);
            }
        }
    }

    /**
     * Returns the filter string in this composite
     *
     * @return filter string
     */
    public String getFilter() {
        // Reading the filter saves it and the current mode for the next composite. MATCH_ONGOING
        // is never current here, because it is reset right after each programmatic setText.
        matchComposite.remember();

        lastFilterStr = filterStr;
        lastOptionSelection = optionSelection;

        return filterStr;
    }

    /**
     * Overrides the toString() method to return the filter
     *
     * The return string is not well defined and should not be relied upon
     * for anything other than display for diagnostic purposes
     */
    @Override
    public String toString() {
        return filterStr;
    }

    /**
     * Add a callback listener for when the state of this composite changes
     * (invalid vs. valid)
     *
     * @param updateListener listener
     */
    public void setUpdateListener(UpdateListener updateListener) {
       this.updateListener = updateListener;
    }

    @Override
    public boolean setFocus() {
        // Don't change the selection on the selection widget (which was made last session or set only by manual typing)
        if (optionSelection == OptionSelection.MATCH) {
            matchComposite.setFocus();
        } else {
            filterText.setFocus();
            filterText.selectAll();
        }

        return true;
    }
}
