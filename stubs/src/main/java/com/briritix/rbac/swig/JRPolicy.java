/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A security policy: its name, its OID and its classifications, each a number
 * (the bit of a clearance's class list) and a name. The stand-in reads it
 * from a definition <code>&lt;name&gt;: &lt;policy-id&gt; &lt;number&gt;=&lt;classification&gt; ...</code>.
 */
public class JRPolicy {

	private final String name, policyId;
	private final Map<Integer, String> classifications = new TreeMap<Integer, String>();

	public JRPolicy(String definition) throws JRException {
		List<String> parts = split(definition);
		name = parts.get(0);
		policyId = parts.get(1);
		for (String c: parts.subList(2, parts.size())) {
			String[] nv = c.split("=", 2);
			if (nv.length != 2)
				throw new JRException("\"" + c + "\" is not <number>=<classification> in " + definition);
			classifications.put(number(nv[0], definition), nv[1]);
		}
	}

	/** @return the name, the policy OID and the items of a definition "&lt;name&gt;: &lt;policy-id&gt; &lt;item&gt; ..." */
	static List<String> split(String definition) throws JRException {
		int colon = definition.indexOf(": ");
		String[] rest = definition.substring(colon + 2).trim().split("\\s+");
		if (colon < 1 || !rest[0].matches("[0-2](\\.[0-9]+)+"))
			throw new JRException("\"" + definition + "\" is not <name>: <policy-id> <items>");
		List<String> parts = new ArrayList<String>(List.of(definition.substring(0, colon)));
		parts.addAll(Arrays.asList(rest));
		return parts;
	}

	static int number(String s, String definition) throws JRException {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new JRException("\"" + s + "\" is not a classification number in " + definition);
		}
	}

	public String getName() {
		return name;
	}

	public String getPolicyID() {
		return policyId;
	}

	/** @return the classifications by number, in order */
	public Map<Integer, String> getClassifications() {
		return classifications;
	}
}
