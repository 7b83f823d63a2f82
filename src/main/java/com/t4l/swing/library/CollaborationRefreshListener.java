/*
 * Registers itself on the container and refreshes the library panel whenever the container becomes
 * showing.
 */
package com.t4l.swing.library;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JComponent;

/**
 * Lists a library panel again each time the panel holding it comes on screen (as a page of a
 * menu), so it shows the team projects as they are then.
 */
public class CollaborationRefreshListener implements HierarchyListener {
	private final JComponent container;
	private final LibraryPanel panel;

	public CollaborationRefreshListener(JComponent container, LibraryPanel panel) {
		this.container = container;
		this.panel = panel;
		container.addHierarchyListener(this);
	}

	public void hierarchyChanged(HierarchyEvent e) {
		// SHOWING_CHANGED also fires on hiding, so the isShowing test limits the refresh to the
		// container coming on screen.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && container.isShowing())
			panel.refresh();
	}
}
