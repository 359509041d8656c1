/*
 * Collects an address, an authentication type, an identity, verification options and session
 * settings over a series of wizard pages, and builds a BindProfile from them on finish. The
 * constructor fills the pages from an optional existing profile. It then adds either a
 * profile-type page and an access-point page, or a plain address page, followed by the auth-type,
 * per-auth-type, verify-identity and common-args pages. buttonPressed caches the bind type,
 * address type and StartTLS state and pushes any change to the pages through setBindOptions.
 * Leaving an address page starts a background directory read whose result feeds the simple and
 * strong pages. performFinish assembles the result and, through its finally block, closes any open
 * directory session whichever way it exits.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.crypto.CAPIIdentity;
import com.briritix.crypto.CertWithKeyObject;
import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.store.TrustStore;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.DSapi;
import com.briritix.dsapi.NativeLibraryException;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.internal.Identity;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.internal.SASLParameters;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfile.BindType;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.BindProfileAddress.AddressType;
import com.briritix.dsapigui.IAppSettings;
import com.briritix.dsapigui.IDefaultIdentityFinder;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.ButtonDetector;
import com.briritix.swt.IPasswordProvider;
import com.briritix.util.Briritix;
import com.briritix.util.Logger;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class BindProfileWizard extends Wizard implements ButtonDetector {
	private static final Logger logger = Logger.getLogger();
	/**
	 * After construction exactly one of getAddressPage and accessPointPage is non-null, chosen by
	 * profileTypeGUIDisplay.
	 */
	private AddressWizPage getAddressPage = null;
	private ProfileTypeWizPage profileTypePage = null;
	private AccessPointWizPage accessPointPage = null;
	private SelectAuthTypePage selectAuthTypePage = null;
	private AnonymousWizPage anonWizPage = null;
	private SimpleBindWizPage simpleWizPage = null;
	private StrongBindWizPage strongWizPage = null;
	private KerberosBindWizpage kerberosWizPage = null;
	private CommonArgsWizPage getCommonArgsPage = null;
	private VerifyIdentityWizPage verifyIdentityWizPage = null;


	private BindProfile result = null;
	private BindProfile oldProfile = null;
	/**
	 * The background directory read currently running, if any. It is aborted before a new read
	 * starts and on finish or cancel, and it sets itself back to null in its foreground and
	 * exception callbacks.
	 */
	private BackgroundTask nameFinder = null;
	private boolean useBindProfile; // true if using bind profile rather than just connection

	boolean profileEncrypted = false;

	/**
	 * bindType, connType and startTLS hold the values last pushed to the pages by setBindOptions.
	 * buttonPressed compares against them to detect a change.
	 */
	private BindProfile.BindType bindType;
	BindProfileAddress.AddressType connType;
	private boolean startTLS; 


	/**
	 * Guards contentProvider, which the background task assigns on its own thread while the UI
	 * thread clears it.
	 */
	private Object syncObject = new Object();
	private DSADITContentProvider contentProvider = null;
	IPasswordProvider identityPasswordProvider = null;
	IAppSettings appSettings ;
	private IDefaultIdentityFinder defaultIdentityFinder = null;
	/**
	 * ap, managed, bindable, dsaDir and svcName are carried over from the old profile and written
	 * back to the result. ap and managed are also updated as the user leaves the access-point and
	 * profile-type pages.
	 */
	private AccessPoint ap = null;
	private boolean managed = false;
	private boolean bindable = true;
	private String dsaDir = null;
	private String svcName = null;


	/**
	 * Finishing needs the address source page, the auth-type page, the page that page reports as
	 * next, and the common-args page all to be complete. A null next page counts as complete.
	 */
	public boolean canFinish() {

		if (accessPointPage != null) {
			if (!accessPointPage.isPageComplete()) {
				return false;
			}
		}
		else if (!getAddressPage.isPageComplete())
		{
			return false;
		}
		IWizardPage page = selectAuthTypePage.getNextPage();

		// The non-short-circuit & evaluates every isPageComplete call, but the boolean result is
		// the same as with &&.
		return (
				(selectAuthTypePage.isPageComplete() &
						(page == null || page.isPageComplete()) &
						getCommonArgsPage.isPageComplete()));

	}

	/**
	 * Create wizard to edit bind profile attributes. 
	 * @param useBindProfile - whether attributes from bind profile will be used or just underlying connection 
	 * @param oldProfile - starting values, can be null
	 * @param profileEncrypted - whether the profile is encrypted
	 * @param pkcs12PassphraseProvider - used to obtain pkcs12 file identity password
	 * @param defaultIdentityFinder - used to find a default PKCS12 identity, can be null
	 * @param appSettings - to get application settings
	 * @param profileTypeGUIDisplay - whether to show the extra page for managed/unmanaged, bindable
	 * @throws NativeLibraryException
	 */
	public BindProfileWizard(boolean useBindProfile, BindProfile oldProfile, boolean profileEncrypted, IPasswordProvider pkcs12PassphraseProvider, IDefaultIdentityFinder defaultIdentityFinder, IAppSettings appSettings, boolean profileTypeGUIDisplay) throws NativeLibraryException {
		// A NativeLibraryException from initialisation propagates out of the constructor before
		// any page exists.
		DSapi.initialize();
		setWindowTitle("Bind Profile Details");
		this.useBindProfile = useBindProfile;
		this.profileEncrypted = profileEncrypted;
		this.identityPasswordProvider = pkcs12PassphraseProvider;
		this.defaultIdentityFinder = defaultIdentityFinder;

		connType = AddressType.ADVANCED;

		// bindType is still null at this point; setupAuthenticationPage sets the real type on this
		// page later when an old profile is given.
		selectAuthTypePage = new SelectAuthTypePage(bindType);
		anonWizPage = new AnonymousWizPage();
		simpleWizPage = new SimpleBindWizPage();
		strongWizPage = new StrongBindWizPage();
		kerberosWizPage = new KerberosBindWizpage();
		this.appSettings = appSettings;
		getCommonArgsPage = new CommonArgsWizPage(appSettings );
		verifyIdentityWizPage = new VerifyIdentityWizPage(oldProfile);

		if (oldProfile != null) {
			this.oldProfile = oldProfile;
			BindProfileAddress bpa = oldProfile.getBindProfileAddress();
			// This must run after the auth pages above are created, because it writes the old
			// profile's defaults into them.
			setupAuthenticationPage(oldProfile);

			getCommonArgsPage.setInitialCommonArgs(oldProfile.profileCommonArgs);
			bindType = oldProfile.getBindType();
			connType = bpa.getAddressType();

			// Only a forceTLS value of "true", in any letter case, turns StartTLS on. A missing or
			// different value leaves it false.
			String st = oldProfile.getSetting("forceTLS");
			if (st != null && st.equalsIgnoreCase("true"))
				startTLS = true;
			ap = oldProfile.getAP();
			managed = oldProfile.isManaged();

			bindable = oldProfile.isBindable();
			dsaDir = oldProfile.getDsadir();
			svcName = oldProfile.getServiceName();
			// Pushes the restored bind type, address type and StartTLS flag so the pages open in
			// the old profile's state.
			setBindOptions();
		}

		if (profileTypeGUIDisplay) {
			profileTypePage = new ProfileTypeWizPage(oldProfile);
			addPage(profileTypePage);
			if (oldProfile != null) {
				accessPointPage = new AccessPointWizPage(oldProfile.getDisplayName(), oldProfile.getAP());
			} else {
				accessPointPage = new AccessPointWizPage(null, null);
			}
			addPage(accessPointPage);
		}
		else {

			getAddressPage = new AddressWizPage(useBindProfile);
			if(oldProfile != null) {
				getAddressPage.setDefaults(oldProfile.getDisplayName(), oldProfile.getBindProfileAddress(), oldProfile.getSetting("baseDN"));	
			}
			addPage(getAddressPage);
		}

		// The order of addPage calls gives the wizard's page sequence, so the auth-specific pages
		// follow the auth-type choice and the common-args page comes last.
		addPage(selectAuthTypePage);
		addPage(anonWizPage);
		addPage(simpleWizPage);
		addPage(strongWizPage);
		addPage(kerberosWizPage);
		addPage(verifyIdentityWizPage);
		addPage(getCommonArgsPage);

	}

	/**
	 * Create wizard to edit bind profile attributes. 
	 * @param useBindProfile - whether attributes from bind profile will be used or just underlying connection 
	 * @param oldProfile - starting values, can be null
	 * @param profileEncrypted - whether the profile is encrypted
	 * @param pkcs12PassphraseProvider - used to obtain pkcs12 file identity password
	 * @param defaultIdentityFinder - used to find a default PKCS12 identity, can be null
	 * @param appSettings - to get application settings
	 * @throws NativeLibraryException
	 */
	public BindProfileWizard(boolean useBindProfile, BindProfile oldProfile, boolean profileEncrypted, IPasswordProvider pkcs12PassphraseProvider, IDefaultIdentityFinder defaultIdentityFinder, IAppSettings appSettings ) throws NativeLibraryException {
		// Uses the plain address page rather than the profile-type and access-point pages.
		this(useBindProfile, oldProfile, profileEncrypted, pkcs12PassphraseProvider, defaultIdentityFinder, appSettings , false );
	}

	/**
	 * wrapper constructor
	 * Create wizard to edit bind profile attributes. 
	 * @param useBindProfile - whether attributes from bind profile will be used or just underlying connection 
	 * @param oldProfile - starting values, can be null
	 * @param pkcs12PassphraseProvider - used to obtain pkcs12 file identity password
	 * @param appSettings - to get application settings
	 * @throws NativeLibraryException
	 */
	public BindProfileWizard(boolean useBindProfile, BindProfile oldProfile, IPasswordProvider pkcs12PassphraseProvider,  IAppSettings appSettings ) throws NativeLibraryException {
		// Treats the profile as unencrypted and supplies no default identity finder, so no default
		// PKCS12 lookup can happen.
		this(useBindProfile, oldProfile, false, pkcs12PassphraseProvider, null, appSettings , false );
	}


	/**
	 * Returns true if wizard is being used to define connection selection only.  False if it is being used to edit BindProfile.
	 * @return 
	 */
	public boolean isConnectionOnly() {
		return ! useBindProfile;
	}


	@Override
	public boolean performFinish() {
		try {
			// Returning false keeps the wizard open. That is what happens when no address is
			// available or no bind type is chosen.
			BindProfileAddress addr = getCurrentBindProfileAddress();
			if (addr == null)
				return false;

			bindType  = selectAuthTypePage.getBindType();
			if (bindType == null) {
				logger.warning("AuthenticationWizPage returned null bindType");
				return false;
			}

			DN bindDN = null;
			Identity identity = null;
			char[] pwdChars = null;
			String pwd = null;
			try {
				// A certificate identity is considered only when the page after the auth-type page
				// is a BaseAuthTypeWizPage. Otherwise bindDN, identity and pwd stay null.
				if (selectAuthTypePage.getNextPage() instanceof BaseAuthTypeWizPage) {
					BaseAuthTypeWizPage nextPage = (BaseAuthTypeWizPage)selectAuthTypePage.getNextPage(); 
					CertWithKeyObject cert = nextPage.getCertWithKeyObject();
					pwd = nextPage.getPkcs12Passphrase();
					// The authorisation id is passed into the identity only for STRONG binds.
					String authz = (bindType  == BindProfile.BindType.STRONG) ? strongWizPage.getAuthzId() : null;
					if (cert  != null) {
						SSLCertificate sslCert = cert.getCertificate();
						if (sslCert != null)
							bindDN = new DN(sslCert.getSubjectDN());
						if (cert instanceof PKCS12Reader) {
							PKCS12Reader p12cert = (PKCS12Reader) cert;
							// Only a file-based PKCS12 certificate yields an Identity, built from
							// its file name, the page's passphrase and the authz value.
							identity = new Identity(p12cert.getFilename(), pwd /* password */, authz);
						} 
						if (cert instanceof CAPIIdentity) {
							// This RuntimeException is not caught here; the finally block still
							// closes the content provider.
							throw new RuntimeException("BindProfile with CAPI Identity currently not supported");
						}
					}
				}
			} catch (IOException e) {
				// Each identity failure is only logged and the wizard stays open. No dialog tells
				// the user.
				logger.warning("Unable to access file : " + e.getMessage());
				return false;
			} catch (OperationFailedException e) {
				logger.warning("Unable to process identity : " + e.getMessage());
				return false;
			} catch (BadDNException e) {
				logger.warning("Unable to parse DN for identity : " + e.getMessage());
				return false;
			}

			// Each bind type uses a different BindProfile constructor. STRONG takes the DN and
			// Identity derived from the certificate above, while SIMPLE takes its DN and password
			// from its own page.
			switch (bindType) {
			case ANONYMOUS:
				result = new BindProfile(addr);
				break;
			case SIMPLE:
				result = new BindProfile(addr,simpleWizPage.getBindDN(), simpleWizPage.getPassword());
				break;
			case STRONG:
				result = new BindProfile(addr, strongWizPage.getDsaDN(), bindDN, pwd, identity);
				break;
			case SASL:
				result = new BindProfile(addr, kerberosWizPage.getSASLParameters());
				break;
			default:
				return false;
			}

			try {
				// Must follow creation of result, since setBindProfileAttributes writes into it.
				setBindProfileAttributes(identity, pwd);
			} catch (IOException e) {
				MessageDialog.openError(getShell(), "Bind Profile Error", "Error while setting the attributes of Bind Profile :" + e.getMessage());
				return false;
			}

			// When the profile-type page is shown its bindable and managed choices win. Otherwise
			// the old profile's values are kept, or managed false and bindable true for a new
			// profile.
			if (profileTypePage != null) {	
				result.setBindable(profileTypePage.isBindable());
				result.setKnownDsaDetails(ap,profileTypePage.isManaged());

			}
			else {
				result.setKnownDsaDetails(ap,managed);
				result.setBindable(bindable);
			}

			// Stops any directory read still running once the profile is built.
			if (nameFinder != null)
				nameFinder.abort(true);

			return true;
		}
		finally {
			closeContentProvider();
		}
	}

	/**
	 * Layers settings onto result in order: the old profile's settings are copied unchanged, then
	 * the dialog values overwrite them, then the x509 and TLS keys are set to null and filled
	 * again from the current pages. For example, an old forceTLS "true" is copied, nulled at the
	 * clear step and set again only if StartTLS is still selected.
	 */
	private void setBindProfileAttributes(Identity identity, String pwd) throws IOException {
		// Initially set attributes from profile that can't be changed from this dialog

		if (this.oldProfile != null) {
			HashMap<String, String> settings = oldProfile.profileSettings;
			HashMap<String, ? extends Set<String>> multiSettings = oldProfile.multiValuedSettings;

			// Set the settings which might have been previously defined.
			if (settings != null) {
				for (String key : settings.keySet()) {
					result.putSetting(key, settings.get(key));
				}
			}
			if (multiSettings != null) {
				for (String key : multiSettings.keySet()) {
					for (String value: multiSettings.get(key)) {
						result.putMultiValuedSetting(key, value);
					}
				}
			}
		}
		else if (profileTypePage != null) {
			// Only new profiles created with the profile-type page get this marker. An edited
			// profile keeps whatever its copied settings hold.
			result.putSetting("managerGUI", "1"); // Set profile from GUI unless there was a previous profile
		}
		// For a new profile dsaDir and svcName are still null here.
		result.setDsadir(dsaDir);
		result.setServiceName(svcName);

		// Override with new settings from dialog

		String displayName = getDisplayName();
		// baseDN comes only from the address page. In access-point mode it stays null, so an old
		// baseDN copied above is kept.
		String baseDN = getAddressPage != null ? getAddressPage.getBaseDN() : null;
		if (displayName != null) {
			result.setDisplayName(displayName);
		}
		result.profileCommonArgs = getCommonArgsPage.getCommonArgs();
		HashMap<String, String> otherSettings = getCommonArgsPage.getSettings();
		if (otherSettings != null) {
			for (String key : otherSettings.keySet()) {
				result.putSetting(key, otherSettings.get(key));
			}
		}

		if (baseDN != null) {
			result.putSetting("baseDN", baseDN);
		}

		// clear x509 details
		result.putSetting("x509VerifyLdapHost", null);
		result.putSetting("x509VerifyLdapPort", null);
		result.putSetting("x509VerifyCheckCRL", null);
		result.putSetting("x509VerifyAuthz", null);
		result.putSetting("forceTLS", null);
		result.putSetting("pkcs12File", null);

		// Runs after the clearing above, so any of those keys it writes are not overwritten by the
		// clears.
		if (identity != null)
			result.generateIdentity(identity, pwd);

		if (selectAuthTypePage.getBindType() == BindType.STRONG)
		{
			// The authorisation id is recorded only for STRONG binds; for other types
			// x509VerifyAuthz stays null.
			result.putSetting("x509VerifyAuthz", strongWizPage.getAuthzId());
		}

		String ldapHost = verifyIdentityWizPage.getLdapHost();
		String ldapPort = verifyIdentityWizPage.getLdapPort();
		// Host and port are stored only as a pair. If either is missing, both stay null.
		if (ldapHost != null && ldapPort != null)
		{

			result.putSetting("x509VerifyLdapHost", ldapHost);
			result.putSetting("x509VerifyLdapPort", ldapPort);
		}

		// The CRL check is always written explicitly as "true" or "false", never left null.
		String crlCheck= verifyIdentityWizPage.isCrlCheckEnabled() ? "true" : "false";
		result.putSetting("x509VerifyCheckCRL", crlCheck);


		try {
			List<SSLCertificate> trustStoreCerts = verifyIdentityWizPage.getTrustStoreCerts();

			TrustStore trustStore = new TrustStore(Briritix.getTrustedCertDirectory());
			result.putMultiValuedSetting("trustedcert", null); // delete certs in this bind profile
			// add trusted certificates to trust store
			for (SSLCertificate trustedCert : trustStoreCerts) {
				// Each certificate goes into the shared trusted-certificate directory, and the
				// profile keeps the returned string as one trustedcert value.
				String certSHA1String = trustStore.addCertificate(trustedCert);
				result.putMultiValuedSetting("trustedcert", certSHA1String);
			}

		} catch (IOException e) {
			// The profile is still produced. The trustedcert list may hold only the certificates
			// added before the failure.
			logger.warning("Unable to add certificates to trust store");
		}

		if (isStartTlsSelected()) {
			result.putSetting("forceTLS", "true");		
		} 

	}

	/**
	 * StartTLS counts only for plain LDAP with an anonymous or simple bind, judged from the cached
	 * bindType and connType. For example, LDAPS with a simple bind gives false even if the box is
	 * ticked.
	 */
	private boolean isStartTlsSelected() {
		if (connType == AddressType.LDAP) {
			if (bindType == BindType.ANONYMOUS && anonWizPage.isStartTLSSelected()) {					
				return true;
			} else if (bindType == BindType.SIMPLE && simpleWizPage.isStartTLSSelected()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean performCancel() {
		if (nameFinder != null)
			nameFinder.abort(true);
		closeContentProvider();
		return true;
	}



	/**
	 * An identity file named in the profile is opened only when a passphrase is also stored, and a
	 * read failure leaves cert null. Without a file, an encrypted STRONG profile with a finder and
	 * passphrase may get a default PKCS12 instead. Only the page matching the profile's bind type
	 * receives these defaults.
	 */
	private void setupAuthenticationPage(BindProfile bp) {
		String p12filename = bp.getBriritixX509IdentityFileName();
		String pwd = bp.getIdentityPassphrase();
		PKCS12Reader cert = null;
		
		if (p12filename != null) {
			try {
				if (pwd != null) {
					cert = new PKCS12Reader(p12filename, pwd);
				}
			} catch (KeyStoreException | CertificateException | IOException e) {
				// If we can't read it then this won't be the default identity
			}
		} else if (this.profileEncrypted && bp.getBindType() ==  BindType.STRONG
			 && defaultIdentityFinder != null && pwd != null ) {

			cert  = defaultIdentityFinder.findDefaultPKCS12(bp.getUserDN(), pwd);
		}

		selectAuthTypePage.setBindType(bp.getBindType());
		switch (bp.getBindType()) {
		case ANONYMOUS:
			anonWizPage.setDefaultsAnon(cert, pwd);
			break;
		case SIMPLE:
			simpleWizPage.setDefaultsSimple(bp.getBindDN(), bp.getSimpleBindPassword(), cert, pwd);
			break;
		case STRONG:
			String authz  = bp.getSetting("x509VerifyAuthz");
			strongWizPage.setDefaultsStrong(bp.getDsaDN(), authz, cert, pwd);
			break;
		case SASL:
			SASLParameters params = bp.getSASLParameters();
			kerberosWizPage.setDefaultsSASL(cert, pwd, params);
			break;
		default:
			break;
		}
	}

	public BindProfile getBindProfile() {
		return result;
	}

	// Reads directory information for the given address in the background and passes it to the bind pages.
	protected void updateDSAName(BindProfileAddress connectString) {
		// Unbinds any session from an earlier read under the lock before starting over, so a stale
		// provider is never reused.
		synchronized (syncObject) {
			if (contentProvider != null) {
				BriritixDirectorySession session = contentProvider.getDirectorySession();
				if (session != null) {
					session.unbind();
				}
				contentProvider = null;
			}
		}
		// The pages are cleared first so they show no outdated directory data while the new read
		// runs or if it fails.
		simpleWizPage.updateDsaInfo(null);
		strongWizPage.updateDsaInfo(null);

		if (nameFinder != null)
			nameFinder.abort(true);

		// A null address only clears state and starts no read.
		if (connectString == null)
			return;
		// Captured as a final string for use on the background thread.
		final String bpAddrSelection = connectString.getStringRepresentation();
		nameFinder = BackgroundTask.start(new BackgroundTask("Attempting to read directory information for " + connectString) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void background() throws DSAPIException {
				BriritixDirectorySession session = new BriritixDirectorySession(bpAddrSelection);
				session.bind(null);
				// The provider is published under the lock. If isFinished reports true by then,
				// the session is unbound at once and the provider is dropped.
				synchronized (syncObject) {
					contentProvider = new DSADITContentProvider(session, null, null, null);
					if (isFinished()) {
						session.unbind();
						session = null;
						contentProvider = null;
					}
				}        
			}

			@Override
			public void foreground() {
				// Reads contentProvider without the lock; it may be null if the background step
				// dropped it.
				simpleWizPage.updateDsaInfo(contentProvider);
				strongWizPage.updateDsaInfo(contentProvider);        	
				nameFinder = null;
			}


			@Override
			public boolean exception(Exception e) {
				// Directory failures clear the pages and return true. Any other exception returns
				// false and is left to BackgroundTask.
				if (e instanceof DSAPIException) {
					simpleWizPage.updateDsaInfo(null);
					strongWizPage.updateDsaInfo(null);
					nameFinder = null;
					return true;
				}
				return false;
			}

		});
	}

	protected DN getDSAName() {
		return strongWizPage.getDsaDN();
	}

	@Override
	public void buttonPressed(int buttonId) {

		IWizardPage currentPage = getContainer().getCurrentPage();

		// Keep a cached copy of the connection settings so the pages are refreshed when any of them change

		if (buttonId == IDialogConstants.NEXT_ID || (buttonId == IDialogConstants.FINISH_ID && currentPage == accessPointPage ) ) {

			BindType bt = selectAuthTypePage.getBindType();
			BindProfileAddress addr = getCurrentBindProfileAddress();
			AddressType fmt = null;
			if (addr != null)
				fmt = addr.getAddressType();
			boolean isTls= isStartTlsSelected();
			// setBindOptions runs only when one of the three values differs from the cached copy.
			// A null address makes connType null.
			if (this.bindType != bt || this.connType != fmt || this.startTLS != isTls) {
				this.bindType = bt;
				this.connType = fmt;
				this.startTLS = isTls;
				this.setBindOptions();	
			}

			if (currentPage == selectAuthTypePage) {
				// Secure options are shown only for a STRONG bind over a DAP or ADVANCED address.
				boolean showSecurity =  (bindType == BindProfile.BindType.STRONG && isAddressTypeDapLike(connType));
				getCommonArgsPage.showSecureOptions(showSecurity);			
			} 
			else if (currentPage == getAddressPage ) {
				// A directory read starts only when the address page flags a change, and the flag
				// is reset so the next Next does not repeat it.
				if (getAddressPage.addressNeedsUpdating) {
					updateDSAName(getAddressPage.getBindProfileAddress());
					getAddressPage.addressNeedsUpdating = false;
					selectAuthTypePage.setAddressType(connType);
				}
			}
			else if (currentPage == profileTypePage) 
			{
				this.managed = profileTypePage.isManaged();
			}
			else if (currentPage == accessPointPage) {
				// Unlike the address page, leaving the access-point page always starts a new
				// directory read.
				this.ap = accessPointPage.getAccessPoint();
				updateDSAName(accessPointPage.getBindProfileAddress());
				selectAuthTypePage.setAddressType(connType);

			}
		}
	}

	@Override
	public void postButtonPressed(int buttonId) {
		// We don't need to react to this. 

	}

	boolean isAddressTypeLdapLike(AddressType at) {
		return (at == AddressType.LDAPS || at == AddressType.LDAP);
	}

	boolean isAddressTypeDapLike(AddressType at) {
		// ADVANCED addresses are treated like DAP, which is also the starting connType set in the
		// constructor.
		return (at == AddressType.DAP || at == BindProfileAddress.AddressType.ADVANCED );
	}
	private void setBindOptions() {

		// Sends the same three values to the verify page and to all four auth pages so their
		// options stay consistent.
		verifyIdentityWizPage.setBindOptions(bindType, connType, startTLS);
		anonWizPage.bindOptionsChanged(bindType, connType, startTLS);
		simpleWizPage.bindOptionsChanged(bindType, connType, startTLS);
		strongWizPage.bindOptionsChanged(bindType, connType, startTLS);
		kerberosWizPage.bindOptionsChanged(bindType, connType, startTLS);

	}

	protected void identityModified(CertWithKeyObject cert) {
		verifyIdentityWizPage.refreshTrustedCertListBrowser(cert);
	}	

	protected void closeContentProvider() {
		// Locked because the background task may be assigning contentProvider at the same moment.
		synchronized (syncObject) {
			if (contentProvider != null) {
				BriritixDirectorySession session = contentProvider.getDirectorySession();
				if (session != null) {
					session.unbind();
				}
				contentProvider = null;
			}
		}
	}

	/**
	 * The access-point page takes precedence. Null is returned only if neither page exists, which
	 * the constructor does not allow.
	 */
	protected BindProfileAddress getCurrentBindProfileAddress() {
		if (accessPointPage != null) 
			return accessPointPage.getBindProfileAddress();
		if (getAddressPage != null) 
			return getAddressPage.getBindProfileAddress();
		return null;	
	}
	private String getDisplayName() {
		if (accessPointPage != null)
			return accessPointPage.getDisplayName();
		if (getAddressPage != null)
			return getAddressPage.getDisplayName();

		return null;

	}
	public void resetBindProfile(boolean anonymousDefault) {
		// Clearing the cached type makes the next Next press see a change, and so call
		// setBindOptions, whenever the auth-type page reports a type.
		bindType = null;
		selectAuthTypePage.setBindType(anonymousDefault ? BindProfile.BindType.ANONYMOUS: null);		
	}
	
	public boolean isManaged() {
		return managed;
	}

}
