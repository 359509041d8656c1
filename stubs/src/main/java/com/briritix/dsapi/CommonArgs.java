/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The service controls sent with each operation (X.511 CommonArguments). The
 * session sends the size and time limits, ManageDsaIT and subentries as LDAP
 * controls and limits; the stand-in directory has no use for the others.
 */
public class CommonArgs {

	private boolean disableVerification;
	private boolean signed, preferChain, chainingProhibit, localScope, dontUseCopy, copyShallDo, dontDerefAlias,
			searchAliases, useAliasOnUpdate, subentries, manageDsaIT, requestPasswordPolicy;
	private int priority = -1, sizeLimit = -1, timeLimit = -1;

	/** @param disable true to skip the verification of the server's identity when binding */
	public void setDisableVerification(boolean disable) {
		this.disableVerification = disable;
	}

	public void setSigned(boolean v) { signed = v; }
	public boolean getSigned() { return signed; }
	public void setPreferChain(boolean v) { preferChain = v; }
	public boolean getPreferChain() { return preferChain; }
	public void setChainingProhibit(boolean v) { chainingProhibit = v; }
	public boolean getChainingProhibit() { return chainingProhibit; }
	public void setLocalScope(boolean v) { localScope = v; }
	public boolean getLocalScope() { return localScope; }
	public void setDontUseCopy(boolean v) { dontUseCopy = v; }
	public boolean getDontUseCopy() { return dontUseCopy; }
	public void setCopyShallDo(boolean v) { copyShallDo = v; }
	public boolean getCopyShallDo() { return copyShallDo; }
	public void setDontDerefAlias(boolean v) { dontDerefAlias = v; }
	public boolean getDontDerefAlias() { return dontDerefAlias; }
	public void setSearchAliases(boolean v) { searchAliases = v; }
	public boolean getSearchAliases() { return searchAliases; }
	public void setUseAliasOnUpdate(boolean v) { useAliasOnUpdate = v; }
	public boolean getUseAliasOnUpdate() { return useAliasOnUpdate; }
	/** @param v true if searches return subentries instead of ordinary entries */
	public void setSubentries(boolean v) { subentries = v; }
	public boolean getSubentries() { return subentries; }
	/** @param v true to act on DSA-specific entries (referrals) themselves */
	public void setManageDsaIT(boolean v) { manageDsaIT = v; }
	public boolean getManageDsaIT() { return manageDsaIT; }
	public void setRequestPasswordPolicy(boolean v) { requestPasswordPolicy = v; }
	public boolean getRequestPasswordPolicy() { return requestPasswordPolicy; }
	/** @param v the priority, 0 (low) to 2 (high); -1 for none */
	public void setPriority(int v) { priority = v; }
	public int getPriority() { return priority; }
	/** @param v the most entries an operation returns; -1 for no limit */
	public void setSizeLimit(int v) { sizeLimit = v; }
	public int getSizeLimit() { return sizeLimit; }
	/** @param v the seconds an operation may take; -1 for no limit */
	public void setTimeLimit(int v) { timeLimit = v; }
	public int getTimeLimit() { return timeLimit; }

	/** @return the arguments that differ from the defaults, as <code>name</code> or <code>name=value</code> separated by commas; null if none do */
	public String getStringRepresentation() {
		List<String> set = new ArrayList<String>();
		boolean[] flags = { signed, preferChain, chainingProhibit, localScope, dontUseCopy, copyShallDo, dontDerefAlias,
				searchAliases, useAliasOnUpdate, subentries, manageDsaIT, requestPasswordPolicy };
		for (int i = 0; i < flags.length; i++) {
			if (flags[i])
				set.add(NAMES[i]);
		}
		int[] values = { priority, sizeLimit, timeLimit };
		for (int i = 0; i < values.length; i++) {
			if (values[i] != -1)
				set.add(NAMES[flags.length + i] + "=" + values[i]);
		}
		return set.isEmpty() ? null : String.join(",", set);
	}

	private static final String[] NAMES = { "signed", "preferChain", "chainingProhibit", "localScope", "dontUseCopy",
			"copyShallDo", "dontDerefAlias", "searchAliases", "useAliasOnUpdate", "subentries", "manageDsaIT",
			"requestPasswordPolicy", "priority", "sizeLimit", "timeLimit" };

	/** @return the arguments that {@link #getStringRepresentation()} gave, as a bind profile keeps them */
	public static CommonArgs parse(String s) {
		CommonArgs ca = new CommonArgs();
		for (String part: s == null ? new String[0] : s.split(",")) {
			String[] nv = part.split("=", 2);
			int v = nv.length == 2 ? Integer.parseInt(nv[1]) : -1;
			switch (nv[0]) {
			case "signed": ca.signed = true; break;
			case "preferChain": ca.preferChain = true; break;
			case "chainingProhibit": ca.chainingProhibit = true; break;
			case "localScope": ca.localScope = true; break;
			case "dontUseCopy": ca.dontUseCopy = true; break;
			case "copyShallDo": ca.copyShallDo = true; break;
			case "dontDerefAlias": ca.dontDerefAlias = true; break;
			case "searchAliases": ca.searchAliases = true; break;
			case "useAliasOnUpdate": ca.useAliasOnUpdate = true; break;
			case "subentries": ca.subentries = true; break;
			case "manageDsaIT": ca.manageDsaIT = true; break;
			case "requestPasswordPolicy": ca.requestPasswordPolicy = true; break;
			case "priority": ca.priority = v; break;
			case "sizeLimit": ca.sizeLimit = v; break;
			case "timeLimit": ca.timeLimit = v; break;
			default: throw new IllegalArgumentException("Unknown common argument " + nv[0]);
			}
		}
		return ca;
	}
}
