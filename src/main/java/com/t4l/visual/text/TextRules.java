/*
 * Keeps one global set of rules behind the class lock, and subclasses override the getters. The
 * font and inset getters build a new object on each call, so a caller can change the insets it
 * gets without affecting anyone else.
 */
package com.t4l.visual.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

/**
 * How new text boxes look in an application: their font, text colour and insets. The rules in
 * force are {@link #getDefault()}; an application sets its own with {@link #setDefault(TextRules)}.
 */
public class TextRules {
	private static TextRules defaultRules = new TextRules();

	/** The rules in force. */
	public static synchronized TextRules getDefault() {
		return defaultRules;
	}

	public static synchronized void setDefault(TextRules rules) {
		// A null value is refused, so getDefault never returns null.
		if (rules == null)
			throw new NullPointerException();
		defaultRules = rules;
	}

	/** The font of new text. */
	public Font getDefaultFont() {
		return new Font("SansSerif", Font.PLAIN, 12);
	}

	/** The colour of new text. */
	public Color getDefaultTextColor() {
		return Color.black;
	}

	/** The space between the edge of a new text box and its text. */
	public Insets getDefaultInsets() {
		return new Insets(2, 2, 2, 2);
	}
}
