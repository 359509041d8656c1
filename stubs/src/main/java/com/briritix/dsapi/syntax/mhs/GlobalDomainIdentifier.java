/* Stand-in for the maker's library com.briritix.dsapi.syntax.mhs (see README). */
package com.briritix.dsapi.syntax.mhs;

import com.briritix.dsapi.BadSyntaxException;

/**
 * An X.400 global domain identifier (X.411): a country and an ADMD, which may be empty or a single space, and
 * optionally a PRMD; in the string form of O/R addresses, e.g. <code>/C=GB/ADMD= /PRMD=Example/</code> or
 * <code>/C=GB/ADMD=/</code> for an empty ADMD.
 */
public class GlobalDomainIdentifier {

	private String country, admd, prmd;

	/** Makes an empty identifier, not valid until it has a country and an ADMD. */
	public GlobalDomainIdentifier() {
	}

	/**
	 * Parses an identifier in its string form; null or blank gives an empty one.
	 *
	 * @throws BadSyntaxException if it is not in that form, gives an attribute twice or other than C, ADMD and
	 * PRMD, or gives a value that its attribute does not take
	 */
	public GlobalDomainIdentifier(String s) throws BadSyntaxException {
		if (s == null || s.trim().isEmpty())
			return;
		String[] v = new String[4];
		for (String[] kv: OR.split(s)) {
			int c = OR.component(kv[0]);
			if (c < 1 || c > 3 || v[c] != null || !takes(c, kv[1]))
				throw new BadSyntaxException("Bad or repeated attribute " + kv[0] + "=" + kv[1] + " in \"" + s + "\"");
			v[c] = kv[1];
		}
		country = v[1];
		admd = v[2];
		prmd = v[3];
	}

	/** @return whether the attribute (1 country, 2 ADMD, 3 PRMD) takes the value; null is absent */
	private static boolean takes(int component, String value) {
		return value == null || (component == 2 && value.isEmpty()) || OR.isValid(component, value);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getADMD() {
		return admd;
	}

	public void setADMD(String admd) {
		this.admd = admd;
	}

	public String getPRMD() {
		return prmd;
	}

	public void setPRMD(String prmd) {
		this.prmd = prmd;
	}

	/** @return whether there are a country and an ADMD, and every part has a value it takes */
	public boolean isValid() {
		return country != null && admd != null && takes(1, country) && takes(2, admd) && takes(3, prmd);
	}

	/** @return the string form, "" when empty */
	@Override
	public String toString() {
		String s = (country == null ? "" : "/C=" + country) + (admd == null ? "" : "/ADMD=" + admd)
				+ (prmd == null ? "" : "/PRMD=" + prmd);
		return s.isEmpty() ? s : s + "/";
	}
}
