/*
 * Event listener told after an update whether anything actually changed.
 */
package com.briritix.dsapigui.widgets;

import java.util.EventListener;

public interface UpdateListener extends EventListener {
	void updated(boolean changed);
}
