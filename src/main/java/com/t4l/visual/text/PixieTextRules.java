/*
 * Replaces the base font with a 24-point sans-serif and the base insets with 6 pixels top and
 * bottom and 8 at the sides.
 */
package com.t4l.visual.text;

import java.awt.Font;
import java.awt.Insets;

/**
 * The text rules of the Pixie-style applications: large, easily read text with roomy insets.
 */
public class PixieTextRules extends TextRules {

	public Font getDefaultFont() {
		return new Font("SansSerif", Font.PLAIN, 24);
	}

	public Insets getDefaultInsets() {
		return new Insets(6, 8, 6, 8);
	}
}
