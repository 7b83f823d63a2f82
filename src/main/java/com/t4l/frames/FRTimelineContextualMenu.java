/*
 * Builds one popup from the window's action set, in four groups split by separators: clipboard
 * edits, then duplicate, clone and rename, then scene and unscene, then adding frames and audio.
 */
package com.t4l.frames;

import javax.swing.JPopupMenu;

/**
 * The contextual menu of the storyboard and the timeline: the commands on canvases, scenes and
 * audio, through the window's actions (so each item is enabled when its action is).
 */
public class FRTimelineContextualMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	public FRTimelineContextualMenu(FRWindow window) {
		// Items are made from the window's action objects, so the window must have built its
		// actions before this menu is made.
		FRActions a = window.actions;
		add(a.makeContextualMenuItem(a.cut, false));
		add(a.makeContextualMenuItem(a.copy, false));
		add(a.makeContextualMenuItem(a.paste, false));
		add(a.makeContextualMenuItem(a.delete, false));
		addSeparator();
		add(a.makeContextualMenuItem(a.duplicate, false));
		add(a.makeContextualMenuItem(a.clone, false));
		add(a.makeContextualMenuItem(a.rename, true));
		addSeparator();
		add(a.makeContextualMenuItem(a.scene, false));
		add(a.makeContextualMenuItem(a.unscene, false));
		addSeparator();
		add(a.makeContextualMenuItem(a.addFrameBlank, false));
		add(a.makeContextualMenuItem(a.addAudioFile, true));
		add(a.makeContextualMenuItem(a.addAudioRecord, true));
	}
}
