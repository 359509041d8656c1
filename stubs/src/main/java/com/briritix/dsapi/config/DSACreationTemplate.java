/* Stand-in for the maker's library com.briritix.dsapi.config (see README). */
package com.briritix.dsapi.config;

import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What a new DSA is made from, and what the user of the setup wizard chose for it. A template is read from a
 * plain properties file (a sample, <code>sample-template.properties</code>, ships beside this class): its
 * <code>label</code>, the DNs of the DSA (<code>dsa</code>) and of its manager (<code>manager</code>; without one
 * the DSA is managed by its superuser), the DNs the user may move (<code>dn.N</code>, with <code>.label</code> and
 * <code>.within</code>, the template DN of the subtree it must stay in), the entries given passwords
 * (<code>password.N</code>, with <code>.label</code>), those given bind profiles (<code>userbp.N</code>), the
 * optional access control rules (<code>rule.N</code>, with <code>.selected</code> and <code>.requires</code>, the
 * numbers of the rules it needs), the groups (<code>group.N</code>, with <code>.note</code>, <code>.mandatory</code>
 * and <code>.selected</code>), the password hash (<code>passwordHash</code>) and whether the user may not choose it
 * (<code>hideScramSha1</code>). Numbered keys are read from 1 until one is missing. The passwords are generated at
 * random when the template is read.
 */
public class DSACreationTemplate {

	/** How the new DSA keeps passwords. */
	public enum PasswordHash {
		CLEARTEXT("none (cleartext)"), SCRAM_SHA_1("SCRAM-SHA-1");

		private final String shortName;

		PasswordHash(String shortName) {
			this.shortName = shortName;
		}

		public String getShortName() {
			return shortName;
		}
	}

	/** A DN of the template the user may move, from <code>init</code> to <code>repl</code>, within the subtree of <code>sub</code> (a template DN) if it is set. */
	public static class DNParam {
		public String label;
		public DN init, repl, sub;

		/** @return true if the DN is named by the same attribute types as the template's, as the entry's object classes need */
		public boolean isValidForOCs(DN dn) {
			return !dn.isRootDN() && Arrays.equals(rdn(dn).getAttributeNames(), rdn(init).getAttributeNames());
		}
	}

	/** An entry of the template that is given a bind profile of its own. */
	public static class UserBP {
		public DN dn;
		public String bp_label;
	}

	/** An entry of the template that is given a password. */
	public static class PWParam {
		public String label;
		public DN dn;
		public String password;
	}

	/** An access control rule the user may have made. */
	public static class OptRule {
		public String label;
		public boolean selected;
		final List<OptRule> requires = new ArrayList<OptRule>();
	}

	/** An access control group the user may have made. */
	public static class OptGroup {
		public String label, note;
		public boolean selected;
	}

	/** An access control group that is always made. */
	public static class MandGroup {
		public String label, note;
	}

	/** A naming context of the supplier DSA, which the new DSA shadows if it is selected. */
	public static class NamingContext {
		public DN dn;
		/** True if the supplier masters it, false if it shadows it from another DSA. */
		public boolean mastered;
		public boolean selected;

		NamingContext(DN dn, boolean mastered, boolean selected) {
			this.dn = dn;
			this.mastered = mastered;
			this.selected = selected;
		}
	}

	public String label;
	/** The template's DNs of the DSA and of its manager, who may be null. */
	public DN dsa_dn, manager_dn;
	public List<DNParam> dnparams = new ArrayList<DNParam>();
	public List<UserBP> userbp_list = new ArrayList<UserBP>();
	public List<PWParam> pwparams = new ArrayList<PWParam>();
	public List<OptRule> opt_rule_list = new ArrayList<OptRule>();
	public List<OptGroup> opt_group_list = new ArrayList<OptGroup>();
	public List<MandGroup> mand_group_list = new ArrayList<MandGroup>();
	public List<NamingContext> consumedNClist = new ArrayList<NamingContext>();
	/** The address the new DSA listens on. */
	public PresentationAddress pa;
	/** The name of the bind profile that manages the new DSA. */
	public String bp_label;
	public File install_path;
	/** The password of the DSA's superuser, when it has no manager. */
	public String superuser_password;
	public boolean hideScramSha1;
	public PasswordHash passwordHash;
	/** How a supplier authenticates to the new DSA, when it is a shadow. */
	public PeerAuthData shadowAuthData;
	/** The DSA the new one copies, or null when it is made from a template. */
	DN supplierDN;
	boolean failover;
	private final Map<DN, DN> relocated = new HashMap<DN, DN>();

	/** Reads a template file. */
	public static DSACreationTemplate read(InputStream in) throws IOException {
		Properties p = new Properties();
		p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		DSACreationTemplate ct = new DSACreationTemplate();
		try {
			ct.label = p.getProperty("label", "");
			ct.dsa_dn = dn(p.getProperty("dsa"));
			if (ct.dsa_dn == null)
				throw new IOException("The template names no DSA");
			ct.manager_dn = dn(p.getProperty("manager"));
			for (int i = 1; p.containsKey("dn." + i); i++) {
				DNParam d = new DNParam();
				d.init = dn(p.getProperty("dn." + i));
				d.label = p.getProperty("dn." + i + ".label", d.init.toString());
				d.sub = dn(p.getProperty("dn." + i + ".within"));
				ct.dnparams.add(d);
			}
			for (int i = 1; p.containsKey("password." + i); i++) {
				PWParam pw = new PWParam();
				pw.dn = dn(p.getProperty("password." + i));
				pw.label = p.getProperty("password." + i + ".label", pw.dn.toString());
				pw.password = generatePassword();
				ct.pwparams.add(pw);
			}
			for (int i = 1; p.containsKey("userbp." + i); i++) {
				UserBP u = new UserBP();
				u.dn = dn(p.getProperty("userbp." + i));
				ct.userbp_list.add(u);
			}
		} catch (BadDNException e) {
			throw new IOException("Bad DN in the template: " + e.getMessage(), e);
		}
		for (int i = 1; p.containsKey("rule." + i); i++) {
			OptRule r = new OptRule();
			r.label = p.getProperty("rule." + i);
			r.selected = Boolean.parseBoolean(p.getProperty("rule." + i + ".selected"));
			ct.opt_rule_list.add(r);
		}
		for (int i = 1; i <= ct.opt_rule_list.size(); i++) {
			for (String n: p.getProperty("rule." + i + ".requires", "").trim().split("\\s+")) {
				if (!n.isEmpty())
					ct.opt_rule_list.get(i - 1).requires.add(ct.opt_rule_list.get(Integer.parseInt(n) - 1));
			}
		}
		for (int i = 1; p.containsKey("group." + i); i++) {
			String label = p.getProperty("group." + i), note = p.getProperty("group." + i + ".note");
			if (Boolean.parseBoolean(p.getProperty("group." + i + ".mandatory"))) {
				MandGroup g = new MandGroup();
				g.label = label;
				g.note = note;
				ct.mand_group_list.add(g);
			} else {
				OptGroup g = new OptGroup();
				g.label = label;
				g.note = note;
				g.selected = Boolean.parseBoolean(p.getProperty("group." + i + ".selected"));
				ct.opt_group_list.add(g);
			}
		}
		ct.passwordHash = p.containsKey("passwordHash") ? PasswordHash.valueOf(p.getProperty("passwordHash")) : null;
		ct.hideScramSha1 = Boolean.parseBoolean(p.getProperty("hideScramSha1"));
		if (ct.manager_dn == null)
			ct.superuser_password = generatePassword();
		return ct;
	}

	/** @return the DN, template DN, as the user has moved it: below the moved DN of the nearest DNParam above it */
	public DN relocateDN(DN dn) {
		if (dn == null)
			return null;
		DN result = relocated.get(dn);
		if (result == null) {
			DNParam nearest = null;
			for (DNParam d: dnparams) {
				if (d.repl != null && dn.isEqualOrDescendantOf(d.init)
						&& (nearest == null || d.init.getRDNCount() > nearest.init.getRDNCount()))
					nearest = d;
			}
			result = nearest == null ? dn : dn.getRelocatedDN(nearest.init, nearest.repl);
			relocated.put(dn, result);
		}
		return result;
	}

	/** Forgets the DNs moved so far, after a DNParam moved. */
	public void clearRelocateDNCache() {
		relocated.clear();
	}

	/** Names the bind profiles after the DNs as they now are: the DSA's name, and each user's name with it. */
	public void initBPLabels() {
		bp_label = value(relocateDN(dsa_dn));
		for (UserBP u: userbp_list)
			u.bp_label = value(relocateDN(u.dn)) + " (" + bp_label + ")";
	}

	/** Turns the rule on or off; turning it on turns on the rules it needs. */
	public void switchOptRule(OptRule rule) {
		rule.selected = !rule.selected;
		for (OptRule r: rule.requires) {
			if (rule.selected && !r.selected)
				switchOptRule(r);
		}
	}

	/** @return true if every rule turned on has the rules it needs turned on */
	public boolean areOptRulesValid() {
		for (OptRule r: opt_rule_list) {
			for (OptRule needed: r.requires) {
				if (r.selected && !needed.selected)
					return false;
			}
		}
		return true;
	}

	static String generatePassword() {
		byte[] random = new byte[12];
		new SecureRandom().nextBytes(random);
		return Base64.getUrlEncoder().encodeToString(random);
	}

	private static DN dn(String s) throws BadDNException {
		return s == null ? null : new DN(s.trim());
	}

	private static RDN rdn(DN dn) {
		try {
			return new com.unboundid.ldap.sdk.DN(dn.toString()).getRDN();
		} catch (LDAPException e) {
			throw new IllegalStateException("A DN that parsed does not parse again: " + dn, e);
		}
	}

	/** @return the value naming the entry */
	private static String value(DN dn) {
		return rdn(dn).getAttributeValues()[0];
	}
}
