/*
 * Styles a button as a hyperlink, with no border, fill or focus mark, blue underlined text and a
 * hand cursor, while it still fires button actions.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button that looks like a link of a web page: underlined blue text with a hand cursor.
 */
public class JLink extends JButton {
	private static final long serialVersionUID = 1L;

	public JLink(String text) {
		super(text);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setForeground(new Color(0x1a4dbf));
		// The underline is a font attribute, so it also applies to text set later.
		setFont(getFont().deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
