/* Stand-in for the maker's library com.briritix.rbac.swig (see README). */
package com.briritix.rbac.swig;

/** A security policy. */
public class JRPolicy {
}
