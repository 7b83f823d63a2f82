/*
 * Receives, on the event dispatch thread, an event after each action a manager has done, undone or
 * redone.
 */
package com.t4l.action;

import java.util.EventListener;

/**
 * Hears each action that an {@link ActionManager} performed, undid or redid.
 */
public interface ActionManagerListener extends EventListener {
	void actionPerformed(ActionManagerEvent event);
}
