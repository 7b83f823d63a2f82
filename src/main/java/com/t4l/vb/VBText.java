package com.t4l.vb;

import com.bric.AttributeSequence;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

/**This class represents a Text object*/
@Deprecated
public class VBText extends VBFrameComponent implements Serializable, TreeNode {

	/**
	 * Keeping this fixed lets streams produced by writeObject stay readable.
	 */
	private static final long serialVersionUID = -957195739775490737L;
	/**The font that is currently being used for typing*/
	static public Font currentFont = new Font("Default",Font.PLAIN,14);
	/**The size of the font being used for typing*/
	static public float currentSize = 24f;
	/**The style of the font being used for typing*/
	static public int currentStyle = Font.PLAIN;
	/**The color of the font being used for typing*/
	static public Paint currentForeground = Color.black;
	/**The color of the font background being used for typing*/
	static public Paint currentBackground = null;
	/**The transform being used for typing*/
	static public AffineTransform currentTransform = new AffineTransform();

	/**The characters which precipitate a new line*/
	public static char[] separator = new char[] {'\r','\n'};
	/**The rectangle which this object occupies on-camera*/
	Rectangle onScreen = new Rectangle(0, 0, 100, 100);
	/**The color of the text border*/
	public Color frame = new Color(0, 0, 0, 0);
	/**The color of the text*/
	public Color fill = Color.black;
	/**The color of the textbox*/
	public Color boxFill = new Color(0, 0, 0, 0);
	/**The color of the textbox border*/
	public Color boxFrame = new Color(0, 0, 0, 0);
	/**The alignment of the text*/
	private float alignment = 0.5f;
	/**The attributes associated with this text object*/
	AttributeSequence attributes;

	/**Reads the fields written by writeObject; the leading version number is ignored.*/
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// The version float is read and discarded. The fields must be read in exactly the order
		// writeObject writes them.
		in.readFloat();

		onScreen = (Rectangle)(in.readObject());
		frame = (Color)(in.readObject());
		fill = (Color)(in.readObject());
		boxFill = (Color)(in.readObject());
		boxFrame = (Color)(in.readObject());
		alignment = in.readFloat();
			attributes = (AttributeSequence)(in.readObject());
			text = (String)(in.readObject());
			frameWidth = in.readFloat();
			boxFrameWidth = in.readFloat();

	}

	/**Writes a version number followed by the fields of this text object.*/
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Any new field must be written here and read in readObject in the same position.
		float version = (float) 2.0005;
		out.writeFloat(version);
		out.writeObject(onScreen);
		out.writeObject(frame);
		out.writeObject(fill);
		out.writeObject(boxFill);
		out.writeObject(boxFrame);
		out.writeFloat(alignment);

			out.writeObject(attributes);
			out.writeObject(text);
			out.writeFloat(frameWidth);
			out.writeFloat(boxFrameWidth);



	}

	public Shape getOutline() {
		// This is the live rectangle, so changing it moves the object. getBounds returns a copy.
		return onScreen;
	}

	public void setBounds(Rectangle r) {
		onScreen.setBounds(r.x, r.y, r.width, r.height);
		// Line wrapping depends on the width, so cached layouts are discarded.
		cachedLayouts = null;
	}

	/**The string which represents this text object*/
	String text = "";
	/**The width of the text border*/
	public float frameWidth = 0f;
	/**The width of the textbox border*/
	public float boxFrameWidth = 0f;

	/**Constructs the text object. Initializes its fields with the default values.*/
	public VBText() {
		super();
		// VBAnimation.currentInstance must be set before any text object is built.
		attributes = new AttributeSequence(0, VBAnimation.currentInstance.getDefaultFont(), Color.white);
	}

	public VBText(String str) {
		super();
		attributes = new AttributeSequence(0, VBAnimation.currentInstance.getDefaultFont(), Color.white);
		insert(0, str);
		resize();
	}

	/**Changes the width and height of this text object so that it perfectly encloses
	 * the text*/
	public void resize() {
		Point p = new Point(onScreen.x, onScreen.y);
		boolean run = true;
		int width = 100;
		setBounds(new Rectangle(p.x, p.y, width, 100));
		while (run) {
			cachedLayouts = null;
			// A fixed identity context makes the size independent of any screen's graphics.
			TextLayout[] tl = getLayouts(new FontRenderContext(new AffineTransform(), true, true));
			float totalHeight = 0;
			for (int z = 0; z < tl.length; z++) {
				totalHeight+=tl[z].getAscent()+tl[z].getDescent()+tl[z].getLeading();
			}
			// The width grows by half until the total line height fits within it. For example,
			// width 100 with 130 of text height becomes 150, and the text is laid out again.
			if (totalHeight > width) {
				width = (int)(width*1.5);
				// The 8 covers the 4-pixel insets at the top and bottom, and the 0.5 rounds. A
				// text height of 40.7 gives 49.
				setBounds(new Rectangle(p.x, p.y, width, (int)(totalHeight+8.5)));
				run = true;
			} else {
				run = false;
				setBounds(new Rectangle(p.x, p.y, width, (int)(totalHeight+8.5)));
			}
		}
	}

	public void setAttributes(AttributeSequence s) {
		this.attributes = s;
		cachedLayouts = null;
	}

	public AttributeSequence getAttributes() {
		return attributes;
	}

	/**Copy constructor. Constructs this new object as a clone of the
	 * other object.*/
	public VBText(VBText source) {
		assign(source);
	}

	public AttributedString getAttributedString() {
		return attributes.createAttributedString(text, 0);
	}

	/**Changes this object to be a copy of another one.*/
	public void assign(final VBFrameComponent source) {
		// A non-VBText source throws before anything is copied.
		if (!(source instanceof VBText))
			throw new RuntimeException("Illegal attempt to assign a "+
					source.getClass().getName()+" to a VBText.");
		super.assign(source);
		Runnable runnable = new Runnable() {
			public void run() {
				VBText other = (VBText)source;
				alignment = other.alignment;
				onScreen = new Rectangle(other.onScreen);
				text = other.text;
				// The rectangle and attributes are copied. The colors are shared.
				attributes = new AttributeSequence(other.attributes);

				frameWidth = other.frameWidth;
				frame = other.frame;
				fill = other.fill;
				boxFrame = other.boxFrame;
				boxFill = other.boxFill;
				boxFrameWidth = other.boxFrameWidth;

				uniqueID = other.getUniqueID();
				linkID = other.getLinkID();
				if (other.getValue("NAME") != null)
					setValue("NAME", other.getValue("NAME"));
			}
		};

		VBCurve.runInEventDispatchThread(runnable, true);
	}

	protected static Icon imageIcon;

	/**Returns the icon representing text objects, loading it on first use.*/
	public Icon getIcon() {
		if (imageIcon == null)
			imageIcon = new ImageIcon(this.getClass().
					getResource("images/fl_textobject.png"));
		return imageIcon;
	}

	public Object clone() {
		return new VBText(this);
	}

	/**Returns a string which replaces all occurrences of the substring evil within
	 * who with good.*/
	public String replace(String who, String evil, String good) {
		// evil must be non-empty and good must not contain evil, or the loop never ends.
		// replace("a-b-c", "-", "+") gives "a+b+c".
		while (who.indexOf(evil) != -1)
			who = who.substring(0,who.indexOf(evil))+good+
			who.substring(who.indexOf(evil)+evil.length());
		return who;
	}
	public int getWidth() {
		return onScreen.width;
	}
	public int getHeight() {
		return onScreen.height;
	}

	/**Returns true if the two Text Objects have the same bounds, text, attributes,
	 * colors, border widths and alignment.*/
	public boolean equals(Object obj) {
		if (!(obj instanceof VBText))
			return false;
		VBText other = (VBText)obj;

		if (!onScreen.equals(other.onScreen))
			return false;
		if (!text.equals(other.text))
			return false;
		if (!attributes.equals(other.attributes))
			return false;
		if (frameWidth != other.frameWidth)
			return false;
		if ((frame==null) != (other.frame==null))
			return false;
		if (frame!=null && !frame.equals(other.frame))
			return false;
		if ((fill==null) != (other.fill==null))
			return false;
		if (fill!=null && !fill.equals(other.fill))
			return false;
		if ((boxFrame==null) != (other.boxFrame==null))
			return false;
		if (boxFrame!=null && !boxFrame.equals(other.boxFrame))
			return false;
		if ((boxFill==null) != (other.boxFill==null))
			return false;
		if (boxFill!=null && !boxFill.equals(other.boxFill))
			return false;
		if (boxFrameWidth != other.boxFrameWidth)
			return false;
		if (getAlignment() != other.getAlignment())
			return false;

		return true;
	}

	public float getAlignment() {
		return alignment;
	}

	public void setAlignment(float value) {
		alignment = value;
	}

	/**Sets the text between start and finish (not inclusive) to take on the attributes provided.*/
	public void assignAttributes(int start, int end, Font font, float size, int style,
			Color fill) {
		// The typing attributes are static and shared by all text objects. They are updated even
		// for an empty range, so later inserts use them.
		currentSize = size;
		currentStyle = style;
		currentFont = font;
		currentForeground = fill;
		if (start == end)
			return;
		attributes.assign(start, end, font, size, style, fill);
		cachedLayouts = null;
	}

	/**Deletes a character from the text.*/
	public void delete(int where) {

		// The character before where is removed, as with backspace. For "abc", delete(2) gives
		// "ac". A where of 0 or less changes nothing.
		if (where >= text.length())
			where = text.length();
		if (where <= 0)
			return;
		text = text.substring(0, where - 1) +
		text.substring(where, text.length());
		attributes.increment(where, -1);
		cachedLayouts = null;
	}

	/**Inserts a string starting at the specified location within the text.*/
	public void insert(int where, String s) {
		for (int i=0; i<s.length(); i++) {
			insert(s.charAt(i), where+i);
		}
	}

	/**Returns true if the specified character is a separator.*/
	public static boolean isSeparator(char c) {
		for (int i=0; i<separator.length; i++) {
			if (c == separator[i])
				return true;
		}
		return false;
	}

	public void setText(String s) {
		this.text = s;
	}

	/**Inserts a character into the text, using the current typing attributes.*/
	public void insert(char c, int where) {
		// A position at or past the end appends.
		if (where < text.length())
			text = text.substring(0, where) + c +
			text.substring(where, text.length());
		else
			text = text + c;
		attributes.increment(where, 1);
		// currentForeground must be a Color here or the cast throws.
		assignAttributes(where, where+1, currentFont, currentSize, currentStyle, (Color)currentForeground);
		cachedLayouts = null;
	}

	/**Convenience method for a deleting followed by an insert.*/
	public void replace(int start, int finish, char c) {
		delete(start, finish);
		insert(c, start);
	}

	public boolean isEmpty() {
		return text.length() == 0;
	}

	/**Deletes all characters between start and finish (not inclusive).*/
	public void delete(int start, int finish) {
		// The ends may come in either order and are clamped to the text. For "hello", delete(4, 1)
		// leaves "ho" and shifts attributes by -3.
		int start0 = Math.min(start, finish),
		finish0 = Math.max(start, finish);
		start0 = Math.max(start0, 0);
		finish0 = Math.min(finish0, text.length());
		boolean atEnd = finish0 == this.text.length();
		text = text.substring(0, start0) + text.substring(finish0, text.length());
		// When the deletion reaches the end of the text, attributes from finish0 are dropped
		// before shifting.
		if (atEnd) {
			attributes.drop(finish0);
		}
		attributes.increment(start0, start0-finish0);
		cachedLayouts = null;
	}

	public void paintBackground(Graphics2D g) {
		AffineTransform oldTransform = g.getTransform();
		g.setTransform(getTransform(oldTransform));

		Stroke oldS = g.getStroke();
		g.setPaint(boxFill);
		g.fill(onScreen);
		g.setPaint(boxFrame);
		g.setStroke(new BasicStroke(boxFrameWidth, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER));
		g.draw(onScreen);

		g.setStroke(oldS);
		g.setTransform(oldTransform);
	}

	/**Given an array of TextLayout objects representing the layouts of
	 * each text line, returns an array giving the appropriate
	 * indentation for that line.*/
	public float[] getOffsets(TextLayout[] array) {
		float[] x = new float[array.length];
		for (int i=0; i<array.length; i++) {
			// Alignment 0 is left, 0.5 centres and 1 is right. With width 108, advance 60 and
			// alignment 0.5, the offset is (100-60)*0.5 = 20. Right-to-left lines are always
			// right-aligned.
			x[i] = (onScreen.width-8)*alignment - array[i].getAdvance()*alignment;
			if (!array[i].isLeftToRight())
				x[i] = onScreen.width-8-array[i].getAdvance();
		}
		return x;
	}

	public Insets getInsets() {
		// These insets match the +4 offsets and the width-8 used for layout and painting.
		return new Insets(4, 4, 4, 4);
	}

	/**Convenience method for painting the foreground text.*/
	public void paintForeground(Graphics2D g) {
		//now draw the text
		AffineTransform oldTransform = g.getTransform();
		g.setTransform(getTransform(oldTransform));

		if (text.length() > 0) {
			float x = 0;;
			float y = 0;
			Stroke oldS = g.getStroke();
			TextLayout[] array = getLayouts(g);
			float[] xOffsets = getOffsets(array);

			g.setStroke(new BasicStroke(frameWidth, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER));
			for (int i=0; i<array.length; i++) {
				x = xOffsets[i];
				y += array[i].getAscent();
				// Once a line's descent would pass the box height, this line and all later lines
				// are skipped.
				if (y + array[i].getDescent() > onScreen.height) {
					i = array.length;
				} else {
					// The outline uses the same translation as the draw call, so the frame stroke
					// lies over the glyphs.
					Shape shape = array[i].getOutline(AffineTransform.getTranslateInstance(onScreen.x+4+x, onScreen.y+4+y));
					array[i].draw(g, (float)(onScreen.x+4+x), (float)(onScreen.y+4+y));
					if (frame != null) {
						g.setPaint(frame);
						g.draw(shape);
					}
					y += array[i].getDescent() + array[i].getLeading();
				}
			}
			g.setStroke(oldS);
		}
		g.setTransform(oldTransform);
	}

	/**The typical paint method.*/
	public void paint(java.awt.Graphics graphics, boolean topLeft) {
		Graphics2D g = (Graphics2D)graphics;
		AffineTransform oldTransform = g.getTransform();
		if (topLeft) {
			// This replaces the transform instead of concatenating, so the object's top-left
			// corner maps to the origin.
			g.setTransform(AffineTransform.getTranslateInstance(-onScreen.x, -onScreen.y));
		}
		paintBackground(g);
		paintForeground(g);
		g.setTransform(oldTransform);
	}

	AffineTransform textTransform = new AffineTransform();

	/**Returns the affine transform used to render the text*/
	public AffineTransform getTextTransform(float extraHeight) {
		// textTransform is not restored by readObject, so it is null after deserialization.
		if (textTransform == null)
			textTransform = new AffineTransform();
		// The same instance is overwritten on every call, so callers must not keep the returned
		// transform.
		textTransform.setToTranslation(onScreen.x+4, onScreen.y+4+extraHeight);
		return textTransform;
	}

	/**Returns the text layouts using the font render context of the given graphics.*/
	public TextLayout[] getLayouts(Graphics2D g) {
		return getLayouts(g.getFontRenderContext());
	}

	transient Vector v = new Vector();
	transient TextLayout[] cachedLayouts = null;
	transient TextLayout[] emptyLayout = null;

	/**Returns an array of TextLayout objects which represent the lines of text
	  * generated using LineBreakMeasurer. The result is cached until the text,
	  * attributes or bounds change.

		NOTE: We obtain all sequences of characters ending with a "separator" and use
		LineBreakMeasurer on one sequence at a time.
	  */
	public synchronized TextLayout[] getLayouts(FontRenderContext frc) {
		float completion = 1f;
		// The cache is not keyed by the render context: layouts built for one context are returned
		// for any other until the text, attributes or bounds change. The whole text is used
		// because completion is 1.
		String text = this.text.substring(0, (int)(completion*this.text.length()));
		
		if (frc == null)
			return new TextLayout[0];
		// Empty text still lays out one space, so an empty box keeps the height of one line in
		// resize and painting.
		if (text.length() == 0) {
			if (emptyLayout == null) {
				emptyLayout = new TextLayout[1];
				emptyLayout[0] = new TextLayout((new AttributedString(" ")).getIterator(), frc);
			}
			return emptyLayout;
		}
		if (cachedLayouts != null)
			return cachedLayouts;
		String temp = text;

		// Transient fields are not initialised on deserialization, so v is null after readObject.
		if (v == null)
			v = new Vector();
		v.clear();

		while (temp.length() > 0) {
			int i = -1;
			for (int k=0; k<separator.length; k++) {
				int b = temp.indexOf(separator[k]);
				if (b != -1 && (i == -1 || b < i))
					i = b;
			}
			if (i != -1) {
				// Each separator is replaced by a space so every line keeps its length, which
				// keeps handledText equal to the line's start index in text. For "ab\ncd", "ab "
				// gets offset 0 and "cd" gets offset 3. "\r\n" yields an extra line of one space,
				// and a trailing separator adds no empty line.
				String s = temp.substring(0, i)+" ";
				v.add(s);
				temp = temp.substring(i+1);
			} else {
				v.add(temp);
				temp = "";
			}
		}
		String[] lines = new String[v.size()];
		lines = (String[])v.toArray(lines);
		v.clear();
		int handledText = 0;
		for (int z=0; z<lines.length; z++) {
			AttributedCharacterIterator aci =
				attributes.createAttributedString(lines[z],
						handledText).getIterator();
			LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);
			lbm.setPosition(0);
			while (lbm.getPosition() < lines[z].length()) {
				TextLayout layout = lbm.nextLayout(Math.max(onScreen.width-8, 0));
				v.add(layout);
			}
			handledText += lines[z].length();
		}

		TextLayout[] t = new TextLayout[v.size()];
		cachedLayouts = (TextLayout[])v.toArray(t);
		return cachedLayouts;
	}


	public String getText() {
		return text;
	}

	/**Returns a copy of the calling object's bounding rectangle.*/
	public Rectangle getBounds() {
		return new Rectangle(onScreen);
	}

	public void translate(int dx, int dy) {
		super.translate(dx, dy);
		onScreen.translate(dx, dy);
	}

	public VisualMember convertToVisualMember() {
		VisualTextBox tb = new VisualTextBox();
		tb.setSelection(0, tb.getText().length());
		tb.delete();
		tb.insert(getAttributedString());
		tb.setEditing(false, false);
		tb.setBounds(getBounds());
		tb.setTransform(getTransform(new AffineTransform()));
		// A fully transparent box fill means no background.
		tb.setBackgroundFillActive(boxFill.getAlpha() != 0 ? true : false);
		tb.setName(this.toString());
		if (tb.isBackgroundFillActive())
			tb.setBackgroundFill(boxFill);
		// The default alignment of 0.5 maps to 1.
		if (alignment < 0.3)
			tb.setAlignment(0);
		else if (alignment < 0.6)
			tb.setAlignment(1);
		else
			tb.setAlignment(2);
		return tb;
	}
}
