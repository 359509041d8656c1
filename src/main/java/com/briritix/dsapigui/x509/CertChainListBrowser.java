/*
 * Provides an SWT panel that shows an end-entity certificate, the CA certificates forming its
 * chain, and any nominated CA certificates left out of that chain. The user seeds it through
 * setUserCertificate and adds CA certificates from files, and each change runs updateList.
 * updateList runs a PathGenerator in a background task when forced or when its inputs changed, and
 * otherwise builds the chain locally with CryptoUtils.createChain. It then refills the rows, sets
 * the completeness flags and status text, and notifies the change listener. caCerts, certChain, pg
 * and the flags are shared state that updateList rewrites on every call.
 */
package com.briritix.dsapigui.x509;

import com.briritix.crypto.PathGenerator;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * UI class to display a list of matching CA certificates given
 * an EE certificate.
 */
public class CertChainListBrowser extends Composite {
    
    /**
     * One table row. certificate is null only in rows built by the no-argument constructor
     * (EMPTY_LINE). equals compares both type and certificate, so the same certificate in two
     * roles counts as two different rows.
     */
    private static class ListElement {
        public SSLCertificate certificate = null;
        public ListElementType type;

        public ListElement() {
            this.type =  ListElementType.EMPTY_LINE;
        }
        public ListElement(SSLCertificate certificate, ListElementType type) {
            this.certificate = certificate;
            this.type = type;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ListElement) {
                ListElement other = (ListElement) obj;
                return other.type == this.type &&
                       BriritixUtil.checkEqualsWhenNull(certificate, other.certificate);
            }
            return false;
        }
        @Override
        public int hashCode() {
            // Combines the type name's hash and the certificate's hash (0 for a blank row) with
            // bitwise OR.
            return 0 |  type.name().hashCode() |
                   (certificate == null ? 0 : certificate.hashCode()) |
                   0;
        }
       
    }
    /**
     * Row roles; the caption fills the "Type" column, and EMPTY_LINE's empty caption is never
     * shown because blank rows render no text.
     */
    public static enum ListElementType {
        EMPTY_LINE(""),
        END_ENTITY("End entity"),
        INTERMEDIATE("Intermediate CA"),
        SELF_SIGNED_CA("Self Signed CA"),
        UNUSED("Not in chain")
        ;
        
        String rowCaption = null;
        ListElementType(String rowCaption) {
            this.rowCaption = rowCaption;
        }
        public String getRowCaption() {
            return rowCaption;
        }
    }
    
    private static final Logger logger = Logger.getLogger();
    /**
     * Shown at construction and restored by updateList whenever no chain at all could be built.
     */
    private static final String defaultContextInfo = 
            "The wizard has not been able to form a chain for this certificate and so you need to browse "+
            "the filesystem to add any CA certificates to form at least a partial chain.\n\n";
    private Button browseButton;
    private ListBrowser<ListElement> certBrowser = null;
    /** Set of CA certificates that are candidates for forming the chain */
    private Set<SSLCertificate> caCerts =  new HashSet<SSLCertificate>();
    /**
     * Set by updateList when any certificate in the chain is self-signed; while true, the add
     * button is disabled.
     */
    private boolean chainComplete;
    private IChangeListener changeListener = null;
    private VLabel contextualInfoLabel = null;
    /**
     * True when the chain has members but was judged short of a root: a non-empty local chain, or
     * the generator's own partial flag.
     */
    private boolean partialChain;
    /**
     * Most recent generator, or null when none exists or it was discarded;
     * isPathGenerationRequired compares its inputs with the current userCert and caCerts.
     */
    private PathGenerator pg;
    private Text statusLabel = null;
    private SSLCertificate userCert;
    /**
     * CA chain for the current state, cleared and refilled in place by updateList; getCACertChain
     * hands out this same list, so callers see later refills.
     */
    private List<SSLCertificate> certChain  = new ArrayList<SSLCertificate>();
    /**
     * Cleared when the background work starts and set in its foreground step; updateList reads it
     * after the task to choose between generator output and local fallback.
     */
    protected boolean pathGenerated;
    private Button buildPathButton;
    /**
     * Forces a generator run on the next updateList even when inputs are unchanged; set by
     * setUserCertificate and Build Path, cleared when the local fallback is used.
     */
    private boolean attemptPathGeneration = true;
    private String ldapServerHost;
    private int ldapPServerPort;

    /**
     * Build a new CertChainListBrowser with given parent <code>Composite</code> 
     * and SWT style. Values of the <code>ldapServerHost</code> and <code>ldapPServerPort</code> 
     * are used to build certificate paths using the LDAP server.
     * 
     * @param parent Parent widget
     * @param style SWT style for the widget
     * @param ldapServerHost Host address of the LDAP server
     * @param ldapPServerPort P-port of the LDAP server
     */
    public CertChainListBrowser(Composite parent, int style, String ldapServerHost, int ldapPServerPort) {
        // Two-column grid: the list and the button column share a row, while the info label and
        // status row span both columns.
        super(parent, style);
        setLayout(new GridLayout(2, false));
        this.ldapServerHost = ldapServerHost;
        this.ldapPServerPort = ldapPServerPort;
        
        this.contextualInfoLabel = new VLabel(this, SWT.WRAP);
        contextualInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        contextualInfoLabel.setText(defaultContextInfo);
        int[] widths = new int[] {30, 70};
        String[] colnames = new String[] {"Type", "Certificate"};
        this.certBrowser = new ListBrowser<CertChainListBrowser.ListElement>(this, SWT.NONE, widths, colnames);
        certBrowser.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        certBrowser.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                // Opens a details dialog for the chosen certificate; blank rows are skipped
                // because their certificate is null.
                ListElement lastSelected = certBrowser.getSelected();
                if (lastSelected != null && 
                        lastSelected.type != ListElementType.EMPTY_LINE) {
                    SSLCertificate selectedCert = lastSelected.certificate;
                    new ShowCertificateDialog(getShell(), 
                            selectedCert, "Certificate for " + selectedCert.getSubjectDN().toString())
                            .open();
                }
            }
        });
        
        certBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<ListElement>() {
            @Override
            public Image getImage(ListElement element, int column) {
                return null;
            }
            @Override
            public String getText(ListElement element, int column) {
                // Blank rows show nothing in either column; column 0 shows the role caption and
                // other columns the subject DN.
                if (element.type == ListElementType.EMPTY_LINE) return null;
                if (column == 0)
                    return element.type.getRowCaption();
                else
                    return element.certificate.getSubjectDN();
            }
        });
        certBrowser.setFontProvider(new ListBrowser.FontProvider<ListElement>() {
            @Override
            public Font getFont(Font original, ListElement element, int column) {
                // Only the certificate column varies: bold for the end entity, italic for unused
                // CAs, normal otherwise.
                if(column == 0) {
                    return SWTResourceManager.getNormalFont(original);
                }
                else {
                    switch (element.type) {
                    case END_ENTITY: 
                        return SWTResourceManager.getBoldFont(original);
                    case UNUSED:
                        return SWTResourceManager.getItalicFont(original);
                    default:
                        return SWTResourceManager.getNormalFont(original);
                    }
                }
            }
        });
        certBrowser.setToolTipProvider(new ListBrowser.ToolTipProvider<CertChainListBrowser.ListElement>() {
            @Override
            public String getToolTip(ListElement element) {
                switch (element.type) {
                case END_ENTITY:
                    return "This is the certificate representing the new identity";
                case UNUSED:
                    return "This is a CA certificate which is not part of the certificate chain";
                case EMPTY_LINE:
                    return null;
                case INTERMEDIATE:
                    return "This is an intermediate CA certificate";
                case SELF_SIGNED_CA:
                    return "This is a self-signed CA certificate";
                default:
                    return null;
                }
            }
        });
        
        // Children of a GridLayout fill cells in creation order, so buttonComp takes the second
        // cell beside the list before statusComp spans the next row.
        Composite buttonComp = new Composite(this, SWT.NONE);
        SWTUtil.setGridLayout(buttonComp, 1);
        buttonComp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        
        
        Composite statusComp = new Composite(this, SWT.NONE);
        statusComp.setLayout(new GridLayout(2, false));
        statusComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        new VLabel(statusComp, SWT.NONE).setText("Chain status: ");
        this.statusLabel = new Text(statusComp, SWT.READ_ONLY | SWT.BORDER);
        statusLabel.setText("");
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        this.browseButton = new Button(buttonComp, SWT.PUSH);
        browseButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        browseButton.setText("Add certificate...");
        browseButton.setToolTipText("Add a CA certificate that is a possible candidate for forming a certificate chain");
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A null result leaves the list unchanged.
                String selectedFile = SWTUtil.showFileDialog("Select a CA certificate", 
                        "ca_certificate.crt", null, new String[] {"crt", "pem"}, getShell(), false);
                if (selectedFile != null) {
                    try{
                        // An unreadable file throws CryptoException and yields the second warning;
                        // a readable non-CA certificate yields the first warning, and neither
                        // changes caCerts.
                        SSLCertificate certificate = new SSLCertificate(selectedFile);
                        if (certificate.isCA()) {
                            addUserNominatedCert(certificate);
                        }
                        else
                            MessageDialog.openWarning(getShell(), "Not a CA Certificate", 
                                selectedFile + " contains a certificate for " + 
                                        "\"" + certificate.getSubjectDN() + "\" which " +
                                        "is not a CA certificate, so it cannot be " +
                                        "part of the certificate chain");
                    
                    }
                    catch (CryptoException ex) {
                        MessageDialog.openWarning(getShell(), "Not a CA Certificate",
                                selectedFile + " does not appear to contain a valid "+
                                "certificate and so cannot be part of the "+
                                "certificate chain\n" +
                                "(" + ex.getMessage() + ")");
                    }
                }
            }
        });
        buildPathButton = new Button(buttonComp, SWT.PUSH);
        buildPathButton.setText("Build Path");
        buildPathButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        buildPathButton.setToolTipText("Build a certificate path for the given User Certificate using the " +
        		"path generation algorithms on the User Certificate and CA certificates to form a certificate chain");
        buildPathButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Discards the old generator and sets the force flag so updateList starts a fresh
                // PathGenerator even with unchanged inputs.
                pg = null;
                attemptPathGeneration = true; 
                updateList();
            }
        });
    } 
    
    public List<SSLCertificate> getCACertChain() {
        return certChain;
    }
    public boolean isChainComplete() {
        return chainComplete;
    }
    public boolean isPartialChain() {
        return partialChain;
    }
    /**
     * Returns the previous listener so a caller can put it back.
     */
    public IChangeListener setChangeListener(IChangeListener changeListener) {
        IChangeListener oldChangeListener = this.changeListener ;
        this.changeListener = changeListener;
        return oldChangeListener;
    }
    
    /**
     * Resets the panel for a new end-entity certificate: clears nominated CAs, rows and flags,
     * seeds caCerts with caCert when it is non-null, and forces generation. Later updateList calls
     * add userCert as the first row, so it is expected to be non-null by then.
     */
    public void setUserCertificate(SSLCertificate cert, SSLCertificate caCert) {
        this.userCert = cert;
        
        caCerts.clear();
        certBrowser.clearAll();
        chainComplete = false;
        partialChain = false;
        
        if (caCert != null) caCerts.add(caCert);
        attemptPathGeneration = true;
        updateList();
    }
    
    private void addCertificate(SSLCertificate certificate, boolean isUserCert) {
        // The user certificate is always END_ENTITY; other CA certificates become SELF_SIGNED_CA
        // or INTERMEDIATE, and a non-CA non-user certificate also falls back to END_ENTITY.
        ListElementType certType = ListElementType.END_ENTITY;
        if (certificate.isCA() && !isUserCert) {
            certType = certificate.isSelfSigned()  ? 
                    ListElementType.SELF_SIGNED_CA : ListElementType.INTERMEDIATE;
                
        }
        ListElement item = new ListElement(certificate, certType);
        certBrowser.addItem(item);
    }
    private void addUnusedCert(SSLCertificate certificate) {
        ListElement item = new ListElement(certificate, ListElementType.UNUSED);
        certBrowser.addItem(item);
    }
    
    /**
     * Adds the CA to the candidate set (a duplicate is ignored by the set) and rebuilds
     * everything.
     */
    private void addUserNominatedCert(SSLCertificate certificate) {
        caCerts.add(certificate);
        updateList();
    }
    
    /**
     * Recomputes the chain, the rows, the status and the flags from userCert and caCerts, then
     * notifies the listener; the Build Path button is hidden while a run is pending and shown
     * again when the fallback is used.
     */
    private void updateList() {
        partialChain = false;
        chainComplete = false;
        
        // Copy of caCerts taken now, so the generator gets the candidate set as it stands at this
        // point.
        final List<SSLCertificate> other = new ArrayList<SSLCertificate>();
        other.addAll(caCerts);  
        
        certChain.clear();
        buildPathButton.setVisible(false);
        // Runs only when forced or when pg's inputs differ from the current ones; otherwise pg and
        // pathGenerated keep their values from the previous run.
        if (attemptPathGeneration || isPathGenerationRequired()) {
            BackgroundTask.syncStart(new BackgroundTask("Building Path") {
                @Override
                public void background() throws Exception {
                    pathGenerated = false;
                    if (userCert != null) {
                        // With a null userCert no generator is built, so pg keeps whatever value
                        // it had.
                        pg = new PathGenerator(userCert, null, other, ldapServerHost, ldapPServerPort);
                    }
                }
                @Override
                public void foreground() throws Exception {
                    pathGenerated = true;
                }
                @Override
                public boolean exception(Exception e) {
                    // A CryptoException during path discovery is reported in an error dialog; any
                    // other exception type returns false.
                    if (e instanceof CryptoException) {
                        MessageDialog.openError(getShell(), "Certificate Parse Error", "An error " +
                                "has been encountered during Path Discovery. " + e.getMessage());
                        return true;
                    }
                    return false;
                }
                
            });
        }   
        certChain.clear();
        buildPathButton.setVisible(!pathGenerated);
        // Falls back when the foreground step never ran or no generator exists. Setting pg to null
        // makes isPathGenerationRequired return true on the next call.
        if (!pathGenerated || pg == null) {
            // Fall back to building the chain locally from the known CA certificates
            pg = null;
            attemptPathGeneration = false;
            buildPathButton.setVisible(true);
            List<SSLCertificate> fullChain = CryptoUtils.createChain(userCert, caCerts);
            certChain.addAll(fullChain);
            // Any local chain member marks the chain partial; e.g. a chain of one self-signed root
            // sets partialChain here, but chainComplete set below takes precedence in the status.
            partialChain = fullChain.size() > 0;
        }
        else {
            List<SSLCertificate> fullChain = createChainFromPathGen();
            certChain.addAll(fullChain);
            partialChain = pg.hasPartialChain();
        }
        
        certBrowser.clearAll();
        
        addCertificate(userCert, true);
        
        // Unused certificates are caCerts minus userCert minus every chain member; e.g. caCerts
        // {A, B, C} with chain [A, C] leaves B listed below a blank row.
        HashSet<SSLCertificate> unusedCerts = new HashSet<SSLCertificate>();
        unusedCerts.addAll(caCerts);
        unusedCerts.remove(userCert);
        
        for (SSLCertificate certificate : certChain) {
            unusedCerts.remove(certificate);
            // A chain entry equal to userCert keeps the END_ENTITY role instead of a CA role.
            addCertificate(certificate, certificate.equals(userCert));
            if (certificate.isSelfSigned()) chainComplete = true;
        }
        
        if (!unusedCerts.isEmpty()) {
            // Add a blank row
            certBrowser.addItem(new ListElement());
            for (SSLCertificate unusedCert : unusedCerts) 
                addUnusedCert(unusedCert);
        }
        
        // The suffix appears whenever pathGenerated is false, including when no run was attempted
        // this time and the previous one had not finished.
        String abortMessage = "";
        if (!pathGenerated) {
            abortMessage = " (Path Generation aborted)";
        }
        // Status precedence: complete, then partial, then none, each with its own colour and
        // tooltip.
        if (chainComplete) {
            contextualInfoLabel.setText(
                "The wizard has found a self-signed CA certificate and so has a " +
                "complete certificate chain for the new identity.\n\n");
            statusLabel.setText("Certificate chain is complete" + abortMessage);
            statusLabel.setBackground(SWTUtil.colorFieldOK);
            statusLabel.setToolTipText(null);
        }
        else if (partialChain) {
            contextualInfoLabel.setText(
                "The wizard has used the CA certificate to construct a partial chain. If you "+
                "have more CA certificates available, then you can add them to the chain.\n\n.");
            statusLabel.setText("Partial chain constructed" + abortMessage);
            statusLabel.setBackground(SWTUtil.colorFieldWarning);
            statusLabel.setToolTipText("The certificate chain does not extend to a self-signed " +
                    "CA certificate, but is sufficient for creating an identity");
        }
        else {
            contextualInfoLabel.setText(defaultContextInfo);
            statusLabel.setText("No certificate chain could be constructed" + abortMessage);
            statusLabel.setBackground(SWTUtil.colorFieldError);
            statusLabel.setToolTipText("A certificate chain requires at least one CA certificate");
        }
        // The listener is told only after rows, flags and labels all reflect the new state.
        browseButton.setEnabled(!chainComplete);
        if (changeListener != null)
            changeListener.updateOccurred();
    }
    /**
     * Reports true when no generator exists, the user certificate differs, the candidate count
     * differs, or any generator candidate is absent from caCerts. Example: pg built with {A, B}
     * and caCerts now {A, C}; the counts match, but B is missing, so the result is true.
     */
    private boolean isPathGenerationRequired() {
        if (pg == null) return true;
        
        boolean changed = !BriritixUtil.checkEqualsWhenNull(pg.getCertificate(), userCert);
        List<SSLCertificate> pgOtherCerts = pg.getOtherCerts();
        int otherCerts = pgOtherCerts != null ? pgOtherCerts.size() : 0;
        
        changed = changed || (caCerts.size() != otherCerts);
        if (!changed) {
            if (pgOtherCerts != null) 
                for (SSLCertificate pgOtherCert : pgOtherCerts) 
                    if (!caCerts.contains(pgOtherCert)) {
                        changed = true;
                        break;
                    }
            
        }
        return changed;
    }
    private List<SSLCertificate> createChainFromPathGen() {
        List<SSLCertificate> newChain = new ArrayList<SSLCertificate>();
        // Returns an empty list when there is no generator or its chain is null or has fewer than
        // two entries.
        if (pg == null || pg.getChain() == null || pg.getChain().size() < 2) 
            return newChain;
        List<SSLCertificate> pgChain = pg.getChain();
        // Removes userCert from the list returned by getChain and returns that same list, so the
        // chain shown holds only the certificates above the user certificate.
        if (pgChain != null) pgChain.remove(userCert);
        for (int i=1; i < pgChain.size();i++) 
            newChain.add(pgChain.get(i));
        return pgChain;
    }
}
