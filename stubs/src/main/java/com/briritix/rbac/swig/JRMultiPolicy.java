/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

import java.util.List;

/** The security policies in force, the first of them primary. */
public class JRMultiPolicy {

	private final List<JRPolicy> policies;

	/** @param policies at least one */
	public JRMultiPolicy(List<JRPolicy> policies) {
		this.policies = policies;
	}

	public JRPolicy getPrimaryPolicy() {
		return policies.get(0);
	}

	/** @return the policy of that OID, or null if none is in force */
	public JRPolicy getPolicy(String policyId) {
		for (JRPolicy p: policies) {
			if (p.getPolicyID().equals(policyId))
				return p;
		}
		return null;
	}
}
