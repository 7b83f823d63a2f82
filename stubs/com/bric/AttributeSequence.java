/*
 * Stand-in for com.bric.AttributeSequence, outside code that no registry
 * serves. Written from its caller (com.t4l.vb.VBText) with only the members it
 * uses.
 */
package com.bric;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Vector;

/**
 * The text attributes (font, size, style, colour) of each character of a text,
 * by index. Indexes past the last one set take the default attributes given to
 * the constructor.
 */
public class AttributeSequence implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The attributes of one character. */
	static class Style implements Serializable {
		private static final long serialVersionUID = 1L;
		final Font font;
		final float size;
		final int style;
		final Color color;

		Style(Font font, float size, int style, Color color) {
			this.font = font;
			this.size = size;
			this.style = style;
			this.color = color;
		}

		Font toFont() {
			return font.deriveFont(style, size);
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof Style)) {
				return false;
			}
			Style s = (Style) obj;
			return font.equals(s.font) && size == s.size && style == s.style
					&& (color == null ? s.color == null : color.equals(s.color));
		}

		public int hashCode() {
			return font.hashCode() + 31 * style + (int) size;
		}
	}

	private final Vector<Style> styles = new Vector<Style>();
	private final Style defaultStyle;

	/**
	 * @param length
	 *            the number of characters to give the default attributes now.
	 * @param font
	 *            the default font (its size and style are the default ones).
	 * @param color
	 *            the default colour.
	 */
	public AttributeSequence(int length, Font font, Color color) {
		defaultStyle = new Style(font, font.getSize2D(), font.getStyle(), color);
		for (int i = 0; i < length; i++) {
			styles.add(defaultStyle);
		}
	}

	public AttributeSequence(AttributeSequence s) {
		defaultStyle = s.defaultStyle;
		styles.addAll(s.styles);
	}

	private Style get(int index) {
		return index < styles.size() ? styles.get(index) : defaultStyle;
	}

	/** Gives the characters from <code>start</code> to <code>end</code> (exclusive) these attributes. */
	public void assign(int start, int end, Font font, float size, int style, Color color) {
		Style s = new Style(font, size, style, color);
		while (styles.size() < end) {
			styles.add(defaultStyle);
		}
		for (int i = Math.max(start, 0); i < end; i++) {
			styles.set(i, s);
		}
	}

	/**
	 * Shifts the characters from <code>where</code> on by <code>delta</code>:
	 * a positive delta opens that many places at <code>where</code> (with the
	 * attributes of the character before), a negative one removes that many
	 * characters starting at <code>where</code>.
	 */
	public void increment(int where, int delta) {
		where = Math.max(0, Math.min(where, styles.size()));
		if (delta > 0) {
			Style s = where > 0 ? styles.get(where - 1) : get(0);
			for (int i = 0; i < delta; i++) {
				styles.insertElementAt(s, where);
			}
		} else {
			int count = Math.min(-delta, styles.size() - where);
			for (int i = 0; i < count; i++) {
				styles.remove(where);
			}
		}
	}

	/** Forgets the attributes of the characters from <code>index</code> on. */
	public void drop(int index) {
		if (index < 0) {
			index = 0;
		}
		while (styles.size() > index) {
			styles.remove(styles.size() - 1);
		}
	}

	/**
	 * @param text
	 *            a part of the text.
	 * @param offset
	 *            the index in the whole text of the part's first character.
	 * @return the part with each character's font and colour.
	 */
	public AttributedString createAttributedString(String text, int offset) {
		AttributedString s = new AttributedString(text);
		int start = 0;
		while (start < text.length()) {
			Style style = get(offset + start);
			int end = start + 1;
			while (end < text.length() && get(offset + end).equals(style)) {
				end++;
			}
			s.addAttribute(TextAttribute.FONT, style.toFont(), start, end);
			if (style.color != null) {
				s.addAttribute(TextAttribute.FOREGROUND, style.color, start, end);
			}
			start = end;
		}
		return s;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AttributeSequence)) {
			return false;
		}
		AttributeSequence s = (AttributeSequence) obj;
		return defaultStyle.equals(s.defaultStyle) && styles.equals(s.styles);
	}

	public int hashCode() {
		return styles.hashCode();
	}
}
