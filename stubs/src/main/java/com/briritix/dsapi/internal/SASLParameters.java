/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/** How to bind with SASL: the mechanism, its callback parameters, the security strength and AD compatibility. */
public class SASLParameters {

	/** A security strength factor range; -1 for a bound not set. */
	public static class SSF {

		private final int min, max;

		public SSF(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public int getMin() {
			return min;
		}

		public int getMax() {
			return max;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof SSF) && ((SSF) o).min == min && ((SSF) o).max == max;
		}

		@Override
		public int hashCode() {
			return min * 65537 + max;
		}
	}

	private final String saslMechs;
	private final Map<String, String> callbacks = new LinkedHashMap<String, String>();
	private SSF ssf = new SSF(-1, -1);
	private boolean adCompatibility;

	/** @param saslMechs the mechanism, such as GSSAPI */
	public SASLParameters(String saslMechs) {
		this.saslMechs = saslMechs;
	}

	public SASLParameters(SASLParameters other) {
		saslMechs = other.saslMechs;
		callbacks.putAll(other.callbacks);
		ssf = other.ssf;
		adCompatibility = other.adCompatibility;
	}

	public String getSaslMechs() {
		return saslMechs;
	}

	/** @param value the value, or null to leave the parameter unset */
	public void setCallbackParameter(String name, String value) {
		if (value == null)
			callbacks.remove(name);
		else
			callbacks.put(name, value);
	}

	public String getCallbackParameter(String name) {
		return callbacks.get(name);
	}

	public void removeCallbackParameter(String name) {
		callbacks.remove(name);
	}

	/** @return the names of the callback parameters set */
	public Iterable<String> getCallbackParameterNames() {
		return callbacks.keySet();
	}

	public SSF getSSF() {
		return ssf;
	}

	public void setSSF(SSF ssf) {
		this.ssf = ssf;
	}

	public boolean getADCompatibility() {
		return adCompatibility;
	}

	public void setADCompatibility(boolean adCompatibility) {
		this.adCompatibility = adCompatibility;
	}
}
