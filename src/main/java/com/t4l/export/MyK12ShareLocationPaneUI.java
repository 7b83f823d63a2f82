/*
 * A save pane look whose sidebar lists one K12Share location: the last one passed to
 * registerK12ShareSidebar, or a new default one when none was registered. The browse button is
 * hidden.
 */
package com.t4l.export;

import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.swing.T4LSaveLocationPane;

/**
 * The look of a save pane that saves to the user's own K12Share projects ("My K12Share"): its
 * sidebar holds only the K12Share account that the project menu registered.
 */
public class MyK12ShareLocationPaneUI extends NovelSavePaneUI {
	/**
	 * Static and read only when a pane is built, so a pane made before a registration keeps the
	 * location it was built with.
	 */
	private static K12ShareSidebarLocation registered;

	/** Sets the account the panes show (the project menu's, which signing in fills in). */
	public static void registerK12ShareSidebar(K12ShareSidebarLocation loc) {
		registered = loc;
	}

	public MyK12ShareLocationPaneUI(T4LSaveLocationPane pane) {
		super(pane);
		getSidebar().setSidebarLocations(new SidebarLocation[] { registered == null ? new K12ShareSidebarLocation() : registered });
		setBrowseButtonVisible(false);
	}
}
