/*
 * Lets the user choose peer authentication modes from radio buttons, or from check boxes when
 * several modes may be chosen, with a password field that is enabled only while Simple is among
 * the chosen modes. Button clicks and password edits update the stored mode state and password.
 * updateWidgets then recomputes validity, the error and warning text and the status line, and
 * finally the update listener is called. setValues loads state from code with the listeners
 * detached, and updates the widgets without calling the update listener. SimpleProtected never
 * gets a button, and chosen modes that have no button show up as a warning.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.crypto.swig.BriritixCsr;
import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.PasswordModifyComposite;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class AuthModesComposite extends Composite
{
    private static Image warnIcon = Icon.get("common/warning_triangle_16.png");

    private static Image errorIcon = Icon.get("common/error_triangle_16.png");

    private PasswordModifyComposite pwdComposite;

    private VLabel errorWarningImgLabel;

    private Label errorWarningLabel;

    /**
     * False until updateWidgets runs. It becomes true when a mode is chosen and, if Simple is
     * chosen, the password field is complete.
     */
    private boolean isValid = false;

    /**
     * Never affects isValid, and it is shown only when there is no error.
     */
    private String warnString;

    private String password;

    /**
     * Null until setX509Enabled is called; while it is null, no X.509 warning is produced.
     */
    private Boolean isStrongAuthEnabled;

    private String pwdToolTip;

    private String errorString;

    /**
     * Used only in single-choice mode, and the only mode state read by isMode in that case.
     */
    private PeerAuthMode singlePeerAuthMode = null;

    /**
     * Used only in multiple-choice mode. It starts empty: the constructor's list of allowed modes
     * only decides which buttons exist.
     */
    private List<PeerAuthMode> peerAuthModes = new ArrayList<PeerAuthMode>();

    private IChangeListener updateListener;

    private boolean allowMultipleValuedMode;

    private ModifyListener pwdCompListener;

    /**
     * Holds only the modes that got a button. Because it is an EnumMap, iteration follows the
     * enum's declaration order.
     */
    private Map<PeerAuthMode, Button> modeButtons = new EnumMap<PeerAuthMode, Button>(PeerAuthMode.class);

    public AuthModesComposite(Composite parent, int style, String passwordLabel, String pwdToolTip,
            List<PeerAuthMode> peerAuthModes, String groupText)
    {
        // Defaults to single-choice radio buttons.
        this(parent, style, passwordLabel, pwdToolTip, peerAuthModes, groupText, false);
    }

    public AuthModesComposite(Composite parent, int style, String passwordLabel, String pwdToolTip,
            List<PeerAuthMode> peerAuthModes, String groupText, boolean allowMultipleValuedMode)
    {
        super(parent, style);
        warnString = errorString = "";

        this.allowMultipleValuedMode = allowMultipleValuedMode;
        this.pwdToolTip = pwdToolTip;
        SWTUtil.setGridLayout(this, 2);
        Group modesGroup = new Group(this, SWT.NONE);
        modesGroup.setText(groupText);
        modesGroup.setLayout(new GridLayout());
        modesGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        Composite warnComposite = new Composite(this, SWT.NONE);
        warnComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        SWTUtil.setGridLayout(warnComposite, 2);
        errorWarningImgLabel = new VLabel(warnComposite, SWT.NONE);
        errorWarningLabel = new VLabel(warnComposite, SWT.NONE);
        errorWarningLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        final int buttonStyle = (allowMultipleValuedMode ? SWT.CHECK : SWT.RADIO);
        for (PeerAuthMode modeAllowed : peerAuthModes)
        {
            // SimpleProtected is skipped. If setValues later loads it, no button shows it and
            // computeWarningString reports it as invalid.
            if (modeAllowed == PeerAuthMode.SimpleProtected)
            {
                continue;
            }
            final Button button = new Button(modesGroup, buttonStyle);
            button.setText(modeAllowed.userFriendlyStr());
            button.setToolTipText(modeAllowed.getDescription());
            final SelectionAdapter listener = new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent event)
                {
                    // In multiple-choice mode the list is rebuilt from every checked button, in
                    // enum order, before the clicked button is handled. This drops any loaded mode
                    // that has no button.
                    if (allowMultipleValuedMode)
                    {
                        AuthModesComposite.this.peerAuthModes.clear();
                        for (PeerAuthMode mode : modeButtons.keySet())
                        {
                            if (modeButtons.get(mode).getSelection())
                            {
                                AuthModesComposite.this.peerAuthModes.add(mode);
                            }
                        }
                    }
                    if (button.getSelection())
                    {
                        if (allowMultipleValuedMode)
                        {
                            if (!AuthModesComposite.this.peerAuthModes.contains(modeAllowed)) AuthModesComposite.this.peerAuthModes.add(modeAllowed);
                        } else
                        {
                            // In radio mode, unchecking the previous button does not clear
                            // singlePeerAuthMode; only the button that became checked sets it.
                            singlePeerAuthMode = modeAllowed;
                        }
                    } else
                    {
                        if (allowMultipleValuedMode)
                        {
                            AuthModesComposite.this.peerAuthModes.remove(modeAllowed);
                        }
                    }
                    updateWidgets();
                    notifyListener();
                }
            };
            button.addSelectionListener(listener);
            // The listener is kept on the button so setValues can detach it and attach it again.
            button.setData(listener);
            modeButtons.put(modeAllowed, button);
        }
        pwdComposite = new PasswordModifyComposite(modesGroup, passwordLabel, false, true, true,
                new PasswordModifyComposite.PasswordGeneratorIf()
                {

                    public String generatePassphrase()
                    {
                        return BriritixCsr.x509_generate_passphrase();
                    }
                });
        pwdComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        pwdCompListener = new ModifyListener()
        {
            public void modifyText(ModifyEvent event)
            {
                // The password field always mirrors the latest typed value; it is never cleared
                // when Simple is turned off.
                password = pwdComposite.getNewPassword();
                updateWidgets();
                notifyListener();
            }
        };
        pwdComposite.setModifyPasswordListener(pwdCompListener);
        // No mode is chosen yet, so the status line starts with the "No Authentication Mode
        // Selected." error.
        updateWidgets();
    }

    public String getSimpleBindPassword()
    {
        // The stored password is returned only while Simple is chosen, otherwise null.
        return isMode(PeerAuthMode.Simple) ? password : null;
    }

    /**
     * Meaningful only in single-choice mode; in multiple-choice mode it stays null unless
     * setValues(PeerAuthMode, String) is called.
     */
    public PeerAuthMode getPeerAuthMode()
    {
        return singlePeerAuthMode;
    }

    public List<PeerAuthMode> getPeerAuthModes()
    {
        // Returns the internal list itself, so changes made by the caller change this widget's
        // state.
        return peerAuthModes;
    }

    public boolean isValid()
    {
        return isValid;
    }

    public boolean isWarning()
    {
        return BriritixUtil.hasNonWhiteSpaceContents(warnString);
    }

    public void setUpdateListener(IChangeListener listener)
    {
        updateListener = listener;
    }

    /**
     * Loads single-choice state with the button and password listeners detached, so the update
     * listener is not called. A mode with no button leaves every button unchecked, but it is kept
     * and reported as a warning.
     */
    public void setValues(PeerAuthMode singlePeerAuthMode, String password)
    {
        this.singlePeerAuthMode = singlePeerAuthMode;
        this.password = password;
        // remove listeners while updating the widgets.
        for (PeerAuthMode mode : modeButtons.keySet())
        {
            Button btn = modeButtons.get(mode);
            SelectionAdapter listener = (SelectionAdapter) btn.getData();
            btn.removeSelectionListener(listener);
            if (mode == singlePeerAuthMode)
            {
                btn.setSelection(true);
            } else
            {
                btn.setSelection(false);
            }
            btn.addSelectionListener(listener);
        }
        pwdComposite.setModifyPasswordListener(null);

        // Reset first, so that a mode other than Simple, or a null password, leaves the field
        // empty.
        pwdComposite.setDefaultPasswordValue("");
        if (this.singlePeerAuthMode == PeerAuthMode.Simple && password != null)
        {
            pwdComposite.setDefaultPasswordValue(password);
        }
        pwdComposite.setModifyPasswordListener(pwdCompListener);
        updateWidgets();
    }

    /**
     * Multiple-choice counterpart: it copies the argument into the internal list, so later changes
     * to the argument do not affect this widget.
     */
    public void setValues(List<PeerAuthMode> peerAuthModesArg, String password)
    {
        this.peerAuthModes.clear();
        this.peerAuthModes.addAll(peerAuthModesArg);
        this.password = password;
        // remove listeners while updating the widgets.
        for (PeerAuthMode mode : modeButtons.keySet())
        {
            Button btn = modeButtons.get(mode);
            SelectionAdapter listener = (SelectionAdapter) btn.getData();
            btn.removeSelectionListener(listener);
            if (peerAuthModesArg.contains(mode))
            {
                btn.setSelection(true);
            } else
            {
                btn.setSelection(false);
            }
            btn.addSelectionListener(listener);
        }
        pwdComposite.setModifyPasswordListener(null);

        pwdComposite.setDefaultPasswordValue("");
        if (this.peerAuthModes.contains(PeerAuthMode.Simple) && password != null)
        {
            pwdComposite.setDefaultPasswordValue(password);
        }
        pwdComposite.setModifyPasswordListener(pwdCompListener);
        updateWidgets();
    }

    /**
     * Example: chosen modes that have no button are joined with a comma and no space, as "Invalid
     * Authentication mode: A,B.". When Strong is chosen and setX509Enabled(false) was called, "
     * X.509 Identity is not configured." is appended, with a leading space.
     */
    private void computeWarningString()
    {
        warnString = "";
        String invalidModes = "";
        if (allowMultipleValuedMode)
        {
            for (PeerAuthMode mode : peerAuthModes)
            {
                if (!modeButtons.containsKey(mode))
                {
                    invalidModes += (invalidModes.length() == 0 ? "" : ",") + mode.userFriendlyStr();
                }
            }
        } else
        {
            if (singlePeerAuthMode != null && !modeButtons.containsKey(singlePeerAuthMode))
            {
                invalidModes = singlePeerAuthMode.userFriendlyStr();
            }
        }
        warnString = invalidModes.length() > 0 ? "Invalid Authentication mode: " + invalidModes + "." : "";
        if (isStrongAuthEnabled != null && isMode(PeerAuthMode.Strong) && !isStrongAuthEnabled)
        {
            warnString += " X.509 Identity is not configured.";
        }
    }

    /**
     * Recomputes only the warning and the status line; isValid and the update listener are not
     * touched.
     */
    public void setX509Enabled(boolean enabled)
    {
        isStrongAuthEnabled = enabled;
        computeWarningString();
        updateErrorWarningLabel();
    }

    /**
     * An error takes precedence over a warning. A warning made only of whitespace shows nothing.
     * The parent is laid out again because the text width changes.
     */
    private void updateErrorWarningLabel()
    {
        errorWarningLabel.setText("");
        errorWarningImgLabel.setImage(null);
        if (!isValid())
        {
            errorWarningLabel.setText(errorString);
            errorWarningImgLabel.setImage(errorIcon);
        } else if (BriritixUtil.hasNonWhiteSpaceContents(warnString))
        {
            errorWarningLabel.setText(warnString);
            errorWarningImgLabel.setImage(warnIcon);
        }
        errorWarningLabel.getParent().layout();
    }

    /**
     * Checks singlePeerAuthMode or peerAuthModes, whichever one the current choice mode uses.
     */
    private boolean isMode(PeerAuthMode mode)
    {
        return (!allowMultipleValuedMode && mode == singlePeerAuthMode)
                || (allowMultipleValuedMode && peerAuthModes.contains(mode));
    }

    /**
     * Example: Simple chosen with an empty password gives isValid false and the error text "
     * Password cannot be blank.", with a leading space. With no mode chosen the text is "No
     * Authentication Mode Selected." and the password field is disabled. The warning is computed
     * last so it sees the current state.
     */
    private void updateWidgets()
    {
        errorString = "";
        isValid = (!allowMultipleValuedMode && singlePeerAuthMode != null)
                || (allowMultipleValuedMode && peerAuthModes != null && !peerAuthModes.isEmpty());
        if (!isValid)
        {
            errorString = "No Authentication Mode Selected.";
        }
        if (isMode(PeerAuthMode.Simple))
        {
            pwdComposite.setWidgetsEnabled(true);
            isValid = isValid && pwdComposite.isComplete();
            if (!pwdComposite.isComplete())
            {
                errorString += " Password cannot be blank.";
            }
            pwdComposite.showColorsOnText(!pwdComposite.isComplete(), "Password cannot be blank", pwdToolTip);
        } else
        {
            pwdComposite.showColorsOnText(false, null, pwdToolTip);
            pwdComposite.setWidgetsEnabled(false);
        }
        computeWarningString();
        updateErrorWarningLabel();
    }

    /**
     * Does nothing until setUpdateListener has been called.
     */
    private void notifyListener()
    {
        if (updateListener != null)
        {
            updateListener.updateOccurred();
        }
    }
}
