/*
 * Lets an object of fixed pixel size paint itself; MiscAWT.paint measures it by this size and
 * paints it top-left at the origin.
 */
package com.t4l.awt;

import java.awt.Graphics;

/**
 * Something of a fixed size that can paint itself.
 */
public interface Paintable {

	public int getWidth();

	public int getHeight();

	/**
	 * Paints this object.
	 *
	 * @param g the destination
	 * @param topleft true to paint with the top-left corner at (0,0), false to center the
	 * painting on (0,0)
	 */
	public void paint(Graphics g, boolean topleft);
}
