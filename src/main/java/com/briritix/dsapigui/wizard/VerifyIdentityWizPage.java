/*
 * Wizard page for a bind profile that lists the certificates it trusts and, for strong binds,
 * collects the LDAP host, port and CRL option used to verify certificates. createControl builds
 * the widgets once through createComponents: saved trusted certificate files are loaded into
 * trustStoreCerts, the list group and a stacked verification panel are built, and
 * arrangeComponents picks the visible panel from bindType and connectionType. setBindOptions can
 * arrive before or after createControl; before, it only stores the values that createComponents
 * later applies. Add and Remove change trustStoreCerts and rebuild the list through
 * refreshTrustedCertListBrowser, and the public getters hand the results to the wizard.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CAPIIdentity;
import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.store.TrustStore;
import com.briritix.crypto.swig.CAPIUtil;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfile.BindType;
import com.briritix.dsapi.syntax.BindProfileAddress.AddressType;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.Logger;
import com.briritix.x509gui.dialogs.ShowCertificateDialog;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Wiz Page that lets user to select verification options for certificate
 */
public class VerifyIdentityWizPage extends WizardPage {

    protected final static Logger logger = Logger.getLogger();
    static final String pageName = VerifyIdentityWizPage.class.getSimpleName();
    private static String description = "Use this page to configure options related to certificate verification";
    private static String title = "Certificate Verification Options";
    private Composite container;
    private ListBrowser<SSLCertificate> certListBrowser;
    private BindType bindType;
    private AddressType connectionType;
    private BindProfile bProfile;
    private String ldapHost;
    private String ldapPort;
    private boolean crlCheckEnabled;
    private BindProfileWizard newBindProfileWizard;
    private Group trustedCertGroup;
    private Composite verifyCompStackComposite;
    private Composite emptyVerifyCompComposite;
    private StackLayout verifyCompStackLayout;
    private Group verifyGroup;
    private Button crlCheckButton;
    /**
     * Certificates the user manages, keyed by serial number, so a certificate whose serial matches
     * an existing entry replaces it. Only entries in this map can be removed and returned by
     * getTrustStoreCerts.
     */
    private Map<BigInteger, SSLCertificate> trustStoreCerts = new HashMap<BigInteger, SSLCertificate>();
    /**
     * Certificates parsed from the profile's X.509 identity, also keyed by serial number; they are
     * listed but never removable.
     */
    private Map<BigInteger, SSLCertificate> identityCerts = new HashMap<BigInteger, SSLCertificate>();
    // File Dialog Fields
    private String lastPath;
    private String lastLoadFileName;
    private int lastFilterIndex = -1;
    /**
     * Identity object last passed to refreshTrustedCertListBrowser; while it is null the list
     * shows identityCerts, otherwise it shows certificates taken from this object.
     */
    private CertWithKeyObject certWithKeyObject;
    private Text ldapPortTxt;

    /**
     * bProfile may be null, in which case the page starts with no saved certificates and default
     * verification settings.
     */
    protected VerifyIdentityWizPage(BindProfile bProfile) {
        super(pageName);
        this.bProfile = bProfile;
        this.setTitle(title);
        this.setDescription(description);
    }

    @Override
    public void createControl(Composite parent) {
        this.container = new Composite(parent, SWT.NONE);
        this.container.setLayout(new GridLayout());
        this.container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        setControl(this.container);
        // newBindProfileWizard stays null when the wizard is another type; arrangeComponents reads
        // it in the LDAPS branch.
        IWizard wizard = getWizard();
        if (wizard instanceof BindProfileWizard) {
            newBindProfileWizard = (BindProfileWizard) wizard;
        }
        // setControl runs first so the page owns its container before the child widgets are added.
        createComponents();
    }

    /**
     * Constructs and lays out widgets with an appropriate {@code StackLayout}
     * to show and hide the appropriate group of widgets.
     */
    private void createComponents() {
        // Order matters: trustStoreCerts must be filled before createTrustedCertComponent copies
        // it, and the stack and verifyGroup must exist before arrangeComponents sets the top
        // control.
        initialiseTrustedCertificates();
        createTrustedCertComponent();
        createVerifyComponents();
        arrangeComponents();
        container.layout();
    }

    private void initialiseTrustedCertificates() {
        trustStoreCerts.clear();
        if (bProfile != null) {
            // Each "trustedcert" value is a file name resolved against the trusted certificate
            // directory.
            Iterator<String> strongCertsIt = bProfile
                    .multiValueIterator("trustedcert");

            try {
                TrustStore trustStore = new TrustStore(Briritix.getTrustedCertDirectory());
                while (strongCertsIt.hasNext()) {
                    String certFile = strongCertsIt.next();
                    SSLCertificate sslCert = trustStore.getCertificate(certFile);
                    // File names the store cannot resolve return null and are skipped.
                    if (sslCert != null) {
                        trustStoreCerts.put(sslCert.getSerialNumber(), sslCert);
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Page title and description are set based on bindType and
     * container is refreshed
     */

    private void arrangeComponents() {
        // Only two cases change the panel: a STRONG bind shows verifyGroup, and any other bind
        // over LDAPS shows the empty composite with trust-related wording. In every other case,
        // for example a simple bind over plain LDAP, the top control and texts keep their previous
        // values, which before the first match means a null top control.
        if (bindType == BindType.STRONG) {
            this.setDescription(description);
            this.setTitle(title);
            verifyCompStackLayout.topControl = verifyGroup;
        } else if (this.connectionType == AddressType.LDAPS) {
            verifyCompStackLayout.topControl = emptyVerifyCompComposite;
            this.setTitle("Trusted Certificates");
            // The description depends on whether the wizard is building a full profile or only a
            // connection.
            if (!newBindProfileWizard.isConnectionOnly())
                this.setDescription("The following Certificates are trusted by this Bind profile");
            else
                this.setDescription("Add Certificates to be trusted by this Session.");
        }
        // Rebuilds the list with the current identity object so the certificates shown match the
        // mode just chosen.
        refreshTrustedCertListBrowser(certWithKeyObject);
        verifyCompStackComposite.layout();
        trustedCertGroup.layout();
    }

    /**
     * Constructs 'Trusted Certificates' widgets and lays out in a Group
     */

    private void createTrustedCertComponent() {
        // The starting list is the union of the saved trust store certificates and the identity's
        // certificates; on an equal serial number the identity's copy wins here.
        Map<BigInteger, SSLCertificate> initialCertList = new HashMap<BigInteger, SSLCertificate>(
                trustStoreCerts);
        if (bProfile != null && bProfile.getX509Identity() != null) {
            List<byte[]> idCertList = bProfile.getX509Identity().getTrustedCertificates();
            if (idCertList != null) {
                for (byte[] certArray : idCertList) {
                    SSLCertificate certificate;
                    try {
                        certificate = new SSLCertificate(certArray);
                        initialCertList.put(certificate.getSerialNumber(), certificate);
                        identityCerts.put(certificate.getSerialNumber(), certificate);
                    } catch (CryptoException e) {
                        // A certificate that fails to parse is logged and skipped; the rest of the
                        // identity's certificates are still read.
                        logger.warning("Error while parsing Certificate from Identity");
                    }
                }
            }
        }
        this.trustedCertGroup = new Group(this.container, SWT.NONE);
        // Two columns: the list browser fills the left cell and the button column sits on the
        // right.
        GridLayout trustedCertgroupLayout = new GridLayout(2, false);
        trustedCertgroupLayout.numColumns = 2;
        trustedCertgroupLayout.horizontalSpacing = 12;
        trustedCertgroupLayout.verticalSpacing = 12;
        trustedCertgroupLayout.marginHeight = 8;
        trustedCertgroupLayout.marginWidth = 8;
        this.trustedCertGroup.setLayout(trustedCertgroupLayout);
        this.trustedCertGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.trustedCertGroup.setText("Trusted Certificates");
        this.certListBrowser = new ListBrowser<SSLCertificate>(this.trustedCertGroup,
                SWT.NONE);
        this.certListBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite certControlComp = new Composite(this.trustedCertGroup, SWT.NONE);
        certControlComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        certControlComp.setLayout(new GridLayout());
        final Button viewButton = new Button(certControlComp, SWT.PUSH);
        viewButton.setText("View");
        viewButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

        viewButton.setToolTipText("Display Selected Certificate");
        // View and Remove start disabled and are switched on by the selection listener below.
        viewButton.setEnabled(false);
        viewButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                displaySelectedCert();
            }
        });
        Button addButton = new Button(certControlComp, SWT.PUSH);
        addButton.setText("Add...");
        addButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        addButton.setToolTipText("Add a Certificate to the Trust Store");
        addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                addButtonSelected();
            }
        });
        final Button removeButton = new Button(certControlComp, SWT.PUSH);
        removeButton.setText("Remove...");
        removeButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        removeButton.setToolTipText("Remove this Certificate from the Trust Store");
        removeButton.setEnabled(false);
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                deleteButtonSelected();
            }
        });

        certListBrowser.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                displaySelectedCert();
            }
        });

        certListBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                if (certListBrowser.getSelected() != null) {
                    viewButton.setEnabled(true);
                    // Remove is enabled only for certificates in trustStoreCerts, so identity,
                    // PKCS#12 trust anchor and CAPI store certificates stay in the list and cannot
                    // be removed here.
                    if (trustStoreCerts.get(certListBrowser.getSelected().getSerialNumber()) != null) {
                        removeButton.setEnabled(true);
                    } else {
                        removeButton.setEnabled(false);
                    }
                } else {
                    viewButton.setEnabled(false);
                    removeButton.setEnabled(false);
                }

            }
        });


        // display all the trusted certificates while creating the component
        for (SSLCertificate cert : initialCertList.values()) {
            certListBrowser.addItem(cert);
        }
    }

    /**
     * Constructs verification options widgets and lays out in a Composite
     */

    private void createVerifyComponents() {
        // The stack holds two children, an empty composite and verifyGroup; only the topControl
        // chosen by arrangeComponents is visible.
        this.verifyCompStackLayout = new StackLayout();
        this.verifyCompStackComposite = new Composite(this.container, SWT.NONE);
        this.verifyCompStackComposite.setLayout(verifyCompStackLayout);
        this.verifyCompStackComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        this.emptyVerifyCompComposite = new Composite(this.verifyCompStackComposite, SWT.NONE);
        this.emptyVerifyCompComposite.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        DecimalVerifyListener ldapPortVerifyListener = new DecimalVerifyListener(
                1, 65535);
        this.verifyGroup = new Group(this.verifyCompStackComposite, SWT.NONE);
        GridLayout verifyGroupLayout = new GridLayout(2, false);
        this.verifyGroup.setLayout(verifyGroupLayout);
        this.verifyGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        this.verifyGroup
                .setText("LDAP Server to use for Certificate Verification");
        VLabel ldapHostLabel = new VLabel(this.verifyGroup, SWT.NONE);
        ldapHostLabel.setText("LDAP Host");
        final Text ldapHostTxt = new Text(this.verifyGroup, SWT.BORDER);
        ldapHostTxt.setToolTipText("Location of the Directory Server to be used for certificate verification (if required)");
        ldapHostTxt.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        ldapHostTxt.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                ldapHost = ldapHostTxt.getText();

                if (ldapHost != null && !ldapHost.trim().equals("")) {

                    ldapPortTxt.setEnabled(true);
                } else {
                    ldapPortTxt.setEnabled(false);
                }
            }
        });
        VLabel ldapPortLabel = new VLabel(this.verifyGroup, SWT.NONE);
        ldapPortLabel.setText("LDAP Port");
        this.ldapPortTxt = new Text(this.verifyGroup, SWT.BORDER);
        this.ldapPortTxt.setToolTipText("LDAP port number of the Directory Server to be used for certificate verification");
        ldapPortTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        ldapPortTxt.addVerifyListener(ldapPortVerifyListener);

        ldapPortTxt.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // ldapPort follows every change, including the programmatic setText calls below,
                // so the default "19389" also ends up in ldapPort.
                ldapPort = ldapPortTxt.getText();
            }
        });

        this.crlCheckButton = new Button(this.verifyGroup, SWT.CHECK);
        this.crlCheckButton.setText("Check CRLs");
        this.crlCheckButton.setToolTipText("Enable CRL Checking");
        this.crlCheckButton
                .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

        this.crlCheckButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                crlCheckEnabled = crlCheckButton.getSelection();
            }
        });
        // Restores the saved verification settings from the profile; without a profile only the
        // default port text is set.
        if (bProfile != null) {
            String ldapHostStr = bProfile.getSetting("x509VerifyLdapHost");
            if (ldapHostStr != null) {
                ldapHostTxt.setText(ldapHostStr);
                ldapHost = ldapHostStr;
            }
            String ldapPortStr = bProfile.getSetting("x509VerifyLdapPort");
            if (ldapPortStr != null) {
                ldapPortTxt.setText(ldapPortStr);
                ldapPort = ldapPortStr;
            } else {
                // No saved port: the field shows "19389", and its modify listener copies that into
                // ldapPort.
                ldapPortTxt.setText("19389");
            }
            // With no saved host the port field starts disabled, matching the host listener's
            // rule.
            if (ldapHost == null)
                ldapPortTxt.setEnabled(false);

            String crlCheck = bProfile.getSetting("x509VerifyCheckCRL");
            // Only a case-insensitive "true" enables CRL checking; null or any other value clears
            // the checkbox and the flag.
            if (crlCheck != null && crlCheck.equalsIgnoreCase("true")) {
                crlCheckButton.setSelection(true);
                crlCheckEnabled = true;
            } else {
                crlCheckButton.setSelection(false);
                crlCheckEnabled = false;
            }
        } else
            ldapPortTxt.setText("19389");
    }

    /**
     * Launches {@code FileDialog} to load the certificate
     *
     * @return {@code String} the selected file, or {@code null} if none
     */
    private String loadFileDialog() {
        // Starts in the user's working directory on the first open and in the last used directory
        // afterwards.
        if (lastPath == null)
            lastPath = Briritix.getUserWorkingDir();
        FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
        fileDialog.setText("Select a Certificate");
        fileDialog.setFilterPath(lastPath);
        fileDialog.setFileName(lastLoadFileName);
        fileDialog.setFilterExtensions(new String[]{"*.crt", "*.pem", "*.*"});
        fileDialog.setFilterIndex(lastFilterIndex);
        String path = fileDialog.open();
        // A cancelled dialog returns null and leaves the remembered path, file name and filter
        // unchanged.
        if (path != null) {
            lastPath = fileDialog.getFilterPath();
            lastLoadFileName = fileDialog.getFileName();
            lastFilterIndex = fileDialog.getFilterIndex();
        }
        return path;

    }

    /**
     * Launches {@code ShowCertificateDialog} to display the selected
     * certificate
     */
    private void displaySelectedCert() {
        // Covers a double click with no selected item.
        if (this.certListBrowser.getSelected() == null) {
            return;
        }
        ShowCertificateDialog certDisplayDialog = new ShowCertificateDialog(getShell(),
                this.certListBrowser.getSelected(), "Trusted Certificate");
        certDisplayDialog.open();
    }

    /**
     * Launches File selection Dialog to select the certificate and display it
     * in list browser
     */
    private void addButtonSelected() {
        String selectedFile = loadFileDialog();
        if (selectedFile == null) {
            return;
        }
        try {
            // The file path is parsed straight into a certificate; on success it is keyed by
            // serial number, so re-adding the same certificate replaces the entry rather than
            // duplicating it.
            SSLCertificate cert = new SSLCertificate(selectedFile);
            trustStoreCerts.put(cert.getSerialNumber(), cert);
            refreshTrustedCertListBrowser(certWithKeyObject);
        } catch (CryptoException e) {
            // A file that cannot be parsed is reported in an error box and the list is left as it
            // was.
            MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR
                    | SWT.OK);
            messageBox.setMessage("Unable to process " + selectedFile
                    + " as an X.509 certificate (" + e + ")");
            messageBox.open();
        }
    }

    /**
     * Deletes the selected cert from listBrowser
     */
    private void deleteButtonSelected() {
        // Modal confirmation; the list changes only when the user answers OK.
        MessageBox dialog = new MessageBox(this.getShell(), SWT.ICON_QUESTION
                | SWT.OK | SWT.CANCEL | SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL);
        dialog.setMessage("Are you sure you want to remove this Certificate ?\n");
        int val = dialog.open();

        if (val == SWT.OK) {
            // Remove is enabled only when the selection is a trust store certificate, so the
            // selection is expected to be non-null here.
            trustStoreCerts.remove(certListBrowser.getSelected().getSerialNumber());
            refreshTrustedCertListBrowser(certWithKeyObject);
        }

    }

    /**
     * Sets title, description and stack layout top control
     *
     * @param selectedBindType {@code BindType}
     * @param selectedConnType {@code AddressType}
     */
    void setBindOptions(BindType selectedBindType, AddressType selectedConnType,
                        boolean useLDAPS) {
        // Stores the choice from an earlier page; with useLDAPS a plain LDAP address type becomes
        // LDAPS, for example (STRONG, LDAP, true) stores LDAPS.
        this.bindType = selectedBindType;
        this.connectionType = selectedConnType;
        if (useLDAPS) {
            // If we're previously told that LDAPS is requested, let's use that.
            if (connectionType == AddressType.LDAP)
                this.connectionType = AddressType.LDAPS;
        }
        // Before createControl there are no widgets, so the values are only stored and
        // createComponents applies them later.
        if (this.container == null)
            return;
        arrangeComponents();
    }

    /**
     * Get the ldap host n/w address
     *
     * @return {@code String}
     */
    public String getLdapHost() {
        // Returns a host only while the verification group is visible, i.e. for a strong bind; a
        // blank host also gives null.
        if (verifyCompStackLayout.topControl != verifyGroup) {
            return null;
        }
        if (ldapHost == null || ( ldapHost != null && ldapHost.trim().equals("")))
            return null;
        return ldapHost;
    }

    public String getLdapPort() {
        // Unlike getLdapHost this does not check the visible panel; it returns null when either
        // the port or the host is blank, so a port is never returned without a host.
        if (ldapPort==null ||( ldapPort!=null && ldapPort.trim().equals("")))
            return null;
        if((ldapHost==null||(ldapHost!=null && ldapHost.trim().equals(""))))
            return null;
        return ldapPort;
    }

    /**
     * Get the CRL option that is enabled or disabled
     *
     * @return {@code true} if CRLs are to be checked during verification
     */
    public boolean isCrlCheckEnabled() {
        // Reflects the checkbox even when the verification group is hidden.
        return crlCheckEnabled;

    }

    /**
     * Check if the page is completed
     */
    @Override
    public boolean isPageComplete() {
        // The page never blocks the wizard; every field is optional.
        return true;

    }

    /**
     * Get the list of truststore certs
     *
     * @return {@code List<SSLCertificate>}
     */
    public List<SSLCertificate> getTrustStoreCerts() {
        // Returns a new list of the user-managed certificates only; identity and store
        // certificates shown in the list are not included.
        return new ArrayList<SSLCertificate>(trustStoreCerts.values());

    }

    protected void refreshTrustedCertListBrowser(CertWithKeyObject certWithKeyObject) {
        // The identity object is stored before the widget check, so a later refresh still uses it
        // even if the list was already disposed.
        this.certWithKeyObject = certWithKeyObject;
        if (!SWTUtil.isWidgetThere(certListBrowser))
            return;
        certListBrowser.clearAll();

        // The list is rebuilt in a fixed order: trust store certificates first, then certificates
        // from the identity source, then the first item is selected.
        certListBrowser.addItems(trustStoreCerts.values());
        // the profile's own identity's certificates, until another identity is chosen
        if (this.certWithKeyObject == null) {
            for (SSLCertificate cert : identityCerts.values()) {
                // Skips identity certificates whose serial number is already listed from the trust
                // store.
                if (!trustStoreCerts.containsKey(cert.getSerialNumber())) {
                    certListBrowser.addItem(cert);
                }
            }
        }

        if (this.certWithKeyObject != null) {
            // A PKCS#12 identity adds only its trust anchor, when it has one.
            if (this.certWithKeyObject instanceof PKCS12Reader) {
                SSLCertificate trustCert = ((PKCS12Reader) certWithKeyObject)
                        .getTrustAnchor();
                if (trustCert != null) {
                    certListBrowser.addItem(trustCert);
                }
            }
            // A CAPI identity lists certificates from the trust-anchor store that pass a validity
            // check and are not in the untrusted store list.
            if (this.certWithKeyObject instanceof CAPIIdentity) {
                List<SSLCertificate> trustCACerts = CAPIUtil
                        .getCertificatesFromStore(CAPIUtil.CAPIStore.CERT_STORE_CONTAINER_TA);

                List<SSLCertificate> untrustedCertList = CAPIUtil
                        .getCertificatesFromStore(CAPIUtil.CAPIStore.CERT_STORE_CONTAINER_UNTRUSTED);
                for (SSLCertificate trustCert : trustCACerts) {
                    try {
                        trustCert.checkValidity();
                        if (!untrustedCertList.contains(trustCert))
                            certListBrowser.addItem(trustCert);
                    } catch (CertificateException e) {
                        // invalid certificates are not listed
                    }
                }
            }
        }
        // Selecting the first item gives a non-empty list a current selection after each rebuild.
        final Iterator<SSLCertificate> it = certListBrowser.iterator();
        if (it.hasNext())
            certListBrowser.setSelected(it.next());

    }

    /**
     * Retrieves the next {@code IWizardPage} to be shown.
     *
     * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
     */
    @Override
    public IWizardPage getNextPage() {
        // The common arguments page follows only when the wizard has app settings; otherwise null
        // means this page has no next page.
        IWizard bindWizard = getWizard();
        if (bindWizard instanceof BindProfileWizard) {
            BindProfileWizard bpWizard = (BindProfileWizard) bindWizard;
            if (bpWizard.appSettings != null) {
                return bpWizard.getPage(CommonArgsWizPage.pageName);
            }
        }
        return null;
    }
}
