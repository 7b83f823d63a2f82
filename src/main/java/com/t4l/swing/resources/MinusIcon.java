/*
 * Reuses the plus icon's painting with the vertical bar turned off, so size, colour and bar
 * thickness follow the same rules.
 */
package com.t4l.swing.resources;

/**
 * A painted minus sign, as on buttons that remove an item. It is grey on a disabled component.
 */
public class MinusIcon extends PlusIcon {

	/**
	 * @param width the width of the icon in pixels.
	 * @param height the height of the icon in pixels.
	 */
	public MinusIcon(int width, int height) {
		super(width, height, false);
	}
}
