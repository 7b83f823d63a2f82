/*
 * Base type for the places a sidebar list shows: subclasses supply a nickname and an icon and
 * build the IOLocation that opens when the place is chosen. The nickname is also the list text
 * through toString, and it is the key a save pane stores to pick the place again later.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;

import java.io.IOException;

import javax.swing.Icon;

/**
 * A place listed in the sidebar of the save and open panes (a folder, an online store, a server).
 */
public abstract class SidebarLocation {

	/** @return the name shown in the sidebar. */
	public abstract String getNickname();

	public abstract Icon getIcon();

	/** @return the location to show when this place is chosen (signing in if it needs to). */
	public abstract IOLocation createIOLocation(Cancellable cancellable) throws IOException;

	/** @return whether this place may be remembered as the one last used. */
	public boolean isSerializable() {
		return true;
	}

	public String toString() {
		return getNickname();
	}
}
