package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.RDN;
import com.briritix.dsapi.config.DSACreationTemplate;
import com.briritix.dsapi.config.DSASetup;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.config.Schema;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.swt.BackgroundTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * Sets up a new DSA: from a template, as a shadow of a supplier DSA, or as a failover copy of a master. The pages
 * share one template, which each changes as the user edits it and which the wizard then shows the others. On
 * Finish the DSA is made in its install folder, and its bind profiles are added to the user's bind-profile list.
 */
public class DSASetupWizard extends Wizard implements IUpdateTemplate {

	/** Each page of the wizard: told of the template and of the port checks that come in. */
	public interface ITemplateListener {
		void templateUpdate(DSACreationTemplate ct);

		void portcheckUpdate();
	}

	/** What is known of a host and port the new DSA may listen on. */
	public enum PortState {
		/** a check is on its way */
		UNKNOWN,
		UNUSED,
		/** something listens there */
		INUSE,
		/** another bind profile uses them */
		OTHERBP,
		/** the host name does not resolve */
		UNRESOLVED
	}

	public static final String USE_D3M_STR = "It can be changed in M-Vault Console once the DSA is running.";

	/** How long a port check waits for a connection, in milliseconds. */
	private static final int CONNECT_TIMEOUT = 2000;

	private final DSACreationTemplate ct;
	private final BindProfile supplier;
	private final boolean isFailover;
	private final Map<String, PortState> portStates = new HashMap<String, PortState>();
	private boolean updating;
	private BindProfile result;

	/** A new DSA from a template (see {@link DSACreationTemplate#read}). */
	public DSASetupWizard(DSACreationTemplate template) {
		this(template, null, false);
	}

	/**
	 * A shadow of the supplier DSA, or a failover copy of it, named after it; its naming contexts are read from it.
	 * @param supplier the supplier's bind profile: the new DSA's manager binds as it does
	 */
	public DSASetupWizard(BindProfile supplier, boolean isFailover) throws DSAPIException {
		this(DSASetup.getShadowTemplate(supplier, isFailover), supplier, isFailover);
		DN master = ct.dsa_dn;
		ct.dnparams.get(0).repl = master.getParentDN().getChildDN(new RDN(master.getRDN() + (isFailover ? "-failover" : "-shadow")));
	}

	private DSASetupWizard(DSACreationTemplate ct, BindProfile supplier, boolean isFailover) {
		this.ct = ct;
		this.supplier = supplier;
		this.isFailover = isFailover;
		setWindowTitle(supplier == null ? "New DSA" : isFailover ? "New Failover DSA" : "New Shadow DSA");
	}

	@Override
	public void addPages() {
		DN masterDN = supplier == null ? null : ct.dsa_dn;
		addPage(new DSARelocationPage(this, masterDN));
		addPage(new DSAPresAddrPage(this));
		addPage(new DSAFolderNamePage(this));
		addPage(new DSAPasswordPage(this, masterDN));
		if (supplier == null) {
			addPage(new DSAOptRulePage(this));
			addPage(new DSAOptGroupPage(this));
		} else if (!isFailover) {
			addPage(new DSAConsumedNCsPage(this, masterDN));
			addPage(new DSAAuthPage(this));
		}
		addPage(new DSAConfirmPage(this, masterDN, isFailover));
		sendTemplate(null);
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		sendTemplate(null);
	}

	/** Shows the template to the pages but the one given, unless they are being shown it already. */
	private void sendTemplate(IWizardPage except) {
		if (updating)
			return;
		updating = true;
		try {
			for (IWizardPage page: getPages()) {
				if (page != except)
					((ITemplateListener) page).templateUpdate(ct);
			}
		} finally {
			updating = false;
		}
	}

	@Override
	public void updateTemplate() {
		IWizardPage current = getContainer() == null ? null : getContainer().getCurrentPage();
		sendTemplate(current);
		if (current != null)
			getContainer().updateButtons();
	}

	@Override
	public PortState checkHostPortState(String host, int port) {
		final String key = host.toLowerCase(Locale.ROOT) + ":" + port;
		PortState state = portStates.get(key);
		if (state == null) {
			state = usedByProfile(host, port) ? PortState.OTHERBP : PortState.UNKNOWN;
			portStates.put(key, state);
			if (state == PortState.UNKNOWN) {
				BackgroundTask.start(new BackgroundTask("Checking port " + port + " on " + host) {
					PortState found;

					@Override
					public void background() {
						found = listening(host, port);
					}

					@Override
					public void foreground() {
						if (portStates.get(key) != PortState.UNKNOWN || getShell() == null || getShell().isDisposed())
							return;
						portStates.put(key, found);
						portChecksChanged();
					}
				});
			}
		}
		return state;
	}

	@Override
	public void refreshAllPortChecks() {
		portStates.clear();
		portChecksChanged();
	}

	private void portChecksChanged() {
		for (IWizardPage page: getPages())
			((ITemplateListener) page).portcheckUpdate();
		if (getContainer().getCurrentPage() != null)
			getContainer().updateButtons();
	}

	private static PortState listening(String host, int port) {
		InetAddress address;
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return PortState.UNRESOLVED;
		}
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
			return PortState.INUSE;
		} catch (IOException e) {
			return PortState.UNUSED;
		}
	}

	/** @return true if a bind profile reaches the host and port, or names a DSA that listens there */
	private static boolean usedByProfile(String host, int port) {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		for (int i = 0; list != null && i < list.getCount(); i++) {
			BindProfile p = list.getProfile(i);
			List<NetworkAddress> used = new ArrayList<NetworkAddress>(p.getBindProfileAddress().getPresentationAddress().getNetworkAddresses());
			if (p.getAP() != null)
				used.addAll(p.getAP().getPresentationAddress().getNetworkAddresses());
			for (NetworkAddress na: used) {
				if (host.equalsIgnoreCase(na.getHost()) && port == na.getPort())
					return true;
			}
		}
		return false;
	}

	@Override
	public boolean performFinish() {
		try {
			DSASetup.createDSA(ct);
			addBindProfiles();
			return true;
		} catch (IOException | DSAPIException e) {
			MessageDialog.openError(getShell(), "DSA Setup Failed", e.getMessage());
			return false;
		}
	}

	/**
	 * Adds the profile that manages the new DSA, binding as its manager (as the supplier's profile does, for a copy)
	 * or else its superuser, and a profile for each user the template names, and saves the list.
	 */
	private void addBindProfiles() throws DSAPIException, IOException {
		BindProfileList list = BriritixBindProfiles.getBindProfileList();
		AccessPoint ap = new AccessPoint(ct.relocateDN(ct.dsa_dn), ct.pa);
		BindProfileAddress address = BindProfileAddress.getMostBindableAddress(ct.pa);
		BindProfile manager;
		if (ct.manager_dn == null)
			manager = new BindProfile(address, Schema.d3SuperUserDN, ct.superuser_password);
		else
			manager = new BindProfile(address, ct.relocateDN(ct.manager_dn),
					supplier != null ? supplier.getSimpleBindPassword() : passwordOf(ct.manager_dn));
		manager.setDisplayName(ct.bp_label);
		manager.setKnownDsaDetails(ap, true);
		manager.setDsadir(ct.install_path.getPath());
		if (isFailover) {
			DN group = FailoverGroups.getGroupOfDSA(ct.dsa_dn);
			if (group == null)
				supplier.putSetting("failoverGroup", (group = ct.dsa_dn).toString());
			manager.putSetting("failoverGroup", group.toString());
		}
		list.makeNameUnique(manager);
		list.addProfile(manager);
		for (DSACreationTemplate.UserBP u: ct.userbp_list) {
			BindProfile p = new BindProfile(address, ct.relocateDN(u.dn), passwordOf(u.dn));
			p.setDisplayName(u.bp_label);
			p.setKnownDsaDetails(ap, false);
			list.makeNameUnique(p);
			list.addProfile(p);
		}
		list.saveConfiguration();
		result = manager;
	}

	private String passwordOf(DN dn) {
		for (DSACreationTemplate.PWParam pw: ct.pwparams) {
			if (pw.dn.equals(dn))
				return pw.password;
		}
		return null;
	}

	/** @return the bind profile that manages the new DSA, once it is set up; null before */
	public BindProfile getBindProfile() {
		return result;
	}
}
