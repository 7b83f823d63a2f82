/*
 * Makes a ToolbarButton with a gap of 2, text beside the icon, no toggle and no small screen
 * hiding, then swaps its icon for a scaled copy.
 */
package com.t4l.swing;

import java.awt.Image;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A small toolbar control: its action's icon scaled to a given size, with its text beside it.
 */
public class ToolbarWidget extends ToolbarButton {
	private static final long serialVersionUID = 1L;

	/**
	 * @param action the control's action.
	 * @param iconWidth the width its icon is scaled to.
	 * @param iconHeight the height its icon is scaled to.
	 */
	public ToolbarWidget(Action action, int iconWidth, int iconHeight) {
		super(action, 2, true, false, false);
		Icon icon = getIcon();
		// Only an ImageIcon is scaled; any other icon keeps its size.
		if (icon instanceof ImageIcon)
			setIcon(new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(iconWidth, iconHeight, Image.SCALE_SMOOTH)));
	}
}
