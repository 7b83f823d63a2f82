/*
 * Keeps the box's text as an RTF string in its TEXT_KEY value and rebuilds a DefaultStyledDocument
 * from that string when needed. getStyledDocument compares the stored string with documentText by
 * reference to decide whether it must parse again. Every edit (setText, delete, insert) changes
 * the document first and then calls storeText to write the RTF back; setText also refits the
 * bounds. fitBounds and paintMember both call layout, which splits the text at newlines and wraps
 * each paragraph with a LineBreakMeasurer. layout only measures when it has no Graphics and also
 * draws when it has one, always with the shared FRC, so measuring and painting agree. The
 * selection lives only in memory.
 */
package com.t4l.visual;

import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.text.TextRules;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedString;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A box of styled text on a canvas. The text wraps at the width of the box, inside its insets,
 * and is aligned left, centered or right. The text is saved as RTF.
 * <P>The box can be edited like a text field: a selection, which {@link #delete()} removes and
 * {@link #insert(AttributedString)} replaces.
 */
public class VisualTextBox extends VisualMember {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "textbox";
	public static final String TEXT_KEY = "text";
	public static final String INSETS_KEY = "insets";
	public static final String ALIGNMENT_KEY = "alignment";

	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	/** The widest a new text box is made to fit its text. */
	public static final int DEFAULT_WIDTH = 400;

	/** Measures and paints the text alike, so a line that fit its box does not break at another scale. */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	/**
	 * Parsed form of the TEXT_KEY value; being transient it is null after deserialization, and
	 * getStyledDocument then parses the stored RTF again.
	 */
	private transient DefaultStyledDocument document;
	/** The stored text that document holds: it is read again once the text is set from outside (an undo, say). */
	private transient String documentText;
	/**
	 * Offsets into the document, kept ordered and clamped by setSelection; transient and never
	 * stored as a value, so the selection is not saved with the text.
	 */
	private transient int selectionStart, selectionEnd;

	/** An empty text box. */
	public VisualTextBox() {
		this("", false);
	}

	/** A text box holding a copy of the styled text, sized to fit it. */
	public VisualTextBox(StyledDocument doc) {
		// The runs are copied into a new document, so later edits of this box never reach the
		// caller's document.
		DefaultStyledDocument copy = new DefaultStyledDocument();
		copyRuns(doc, copy, 0);
		initialize(copy);
	}

	/**
	 * A text box holding plain text in the default font, sized to fit it.
	 *
	 * @param editing whether the box starts being edited
	 */
	public VisualTextBox(String text, boolean editing) {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		TextRules rules = TextRules.getDefault();
		SimpleAttributeSet set = new SimpleAttributeSet();
		Font font = rules.getDefaultFont();
		StyleConstants.setFontFamily(set, font.getFamily());
		StyleConstants.setFontSize(set, font.getSize());
		StyleConstants.setBold(set, font.isBold());
		StyleConstants.setItalic(set, font.isItalic());
		StyleConstants.setForeground(set, rules.getDefaultTextColor());
		try {
			doc.insertString(0, text, set);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
		initialize(doc);
		setEditing(editing, false);
	}

	public VisualTextBox(VisualTextBox other) {
		assignMember(other, false);
	}

	/** Creates a text box from the ID and values read from XML. */
	public VisualTextBox(DocumentAttributes attr) {
		super(attr);
	}

	private void initialize(DefaultStyledDocument doc) {
		// document is assigned before storeText because storeText reads the text back through
		// getStyledDocument, which keeps this object as long as the stored value is the same
		// object as documentText.
		document = doc;
		storeText();
		setInsets(TextRules.getDefault().getDefaultInsets());
		// Insets are set before fitBounds, which subtracts them from DEFAULT_WIDTH and adds them
		// back to the bounds.
		fitBounds();
	}

	public DocumentNode cloneNode() {
		return new VisualTextBox(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	//==================== text

	/** The styled text of this box. */
	public synchronized StyledDocument getStyledDocument() {
		String rtf = (String) getValue(TEXT_KEY);
		// The comparison is by reference: a value set from outside is a new String object even
		// when its text is equal, and it forces a fresh parse into a new document.
		if (document == null || rtf != documentText) {
			document = new DefaultStyledDocument();
			documentText = rtf;
			if (rtf != null) {
				try {
					// ISO-8859-1 maps each char from 0 to 255 to one byte and back, so the string
					// storeText produced turns into the same RTF bytes again.
					new RTFEditorKit().read(new ByteArrayInputStream(rtf.getBytes("ISO-8859-1")), document, 0);
					// The RTF reader ends the last paragraph with a newline that the text did not have.
					int length = document.getLength();
					if (length > 0 && "\n".equals(document.getText(length - 1, 1)))
						document.remove(length - 1, 1);
				} catch (Exception e) {
					// On failure documentText already equals the stored value, so the empty or
					// partly filled document is kept and the RTF is not parsed again until the
					// value changes.
					System.err.println("VisualTextBox: the text could not be read: " + e);
				}
			}
		}
		return document;
	}

	private void storeText() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StyledDocument doc = getStyledDocument();
			new RTFEditorKit().write(out, doc, 0, doc.getLength());
			// The bytes are decoded one char per byte, matching the encoding getStyledDocument
			// uses to read them back.
			documentText = out.toString("ISO-8859-1");
			// documentText is the very String handed to setValue, which is what lets the reference
			// check in getStyledDocument skip parsing after the box's own edits.
			setValue(TEXT_KEY, documentText);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Replaces all the words with these, in the style of the first character, and fits the box to them. */
	public void setText(String text) {
		StyledDocument doc = getStyledDocument();
		try {
			// The attributes are copied before everything is removed; on an empty document
			// position 0 is the implied closing newline, so its attributes are used.
			AttributeSet style = doc.getCharacterElement(0).getAttributes().copyAttributes();
			doc.remove(0, doc.getLength());
			doc.insertString(0, text, style);
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
		storeText();
		fitBounds();
	}

	/** The text without its styles. */
	public String getText() {
		StyledDocument doc = getStyledDocument();
		try {
			return doc.getText(0, doc.getLength());
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Selects the characters from start (inclusive) to end (exclusive). */
	public void setSelection(int start, int end) {
		int length = getStyledDocument().getLength();
		// Both ends are ordered and clamped to 0..length, e.g. setSelection(7, 2) on a 5-character
		// text selects 2 to 5.
		selectionStart = Math.max(0, Math.min(length, Math.min(start, end)));
		selectionEnd = Math.max(0, Math.min(length, Math.max(start, end)));
	}

	/** Removes the selected text. */
	public void delete() {
		// A caret (empty selection) changes nothing and stores nothing.
		if (selectionEnd > selectionStart) {
			try {
				getStyledDocument().remove(selectionStart, selectionEnd - selectionStart);
			} catch (BadLocationException e) {
				throw new RuntimeException(e);
			}
			// The caret stays where the removed text began.
			selectionEnd = selectionStart;
			storeText();
		}
	}

	/** Replaces the selected text with styled text, leaving the caret after it. */
	public void insert(AttributedString text) {
		// After delete the selection is a caret where the removed text was, so the new runs go in
		// at the old selection start.
		delete();
		StyledDocument from = new Paragraph(text).createDocument(false);
		copyRuns(from, getStyledDocument(), selectionStart);
		// Example: with "abcdef" selected from 1 to 3 and "XYZ" inserted, the text becomes
		// "aXYZdef" and the caret ends at 4.
		selectionStart += from.getLength();
		selectionEnd = selectionStart;
		storeText();
	}

	private static void copyRuns(StyledDocument from, StyledDocument to, int offset) {
		try {
			int pos = 0;
			while (pos < from.getLength()) {
				Element run = from.getCharacterElement(pos);
				// A DefaultStyledDocument ends with an implied newline that the last run covers,
				// so each run end is clipped to the length and only real text is copied.
				int end = Math.min(run.getEndOffset(), from.getLength());
				// Each run goes in at offset plus its position in the source, with a copy of its
				// attributes, so the target keeps the runs and their styles in order.
				to.insertString(offset + pos, from.getText(pos, end - pos), run.getAttributes().copyAttributes());
				pos = end;
			}
		} catch (BadLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts or stops editing: starting with selectAll selects all the text, stopping leaves only
	 * the caret (at the end of the selection).
	 */
	public void setEditing(boolean editing, boolean selectAll) {
		// Starting to edit without selectAll keeps the current selection; stopping collapses it to
		// a caret at selectionEnd.
		if (editing && selectAll)
			setSelection(0, getStyledDocument().getLength());
		else if (!editing)
			setSelection(selectionEnd, selectionEnd);
	}

	//==================== layout

	/** LEFT, CENTER or RIGHT. */
	public int getAlignment() {
		Number n = (Number) getValue(ALIGNMENT_KEY);
		// With no stored alignment the box is LEFT.
		return n == null ? LEFT : n.intValue();
	}

	public void setAlignment(int alignment) {
		// Only 0 to 2 are accepted.
		if (alignment < LEFT || alignment > RIGHT)
			throw new IllegalArgumentException("alignment = " + alignment);
		setValue(ALIGNMENT_KEY, Integer.valueOf(alignment));
	}

	public Insets getInsets() {
		Insets i = (Insets) getValue(INSETS_KEY);
		// A clone is returned so that changing it leaves the stored value alone, and setInsets
		// stores a clone for the same reason; with none stored, all insets are 0.
		return i == null ? new Insets(0, 0, 0, 0) : (Insets) i.clone();
	}

	public void setInsets(Insets insets) {
		setValue(INSETS_KEY, (Insets) insets.clone());
	}

	/** Sizes the box to its text: as wide as its longest line (up to DEFAULT_WIDTH), as tall as the text. */
	private void fitBounds() {
		Insets insets = getInsets();
		FontRenderContext frc = FRC;
		float width = 0;
		AttributedString as = toAttributedString();
		String text = getText();
		int start = 0;
		// Runs once per newline-separated paragraph, including the empty one after a trailing
		// newline, where start equals the length; "ab\nc" gives "ab" and "c".
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			// Empty paragraphs add no width, and no TextLayout is made from an empty range.
			if (end > start)
				width = Math.max(width, new TextLayout(as.getIterator(null, start, end), frc).getAdvance());
			start = end + 1;
		}
		// The wrap width is the longest paragraph plus 1, kept between 1 and DEFAULT_WIDTH minus
		// the side insets. With side insets of 5, a 120.4-wide line gives wrap 121.4 and a box
		// 131.4 wide. A 600-wide line gives wrap 390 and a box 400 wide. Empty text gives wrap 1.
		float wrap = Math.max(1, Math.min(width + 1, DEFAULT_WIDTH - insets.left - insets.right));
		// Without a Graphics layout only measures; the height it returns has no insets, which the
		// next line adds.
		float height = layout(null, frc, wrap, 0);
		// The box is placed at 0,0 with its insets around the wrapped text.
		setBounds(new Rectangle2D.Float(0, 0, wrap + insets.left + insets.right, height + insets.top + insets.bottom));
	}

	/** The text as an AttributedString with the font and colour attributes of its runs. */
	private AttributedString toAttributedString() {
		String text = getText();
		AttributedString as = new AttributedString(text);
		Font defaultFont = TextRules.getDefault().getDefaultFont();
		StyledDocument doc = getStyledDocument();
		int pos = 0;
		while (pos < text.length()) {
			Element run = doc.getCharacterElement(pos);
			int end = Math.min(run.getEndOffset(), text.length());
			AttributeSet a = run.getAttributes();
			// Runs without a family, size or foreground fall back to the TextRules defaults, so
			// every character gets all three attributes.
			String family = a.isDefined(StyleConstants.FontFamily) ? StyleConstants.getFontFamily(a) : defaultFont.getFamily();
			int size = a.isDefined(StyleConstants.FontSize) ? StyleConstants.getFontSize(a) : defaultFont.getSize();
			as.addAttribute(TextAttribute.FAMILY, family, pos, end);
			as.addAttribute(TextAttribute.SIZE, Float.valueOf(size), pos, end);
			// Bold, italic and underline are added only when set; they read as false when the run
			// does not define them.
			if (StyleConstants.isBold(a))
				as.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, pos, end);
			if (StyleConstants.isItalic(a))
				as.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, pos, end);
			if (StyleConstants.isUnderline(a))
				as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, pos, end);
			Color fg = a.isDefined(StyleConstants.Foreground) ? StyleConstants.getForeground(a)
					: TextRules.getDefault().getDefaultTextColor();
			as.addAttribute(TextAttribute.FOREGROUND, fg, pos, end);
			pos = end;
		}
		return as;
	}

	/**
	 * Lays the text out in lines of the given width, drawing them when g is not null.
	 *
	 * @return the height of the text
	 */
	private float layout(Graphics2D g, FontRenderContext frc, float wrapWidth, float x0) {
		String text = getText();
		AttributedString as = toAttributedString();
		Insets insets = getInsets();
		float y = 0;
		int alignment = getAlignment();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			if (end == start) {
				y += TextRules.getDefault().getDefaultFont().getSize2D() * 1.2f;
			} else {
				// The measurer starts at the iterator's begin index, start, so its position is
				// compared with end, an offset in the whole text.
				LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(null, start, end), frc);
				while (measurer.getPosition() < end) {
					// Each call returns the next line that fits in wrapWidth.
					TextLayout line = measurer.nextLayout(wrapWidth);
					// y moves down by the ascent to the baseline before drawing and by descent
					// plus leading after it, so the total is the height of all lines.
					y += line.getAscent();
					if (g != null) {
						// CENTER puts half the space left in the line before it and RIGHT puts all
						// of it; with wrap 200 and a 150-wide line the offset is 25 or 50.
						float x = x0 + insets.left;
						if (alignment == CENTER)
							x += (wrapWidth - line.getAdvance()) / 2;
						else if (alignment == RIGHT)
							x += wrapWidth - line.getAdvance();
						// Lines are measured from 0 but drawn below the top inset.
						line.draw(g, x, y + insets.top);
					}
					y += line.getDescent() + line.getLeading();
				}
			}
			start = end + 1;
		}
		return y;
	}

	protected void paintMember(Graphics2D g, float tick, boolean preview) {
		Rectangle2D r = getBounds();
		Paint background = getBackgroundPaint();
		// The background fills the whole bounds, insets included, and the old paint is put back
		// before the text is drawn.
		if (isBackgroundFillActive() && background != null) {
			Paint old = g.getPaint();
			g.setPaint(background);
			g.fill(r);
			g.setPaint(old);
		}
		Insets insets = getInsets();
		// Wrapping at the current width, not the fitted one, rewraps the text when the box is
		// resized.
		float wrap = (float) Math.max(1, r.getWidth() - insets.left - insets.right);
		// Translating a copy puts the text at the box's corner without changing the caller's
		// Graphics, and dispose releases the copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(r.getX(), r.getY());
		layout(g2, FRC, wrap, 0);
		g2.dispose();
	}
}
