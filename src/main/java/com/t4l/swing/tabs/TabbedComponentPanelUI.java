/*
 * An abstract contract for both the painting and the metrics of a tabbed panel, which hands its
 * whole look to an implementation. The insets and the more-button size shape the layout, and the
 * paint methods draw each part in it. JTab calls paintTab on a copy of its graphics and then draws
 * the tab name over the result.
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * The look of a TabbedComponentPanel: its background, the border around the shown component, the
 * row of tabs below it, each tab, and the "more" button that lists the tabs the row has no room for.
 * Each paint method's graphics has its origin at the top left of what it paints, except
 * paintMainBorder, which paints in the panel's coordinates.
 */
public abstract class TabbedComponentPanelUI {

	public abstract void paintBackground(Graphics g, TabbedComponentPanel t);

	/** @param r the bounds of the shown component, in the panel's coordinates. */
	public abstract void paintMainBorder(Graphics g, Rectangle r, TabbedComponentPanel t);

	/** @param r the bounds of the tab row, in the panel's coordinates. */
	public abstract void paintTabRowBackground(Graphics g, TabbedComponentPanel t, Rectangle r);

	public abstract void paintTab(Graphics g, JTab tab, TabbedComponentPanel t);

	/** @param isSelected whether the button's menu is showing. */
	public abstract void paintMoreButton(Graphics g, TabbedComponentPanel t, boolean isSelected, boolean hasFocus,
			Rectangle buttonRect);

	/**
	 * No panel is passed, so the size can depend only on the UI object itself.
	 */
	public abstract Dimension getMoreButtonSize();

	/** @return the space between the shown component and the panel's edges (or its tab row). */
	public abstract Insets getMainPanelInsets(TabbedComponentPanel t);

	/** @return the space around the tabs within the tab row. */
	public abstract Insets getTabInsets(TabbedComponentPanel t);
}
