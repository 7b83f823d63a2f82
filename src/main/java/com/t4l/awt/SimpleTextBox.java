/*
 * Wraps a string into TextLayout lines with a LineBreakMeasurer and draws them inside stored
 * bounds. setBounds should come before measuring or drawing, since the bounds' width becomes the
 * wrap width; without bounds, the text breaks only at newlines. draw lays the text out again on
 * every call and returns the area actually covered.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Text in one font and colour, wrapped to the width of its bounds (each "\n" starts a new line)
 * and drawn inside them.
 */
public class SimpleTextBox {
	private final Font font;
	private final String text;
	private final Color color;
	private final boolean antialiased;
	private Rectangle2D bounds;

	public SimpleTextBox(String fontName, float size, String text, Color color, boolean antialiased) {
		// Deriving from a 1-point font allows a fractional size, since the Font constructor takes
		// only an int size.
		this.font = new Font(fontName, Font.PLAIN, 1).deriveFont(size);
		this.text = text;
		this.color = color;
		this.antialiased = antialiased;
	}

	public Color getColor() {
		return color;
	}

	/** Sets the area the text is wrapped to and drawn in. */
	public void setBounds(Rectangle2D bounds) {
		// Cloned so that later changes to the caller's rectangle cannot move or rewrap this text.
		this.bounds = (Rectangle2D) bounds.clone();
	}

	/** @return the width of the widest line when the text wraps at maxWidth. */
	public float getWidth(FontRenderContext frc, float maxWidth) {
		float width = 0;
		for (TextLayout line : layout(frc, maxWidth))
			width = Math.max(width, line.getAdvance());
		return width;
	}

	/** @return the height of the text wrapped to the width of its bounds (unwrapped without bounds). */
	public float getHeight(FontRenderContext frc) {
		return getHeight(layout(frc, getWrapWidth()));
	}

	/**
	 * Draws the text in its bounds, from their top left unless centred.
	 *
	 * @return the rectangle the text covers.
	 */
	public Rectangle2D draw(Graphics2D g, boolean centerHorizontally, boolean centerVertically) {
		Object oldHint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
				: RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(color);
		List<TextLayout> lines = layout(g.getFontRenderContext(), getWrapWidth());
		Rectangle2D area = bounds == null ? new Rectangle2D.Float() : bounds;
		float height = getHeight(lines), width = 0;
		// For example, bounds 100 high and text 40 high start the first line at y + 30.
		float y = (float) area.getY() + (centerVertically ? (float) (area.getHeight() - height) / 2 : 0);
		float top = y, left = Float.MAX_VALUE;
		for (TextLayout line : lines) {
			float x = (float) area.getX() + (centerHorizontally ? (float) (area.getWidth() - line.getAdvance()) / 2 : 0);
			// TextLayout draws from the baseline, so the ascent is added to put the top of the
			// line at y.
			line.draw(g, x, y + line.getAscent());
			y += line.getAscent() + line.getDescent() + line.getLeading();
			left = Math.min(left, x);
			width = Math.max(width, x + line.getAdvance());
		}
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldHint);
		// With no lines, left would stay at Float.MAX_VALUE; setting both values to the area's x
		// gives a zero-width rectangle instead.
		if (lines.isEmpty())
			left = width = (float) area.getX();
		return new Rectangle2D.Float(left, top, width - left, height);
	}

	private float getWrapWidth() {
		// A missing or non-positive width means no wrapping, because Float.MAX_VALUE lets every
		// paragraph fit on one line.
		return bounds == null || bounds.getWidth() <= 0 ? Float.MAX_VALUE : (float) bounds.getWidth();
	}

	private static float getHeight(List<TextLayout> lines) {
		float height = 0;
		for (TextLayout line : lines)
			height += line.getAscent() + line.getDescent() + line.getLeading();
		return height;
	}

	private List<TextLayout> layout(FontRenderContext frc, float wrapWidth) {
		List<TextLayout> lines = new ArrayList<TextLayout>();
		for (String paragraph : text.split("\n")) {
			// An empty paragraph becomes a space so that a blank line still takes one line's
			// height; an empty string would give the measurer nothing to lay out.
			if (paragraph.length() == 0)
				paragraph = " ";
			AttributedString s = new AttributedString(paragraph);
			s.addAttribute(TextAttribute.FONT, font);
			LineBreakMeasurer measurer = new LineBreakMeasurer(s.getIterator(), frc);
			while (measurer.getPosition() < paragraph.length())
				lines.add(measurer.nextLayout(wrapWidth));
		}
		return lines;
	}
}
