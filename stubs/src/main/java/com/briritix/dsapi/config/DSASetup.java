/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.config.DSACreationTemplate.DNParam;
import com.briritix.dsapi.config.DSACreationTemplate.MandGroup;
import com.briritix.dsapi.config.DSACreationTemplate.NamingContext;
import com.briritix.dsapi.config.DSACreationTemplate.OptGroup;
import com.briritix.dsapi.config.DSACreationTemplate.OptRule;
import com.briritix.dsapi.config.DSACreationTemplate.PWParam;
import com.briritix.dsapi.config.DSACreationTemplate.PasswordHash;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The tool that makes a new DSA. The maker's tool is not rebuilt: the stand-in makes the template of a shadow or
 * failover copy from what the supplier DSA says of itself, and writes the new DSA's settings into its install
 * folder, in the properties file <code>dsa.properties</code>, its passwords hashed as the template asks.
 */
public class DSASetup {

	private static final int SCRAM_ITERATIONS = 4096;

	/**
	 * Reads the supplier DSA's name and naming contexts through its bind profile, for the template of a DSA that
	 * copies it. The new DSA's manager is the supplier profile's user; the stand-in directory tells no mastered
	 * naming context from a shadowed one, so all are taken as mastered.
	 */
	public static DSACreationTemplate getShadowTemplate(BindProfile supplier, boolean failover) throws DSAPIException {
		BriritixDirectorySession session = new BriritixDirectorySession(supplier.getBindProfileAddress().getStringRepresentation());
		session.bind(null);
		try {
			DN dsa = session.getDirectoryServerDN();
			if (dsa == null)
				throw new OperationFailedException(supplier + " gives no DSA name: it is not a DSA that can be copied", null);
			DSACreationTemplate ct = new DSACreationTemplate();
			ct.label = (failover ? "Failover copy of " : "Shadow of ") + dsa;
			ct.dsa_dn = ct.supplierDN = dsa;
			ct.failover = failover;
			DNParam name = new DNParam();
			name.label = "DN of the new DSA";
			name.init = dsa;
			name.sub = dsa.getParentDN();
			ct.dnparams.add(name);
			ct.manager_dn = supplier.getBindDN();
			if (ct.manager_dn == null)
				ct.superuser_password = DSACreationTemplate.generatePassword();
			for (DN nc: session.getNamingContexts())
				ct.consumedNClist.add(new NamingContext(nc, true, failover));
			NamingContext mandatory = getMandatoryNC(ct);
			if (mandatory != null)
				mandatory.selected = true;
			ct.shadowAuthData = new PeerAuthData(PeerAuthMode.None, null);
			return ct;
		} finally {
			session.unbind();
		}
	}

	/** @return the naming context that holds the manager's entry, which a shadow must copy; null if none does */
	public static NamingContext getMandatoryNC(DSACreationTemplate ct) {
		NamingContext found = null;
		for (NamingContext nc: ct.consumedNClist) {
			if (ct.manager_dn != null && ct.manager_dn.isEqualOrDescendantOf(nc.dn)
					&& (found == null || nc.dn.getRDNCount() > found.dn.getRDNCount()))
				found = nc;
		}
		return found;
	}

	/**
	 * Makes the new DSA's install folder, which must not exist, and writes its settings there: the template, the
	 * DSA's DN, address and moved DNs, its manager, the passwords of its entries (hashed as the template asks), the
	 * rules and groups chosen, and for a copy the supplier, its authentication and the naming contexts copied.
	 */
	public static void createDSA(DSACreationTemplate ct) throws IOException {
		File dir = ct.install_path;
		if (dir.exists() || !dir.mkdirs())
			throw new IOException("Cannot make the folder " + dir + (dir.exists() ? ": it exists already" : ""));
		Properties s = new Properties();
		s.setProperty("template", ct.label);
		s.setProperty("dsaDN", ct.relocateDN(ct.dsa_dn).toString());
		s.setProperty("presentationAddress", ct.pa.toString());
		for (int i = 0; i < ct.dnparams.size(); i++)
			s.setProperty("dn." + (i + 1), ct.relocateDN(ct.dnparams.get(i).init).toString());
		PasswordHash hash = ct.passwordHash == null ? PasswordHash.CLEARTEXT : ct.passwordHash;
		s.setProperty("passwordHash", hash.name());
		int n = 0;
		for (PWParam pw: ct.pwparams) {
			n++;
			s.setProperty("password." + n + ".dn", ct.relocateDN(pw.dn).toString());
			s.setProperty("password." + n, hash(pw.password, hash));
		}
		if (ct.manager_dn == null) {
			s.setProperty("password." + (n + 1) + ".dn", Schema.d3SuperUserDN.toString());
			s.setProperty("password." + (n + 1), hash(ct.superuser_password, hash));
		} else {
			s.setProperty("manager", ct.relocateDN(ct.manager_dn).toString());
		}
		n = 0;
		for (OptRule r: ct.opt_rule_list) {
			if (r.selected)
				s.setProperty("rule." + ++n, r.label);
		}
		n = 0;
		for (MandGroup g: ct.mand_group_list)
			s.setProperty("group." + ++n, g.label);
		for (OptGroup g: ct.opt_group_list) {
			if (g.selected)
				s.setProperty("group." + ++n, g.label);
		}
		if (ct.supplierDN != null) {
			s.setProperty(ct.failover ? "failoverOf" : "supplier", ct.supplierDN.toString());
			if (!ct.failover) {
				s.setProperty("shadowAuth", ct.shadowAuthData.inMode.name());
				if (ct.shadowAuthData.inPassword != null)
					s.setProperty("shadowAuth.password", hash(ct.shadowAuthData.inPassword, hash));
			}
			n = 0;
			for (NamingContext nc: ct.consumedNClist) {
				if (nc.selected)
					s.setProperty("namingContext." + ++n, nc.dn.toString());
			}
		}
		try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "dsa.properties")), StandardCharsets.UTF_8)) {
			s.store(w, "Settings of the DSA " + ct.relocateDN(ct.dsa_dn));
		}
	}

	/** @return the password as it is kept: as it is, or as a SCRAM-SHA-1 verifier in the form of RFC 5803 */
	private static String hash(String password, PasswordHash hash) throws IOException {
		if (hash != PasswordHash.SCRAM_SHA_1)
			return password;
		try {
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, SCRAM_ITERATIONS, 160)).getEncoded();
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(salted, "HmacSHA1"));
			byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(mac.doFinal("Client Key".getBytes(StandardCharsets.UTF_8)));
			byte[] serverKey = mac.doFinal("Server Key".getBytes(StandardCharsets.UTF_8));
			Base64.Encoder b64 = Base64.getEncoder();
			return "SCRAM-SHA-1$" + SCRAM_ITERATIONS + ":" + b64.encodeToString(salt) + "$" + b64.encodeToString(storedKey)
					+ ":" + b64.encodeToString(serverKey);
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot hash a password: " + e.getMessage(), e);
		}
	}
}
