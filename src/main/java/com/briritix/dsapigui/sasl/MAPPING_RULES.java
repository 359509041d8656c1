/*
 * Defines the four SASL name mapping rules, each pairing a display caption with an integer code.
 * It also converts either form back to a rule, and both lookups fall back to SINGLE_SEARCH when
 * nothing matches.
 */
package com.briritix.dsapigui.sasl;

public enum MAPPING_RULES
{
    ACTIVE_DIRECTORY("Active Directory Compatible", 0),
    DOMAINPART_SEARCH("Domain part", 1),
    TWO_SEARCHES("Two searches", 2),
    SINGLE_SEARCH("Single search", 3);
    private String caption;
    private int code;

    private MAPPING_RULES(String caption, int code) {
        this.caption = caption;
        this.code = code;
    }

    public String toString() {
        return caption;
    }

    public int getCode() {
        return code;
    }

    /**
     * Matching is exact and case-sensitive against the caption, so "domain part" matches no
     * caption and returns SINGLE_SEARCH rather than DOMAINPART_SEARCH.
     */
    public static MAPPING_RULES convertStrToValue(String str) {
        for (MAPPING_RULES rule : MAPPING_RULES.values()) {
            if (rule.toString().equals(str))
                return rule;
        }
        return MAPPING_RULES.SINGLE_SEARCH;
    }

    /**
     * An unknown code such as 7 returns SINGLE_SEARCH, the same as code 3.
     */
    public static MAPPING_RULES convertIntToValue(int intVal) {
        for (MAPPING_RULES rule : MAPPING_RULES.values()) {
            if (rule.getCode() == intVal)
                return rule;
        }
        return MAPPING_RULES.SINGLE_SEARCH;
    }
}
