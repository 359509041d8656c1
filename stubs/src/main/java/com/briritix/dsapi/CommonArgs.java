/* Stand-in for the maker's library com.briritix.dsapi (see README). */
package com.briritix.dsapi;

/** The service controls sent with each operation; the stand-in uses the LDAP defaults. */
public class CommonArgs {
}
