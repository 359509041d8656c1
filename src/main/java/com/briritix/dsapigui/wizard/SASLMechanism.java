/*
 * Lists the SASL mechanisms the wizard offers, each with its mechanism name, button label and
 * tooltip, and finds the one a SASLParameters object names.
 */
package com.briritix.dsapigui.wizard;

import com.briritix.dsapi.internal.SASLParameters;

public enum SASLMechanism {
    GSSAPI("GSSAPI", "Kerberos", "Bind using SASL(GSSAPI)");

    /**
     * Package-private so the bind page can pass it when building default parameters.
     */
    String saslMech;

    private String  buttonName;
    private String tooltip;

    SASLMechanism(String saslMech, String buttonName, String tooltip) {
        this.buttonName = buttonName;
        this.saslMech = saslMech;
        this.tooltip = tooltip;
    }

    public String toString(){
            return saslMech+" (\""+buttonName+"\")";
    }
    
    public String getButtonName() {return this.buttonName; }
    public String getTooltip() {return this.tooltip; }

	public static SASLMechanism getSASLMechanism(SASLParameters sasl) {
		if (sasl == null) {
			return null;
		}
		// Only the first whitespace-separated name counts, compared case-insensitively; "gssapi
		// EXTERNAL" gives GSSAPI.
		String [] saslMechs = sasl.getSaslMechs().split("\\s+");
		for (SASLMechanism mech : values()) {
			if (saslMechs[0].equalsIgnoreCase(mech.saslMech)) {
				return mech; 
			}
		}
		return null;
	}
}
