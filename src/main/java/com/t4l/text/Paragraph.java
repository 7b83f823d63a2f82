/*
 * Converts an AttributedString into a DefaultStyledDocument. createDocument copies the characters
 * once, then walks the runs of identical attributes, turns each run's attributes into a Swing
 * attribute set with toAttributeSet and appends that slice of text with it.
 */
package com.t4l.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A run of styled text, as pasted or dragged in, that can be turned into a styled document.
 */
public class Paragraph {
	private final AttributedString text;

	public Paragraph(AttributedString text) {
		// Null is rejected at construction, so createDocument never has to check the text.
		if (text == null)
			throw new NullPointerException();
		this.text = text;
	}

	/**
	 * Builds a styled document with the text and its font, colour and underline attributes.
	 *
	 * @param includeMisspellings whether the spelling markers of the text are copied too
	 */
	public DefaultStyledDocument createDocument(boolean includeMisspellings) {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		AttributedCharacterIterator iter = text.getIterator();
		StringBuilder sb = new StringBuilder();
		// The characters are gathered first, so each run can later be cut out of one string.
		for (char c = iter.first(); c != AttributedCharacterIterator.DONE; c = iter.next())
			sb.append(c);
		int begin = iter.getBeginIndex();
		int start = begin;
		// Each run ends where any attribute changes; for "Hello world" with only "Hello" bold, the
		// runs are 0-5 and 5-11.
		while (start < iter.getEndIndex()) {
			iter.setIndex(start);
			int limit = iter.getRunLimit();
			SimpleAttributeSet set = toAttributeSet(iter.getAttributes(), includeMisspellings);
			try {
				// Offsets are shifted by the iterator's begin index because the document starts at
				// 0; each insert lands at the document's current end, so the runs are appended in
				// order.
				doc.insertString(start - begin, sb.substring(start - begin, limit - begin), set);
			} catch (BadLocationException e) {
				// A bad location is turned into an unchecked exception, so callers do not have to
				// handle BadLocationException.
				throw new RuntimeException(e);
			}
			start = limit;
		}
		return doc;
	}

	private static SimpleAttributeSet toAttributeSet(Map<AttributedCharacterIterator.Attribute, Object> attributes,
			boolean includeMisspellings) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		Object fontObj = attributes.get(TextAttribute.FONT);
		// A whole Font is applied first, so any of the separate family, size, weight or posture
		// attributes that follow override its parts.
		if (fontObj instanceof Font) {
			Font font = (Font) fontObj;
			StyleConstants.setFontFamily(set, font.getFamily());
			StyleConstants.setFontSize(set, font.getSize());
			StyleConstants.setBold(set, font.isBold());
			StyleConstants.setItalic(set, font.isItalic());
		}
		Object family = attributes.get(TextAttribute.FAMILY);
		if (family instanceof String)
			StyleConstants.setFontFamily(set, (String) family);
		Object size = attributes.get(TextAttribute.SIZE);
		if (size instanceof Number)
			StyleConstants.setFontSize(set, Math.round(((Number) size).floatValue()));
		Object weight = attributes.get(TextAttribute.WEIGHT);
		if (weight instanceof Number)
			StyleConstants.setBold(set, ((Number) weight).floatValue() >= TextAttribute.WEIGHT_BOLD.floatValue());
		Object posture = attributes.get(TextAttribute.POSTURE);
		// Italic means a posture of at least POSTURE_OBLIQUE (0.2).
		if (posture instanceof Number)
			StyleConstants.setItalic(set, ((Number) posture).floatValue() >= TextAttribute.POSTURE_OBLIQUE.floatValue());
		Object foreground = attributes.get(TextAttribute.FOREGROUND);
		if (foreground instanceof Color)
			StyleConstants.setForeground(set, (Color) foreground);
		// Any underline value, whatever its style, becomes a plain underline.
		if (attributes.get(TextAttribute.UNDERLINE) != null)
			StyleConstants.setUnderline(set, true);
		if (attributes.get(BasicElement.Link) != null)
			set.addAttribute(BasicElement.Link, attributes.get(BasicElement.Link));
		// Spelling markers are copied only on request, while a link target is always copied.
		if (includeMisspellings) {
			if (attributes.get(BasicElement.Misspelling) != null)
				set.addAttribute(BasicElement.Misspelling, attributes.get(BasicElement.Misspelling));
			if (attributes.get(BasicElement.MisspellingStart) != null)
				set.addAttribute(BasicElement.MisspellingStart, attributes.get(BasicElement.MisspellingStart));
			if (attributes.get(BasicElement.MisspellingEnd) != null)
				set.addAttribute(BasicElement.MisspellingEnd, attributes.get(BasicElement.MisspellingEnd));
		}
		return set;
	}
}
