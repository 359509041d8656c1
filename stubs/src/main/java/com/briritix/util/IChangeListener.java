/* Stand-in for the maker's library com.briritix.util (see README). */
package com.briritix.util;

/** Told when the value a widget holds has changed. */
public interface IChangeListener {

	void updateOccurred();
}
