/*
 * One place for the attribute keys that styled-text code uses. The Swing style keys are
 * re-exported unchanged, while the keys for font transforms, misspellings and links are Attribute
 * instances, so they can also tag ranges of an AttributedString. The link helpers check that a
 * link carries the standard link colour or underline.
 */
package com.t4l.text;

import java.awt.Color;
import java.text.AttributedCharacterIterator;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The attribute keys of the text elements in styled text: the Swing style keys for fonts and
 * colours, plus keys of their own for spelling markers and links. The own keys also work as
 * attributes of an AttributedString.
 */
public final class BasicElement {

	/** An attribute key usable both in an AttributeSet and in an AttributedString. */
	public static class Attribute extends AttributedCharacterIterator.Attribute {
		private static final long serialVersionUID = 1L;

		protected Attribute(String name) {
			super(name);
		}
	}

	/**
	 * These are the StyleConstants keys themselves, so sets built with StyleConstants setters are
	 * read correctly through these names.
	 */
	public static final Object FontFamily = StyleConstants.FontFamily;
	public static final Object FontSize = StyleConstants.FontSize;
	public static final Object Bold = StyleConstants.Bold;
	public static final Object Italic = StyleConstants.Italic;
	public static final Object Underline = StyleConstants.Underline;
	public static final Object Foreground = StyleConstants.Foreground;
	/** The AffineTransform of a font. */
	public static final Attribute Transform = new Attribute("font transform");
	/** Marks a misspelled word; its value is Boolean.TRUE. */
	public static final Attribute Misspelling = new Attribute("misspelling");
	/** Marks the first character of a misspelled word. */
	public static final Attribute MisspellingStart = new Attribute("misspelling start");
	/** Marks the last character of a misspelled word. */
	public static final Attribute MisspellingEnd = new Attribute("misspelling end");
	/** The target (a URL string) of a link. */
	public static final Attribute Link = new Attribute("link");

	/** The colour text of a link is shown in. */
	public static final Color LINK_FOREGROUND = new Color(0, 0, 238);

	private BasicElement() {
	}

	/** Whether the set is a link whose colour is the link colour. */
	public static boolean containsLinkForeground(AttributeSet set) {
		// Both tests are needed: an attribute set with the link colour (0, 0, 238) but no Link key
		// gives false.
		return set.isDefined(Link) && LINK_FOREGROUND.equals(set.getAttribute(Foreground));
	}

	/** Whether the set is a link that is underlined. */
	public static boolean containsLinkUnderline(AttributeSet set) {
		return set.isDefined(Link) && Boolean.TRUE.equals(set.getAttribute(Underline));
	}
}
