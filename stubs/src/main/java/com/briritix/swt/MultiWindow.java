/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

/** The main window of the maker's multi-window application framework. */
public class MultiWindow {
}
