/*
 * Every drawing call builds an Instruction: a snapshot of the current state plus a closure that
 * repeats the call, added to a list shared by all graphics derived with create(). State calls only
 * change fields, and nothing is ever drawn. The clip is stored in device space: it is converted on
 * the way in and mapped back through the inverse transform on the way out, so it keeps its place
 * when the transform changes later. Each instruction's bounds are computed in device space when it
 * is recorded and cut to the clip, and getBounds unions them to give the painted area.
 */
package com.t4l.graphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A <code>Graphics2D</code> that paints nothing but records every drawing call, with the state
 * (transform, clip, paint, stroke, font, composite and hints) it was made in. The recording can
 * be replayed step by step, for example by {@link GraphicsWriterDebugger}, to see how something
 * is painted: paint a component into a writer, then look at its instructions.
 * <p>
 * Graphics created from a writer (with {@link #create()}) add to the same recording. The
 * coordinates of the recording ("device space") are those of the first writer.
 */
public class GraphicsWriter extends Graphics2D {

	/**
	 * One recorded drawing call with the state it was made in.
	 */
	public static abstract class Instruction {
		final String description;
		final AffineTransform transform;
		final Shape clip;
		final Paint paint;
		final Color xorColor;
		final Composite composite;
		final Stroke stroke;
		final Font font;
		final RenderingHints hints;
		final Color background;
		final Throwable trace;
		final Rectangle2D bounds;

		/**
		 * The transform and hints are copied because the writer changes those objects in place;
		 * the other state is only ever replaced, never changed, so keeping the references is
		 * enough.
		 */
		Instruction(GraphicsWriter g, String description, Shape userBounds) {
			this.description = description;
			transform = new AffineTransform(g.transform);
			clip = g.clip;
			paint = g.paint;
			xorColor = g.xorColor;
			composite = g.composite;
			stroke = g.stroke;
			font = g.font;
			hints = (RenderingHints) g.hints.clone();
			background = g.background;
			// The Throwable is created during the drawing call, so its stack shows the caller.
			trace = g.recordStackTraces ? new Throwable() : null;
			// User-space bounds go to device space and are then cut to the clip; e.g. fillRect(0,
			// 0, 10, 5) after translate(20, 30), with a device clip of (0, 0, 25, 100), gives (20,
			// 30, 5, 5).
			Rectangle2D r = userBounds == null ? null : transform.createTransformedShape(userBounds).getBounds2D();
			if (r != null && clip != null)
				r = r.createIntersection(clip.getBounds2D());
			bounds = r;
		}

		/**
		 * Makes the call again on another Graphics2D, in the state it was recorded in.
		 */
		public void paint(Graphics2D g) {
			// Replay works on a copy, so the target's own state is unchanged afterwards.
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				// The clip is applied before the transform because it is stored in device space.
				// The recorded transform is then added on top of the target's, so replaying into a
				// scaled graphics scales the whole recording.
				if (clip != null)
					g2.clip(clip);
				g2.transform(transform);
				g2.setRenderingHints(hints);
				g2.setComposite(composite);
				g2.setPaint(paint);
				if (xorColor != null)
					g2.setXORMode(xorColor);
				g2.setStroke(stroke);
				g2.setFont(font);
				g2.setBackground(background);
				execute(g2);
			} finally {
				g2.dispose();
			}
		}

		/** Makes the call on a Graphics2D that has this instruction's state. */
		protected abstract void execute(Graphics2D g);

		/** @return what was called, for example "fill(Rectangle2D[x=0, y=0, w=10, h=5])". */
		public String getDescription() {
			return description;
		}

		/** @return the area in device space this call may have painted, or null if unknown. */
		public Rectangle2D getBounds() {
			// Returns a clone, so callers cannot change the recorded bounds.
			return bounds == null ? null : (Rectangle2D) bounds.clone();
		}

		/** @return the stack trace of the call, or null if the writer did not record them. */
		public String getStackTrace() {
			if (trace == null)
				return null;
			// The stack is formatted only when it is asked for.
			StringWriter sw = new StringWriter();
			trace.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		}

		/** @return the state this call was made in, one property per line. */
		public String getState() {
			return "transform: " + transform + "\nclip: " + (clip == null ? "none" : clip.getBounds2D().toString()) + "\npaint: "
					+ paint + (xorColor == null ? "" : "\nXOR mode: " + xorColor) + "\ncomposite: " + describe(composite) + "\nstroke: "
					+ describe(stroke) + "\nfont: " + font + "\nbackground: " + background + "\nhints: " + hints;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * The starting clip is a square from -100000 to 100000 on both axes. Because the clip starts
	 * non-null, recorded bounds are always intersected with it until setClip(null) or clip(null)
	 * removes it.
	 */
	private static final Rectangle UNBOUNDED = new Rectangle(-100000, -100000, 200000, 200000);

	/**
	 * Shared by every writer made by create(); it is a synchronized list, and getInstructions
	 * locks it while copying.
	 */
	private final List<Instruction> instructions;
	private final boolean recordStackTraces;
	/**
	 * A 1x1 image's graphics, used only for font metrics and, when headless, for the device
	 * configuration.
	 */
	private final Graphics2D scratch;

	/**
	 * Maps user space to device space (the first writer's coordinates); translate, rotate, scale
	 * and shear change it in place.
	 */
	private AffineTransform transform = new AffineTransform();
	/** The clip in device space. */
	private Shape clip = UNBOUNDED;
	private Paint paint = Color.black;
	/**
	 * Kept apart from paint, so getColor still returns the last Color after a non-Color paint is
	 * set.
	 */
	private Color color = Color.black;
	private Color xorColor = null;
	private Composite composite = AlphaComposite.SrcOver;
	private Stroke stroke = new BasicStroke();
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	private RenderingHints hints = new RenderingHints(null);
	private Color background = Color.white;

	/**
	 * @param recordStackTraces true to keep the stack trace of every call, to see what code made
	 *        it.
	 */
	public GraphicsWriter(boolean recordStackTraces) {
		this.recordStackTraces = recordStackTraces;
		this.instructions = Collections.synchronizedList(new ArrayList<Instruction>());
		this.scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	}

	/**
	 * Serves create(): the state is copied, with the transform and hints duplicated because they
	 * are changed in place, while the instruction list and scratch graphics are shared so the
	 * child's calls land in the same recording.
	 */
	private GraphicsWriter(GraphicsWriter g) {
		recordStackTraces = g.recordStackTraces;
		instructions = g.instructions;
		scratch = g.scratch;
		transform = new AffineTransform(g.transform);
		clip = g.clip;
		paint = g.paint;
		color = g.color;
		xorColor = g.xorColor;
		composite = g.composite;
		stroke = g.stroke;
		font = g.font;
		hints = (RenderingHints) g.hints.clone();
		background = g.background;
	}

	/** @return a copy of the instructions recorded so far, in the order they were made. */
	public List<Instruction> getInstructions() {
		// Copying a synchronized list must hold its lock, or a concurrent add could break the
		// copy.
		synchronized (instructions) {
			return new ArrayList<Instruction>(instructions);
		}
	}

	/** @return the union of the bounds of all instructions, or null if none has bounds. */
	public Rectangle2D getBounds() {
		// Each r is already a clone, so adding into the first one changes no instruction. Empty
		// bounds, such as those of images of unknown size, are skipped.
		Rectangle2D sum = null;
		for (Instruction i : getInstructions()) {
			Rectangle2D r = i.getBounds();
			if (r == null || r.isEmpty())
				continue;
			if (sum == null)
				sum = r;
			else
				sum.add(r);
		}
		return sum;
	}

	/**
	 * Rectangles fall through to their own toString, which already gives x, y, width and height.
	 * Other shapes show only their class and bounds, and lines show their end points, since a
	 * line's bounds lose its direction.
	 */
	static String describe(Object o) {
		if (o instanceof AlphaComposite) {
			AlphaComposite a = (AlphaComposite) o;
			return "AlphaComposite[rule=" + a.getRule() + ", alpha=" + a.getAlpha() + "]";
		} else if (o instanceof BasicStroke) {
			BasicStroke s = (BasicStroke) o;
			return "BasicStroke[width=" + s.getLineWidth() + ", cap=" + s.getEndCap() + ", join=" + s.getLineJoin() + "]";
		} else if (o instanceof Line2D) {
			Line2D l = (Line2D) o;
			return "Line2D[" + l.getX1() + ", " + l.getY1() + ", " + l.getX2() + ", " + l.getY2() + "]";
		} else if (o instanceof Shape && !(o instanceof Rectangle2D)) {
			return o.getClass().getSimpleName() + "[bounds=" + ((Shape) o).getBounds2D() + "]";
		}
		return String.valueOf(o);
	}

	private void add(Instruction i) {
		instructions.add(i);
	}

	// ---------- shapes

	private void drawShape(String description, final Shape s) {
		// Stroke bounds include the line width; e.g. drawLine(0, 0, 10, 0) with the default
		// 1-pixel square-capped stroke gives (-0.5, -0.5, 11, 1). If the stroke cannot outline the
		// shape, the bare shape's bounds are used.
		Shape stroked;
		try {
			stroked = stroke.createStrokedShape(s);
		} catch (RuntimeException e) {
			stroked = s;
		}
		add(new Instruction(this, description, stroked.getBounds2D()) {
			protected void execute(Graphics2D g) {
				// The shape, not its stroked outline, is replayed, so the target applies the
				// recorded stroke itself.
				g.draw(s);
			}
		});
	}

	private void fillShape(String description, final Shape s) {
		add(new Instruction(this, description, s.getBounds2D()) {
			protected void execute(Graphics2D g) {
				g.fill(s);
			}
		});
	}

	@Override
	public void draw(Shape s) {
		drawShape("draw(" + describe(s) + ")", copy(s));
	}

	@Override
	public void fill(Shape s) {
		fillShape("fill(" + describe(s) + ")", copy(s));
	}

	/** Shapes may be changed by the caller after the call, so a copy is kept. */
	private static Shape copy(Shape s) {
		// Rectangles are cloned to keep their type for describe and replay; other shapes become a
		// Path2D holding the same outline.
		if (s instanceof Rectangle2D)
			return (Shape) ((Rectangle2D) s).clone();
		return new Path2D.Double(s);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		drawShape("drawLine(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 + ")", new Line2D.Float(x1, y1, x2, y2));
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		// Negative sizes record nothing, matching Graphics, which draws nothing for them.
		if (width < 0 || height < 0)
			return;
		drawShape("drawRect(" + x + ", " + y + ", " + width + ", " + height + ")", new Rectangle(x, y, width, height));
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		fillShape("fillRect(" + x + ", " + y + ", " + width + ", " + height + ")", new Rectangle(x, y, width, height));
	}

	@Override
	public void clearRect(final int x, final int y, final int width, final int height) {
		add(new Instruction(this, "clearRect(" + x + ", " + y + ", " + width + ", " + height + ")", new Rectangle(x, y, width,
				height)) {
			protected void execute(Graphics2D g) {
				// Replayed as clearRect itself, so it fills with the recorded background.
				g.clearRect(x, y, width, height);
			}
		});
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		drawShape("drawRoundRect(" + x + ", " + y + ", " + width + ", " + height + ", " + arcWidth + ", " + arcHeight + ")",
				new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fillShape("fillRoundRect(" + x + ", " + y + ", " + width + ", " + height + ", " + arcWidth + ", " + arcHeight + ")",
				new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		drawShape("drawOval(" + x + ", " + y + ", " + width + ", " + height + ")", new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		fillShape("fillOval(" + x + ", " + y + ", " + width + ", " + height + ")", new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		drawShape("drawArc(" + x + ", " + y + ", " + width + ", " + height + ", " + startAngle + ", " + arcAngle + ")",
				new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// The fill uses a pie arc, so the filled area includes the wedge to the center, while
		// drawArc draws only the open curve.
		fillShape("fillArc(" + x + ", " + y + ", " + width + ", " + height + ", " + startAngle + ", " + arcAngle + ")",
				new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	private static Path2D polyline(int[] xPoints, int[] yPoints, int nPoints, boolean close) {
		// The path is built from the arrays at call time, so later changes to the caller's arrays
		// do not reach the recording; zero points give an empty path.
		Path2D.Float path = new Path2D.Float();
		for (int i = 0; i < nPoints; i++) {
			if (i == 0)
				path.moveTo(xPoints[i], yPoints[i]);
			else
				path.lineTo(xPoints[i], yPoints[i]);
		}
		if (close && nPoints > 0)
			path.closePath();
		return path;
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		drawShape("drawPolyline(" + nPoints + " points)", polyline(xPoints, yPoints, nPoints, false));
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		drawShape("drawPolygon(" + nPoints + " points)", polyline(xPoints, yPoints, nPoints, true));
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fillShape("fillPolygon(" + nPoints + " points)", new Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void copyArea(final int x, final int y, final int width, final int height, final int dx, final int dy) {
		// The bounds cover the destination of the copy, the only area it changes; e.g. copyArea(0,
		// 0, 10, 10, 5, 0) gives (5, 0, 10, 10).
		add(new Instruction(this, "copyArea(" + x + ", " + y + ", " + width + ", " + height + ", " + dx + ", " + dy + ")",
				new Rectangle(x + dx, y + dy, width, height)) {
			protected void execute(Graphics2D g) {
				g.copyArea(x, y, width, height, dx, dy);
			}
		});
	}

	// ---------- text

	private Rectangle2D getTextBounds(String s, float x, float y) {
		// String bounds are relative to the baseline origin, so their y is negative by about the
		// ascent; shifting by x and y places them where the text lands. They are measured with the
		// writer's font.
		Rectangle2D r = font.getStringBounds(s, getFontRenderContext());
		r.setRect(r.getX() + x, r.getY() + y, r.getWidth(), r.getHeight());
		return r;
	}

	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	@Override
	public void drawString(final String str, final float x, final float y) {
		// Null text fails now, at the drawing call, rather than later during replay.
		if (str == null)
			throw new NullPointerException();
		add(new Instruction(this, "drawString(\"" + str + "\", " + x + ", " + y + ")", getTextBounds(str, x, y)) {
			protected void execute(Graphics2D g) {
				g.drawString(str, x, y);
			}
		});
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, final float x, final float y) {
		// the iterator can't be read twice, so its text and attributes are copied
		final AttributedString copy = new AttributedString(iterator);
		// The plain text serves only the description and the bounds, and the bounds use the
		// writer's font, not the iterator's font attributes.
		StringBuffer text = new StringBuffer();
		for (char c = iterator.first(); c != AttributedCharacterIterator.DONE; c = iterator.next())
			text.append(c);
		add(new Instruction(this, "drawString(AttributedCharacterIterator \"" + text + "\", " + x + ", " + y + ")",
				getTextBounds(text.toString(), x, y)) {
			protected void execute(Graphics2D g) {
				g.drawString(copy.getIterator(), x, y);
			}
		});
	}

	@Override
	public void drawGlyphVector(final GlyphVector gv, final float x, final float y) {
		// Visual bounds are relative to the vector's origin, so they are moved to x, y.
		Rectangle2D r = gv.getVisualBounds();
		r.setRect(r.getX() + x, r.getY() + y, r.getWidth(), r.getHeight());
		add(new Instruction(this, "drawGlyphVector(" + gv.getNumGlyphs() + " glyphs, " + x + ", " + y + ")", r) {
			protected void execute(Graphics2D g) {
				g.drawGlyphVector(gv, x, y);
			}
		});
	}

	// ---------- images

	private static Rectangle2D imageBounds(Image img, int x, int y) {
		// An image not yet loaded reports -1; that becomes an empty size, so its instruction is
		// left out of getBounds.
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		return new Rectangle(x, y, Math.max(0, w), Math.max(0, h));
	}

	private static String describe(Image img) {
		return img.getClass().getSimpleName() + "[" + img.getWidth(null) + "x" + img.getHeight(null) + "]";
	}

	@Override
	public boolean drawImage(final Image img, final AffineTransform xform, ImageObserver obs) {
		if (img == null)
			return true;
		// The transform is copied because the caller may change it afterwards; the observer is
		// dropped, and replay passes null.
		final AffineTransform t = xform == null ? new AffineTransform() : new AffineTransform(xform);
		add(new Instruction(this, "drawImage(" + describe(img) + ", " + t + ")", t.createTransformedShape(imageBounds(img, 0, 0))
				.getBounds2D()) {
			protected void execute(Graphics2D g) {
				g.drawImage(img, t, null);
			}
		});
		return true;
	}

	@Override
	public void drawImage(final BufferedImage img, final BufferedImageOp op, final int x, final int y) {
		if (img == null)
			return;
		// With an op, the filtered image's bounds at the origin are used, since the op may change
		// the size, and they are then moved to x, y.
		Rectangle2D r = op == null ? imageBounds(img, x, y) : op.getBounds2D(img);
		if (op != null)
			r.setRect(r.getX() + x, r.getY() + y, r.getWidth(), r.getHeight());
		add(new Instruction(this, "drawImage(" + describe(img) + ", " + op + ", " + x + ", " + y + ")", r) {
			protected void execute(Graphics2D g) {
				g.drawImage(img, op, x, y);
			}
		});
	}

	@Override
	public void drawRenderedImage(final RenderedImage img, AffineTransform xform) {
		if (img == null)
			return;
		final AffineTransform t = xform == null ? new AffineTransform() : new AffineTransform(xform);
		// A rendered image may start at a non-zero minimum x and y, and the bounds keep that
		// offset.
		Rectangle r = new Rectangle(img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight());
		add(new Instruction(this, "drawRenderedImage(" + img.getClass().getSimpleName() + ", " + t + ")", t
				.createTransformedShape(r).getBounds2D()) {
			protected void execute(Graphics2D g) {
				g.drawRenderedImage(img, t);
			}
		});
	}

	@Override
	public void drawRenderableImage(final RenderableImage img, AffineTransform xform) {
		if (img == null)
			return;
		final AffineTransform t = xform == null ? new AffineTransform() : new AffineTransform(xform);
		Rectangle2D r = new Rectangle2D.Float(img.getMinX(), img.getMinY(), img.getWidth(), img.getHeight());
		add(new Instruction(this, "drawRenderableImage(" + img.getClass().getSimpleName() + ", " + t + ")", t
				.createTransformedShape(r).getBounds2D()) {
			protected void execute(Graphics2D g) {
				g.drawRenderableImage(img, t);
			}
		});
	}

	@Override
	public boolean drawImage(final Image img, final int x, final int y, ImageObserver observer) {
		if (img == null)
			return true;
		add(new Instruction(this, "drawImage(" + describe(img) + ", " + x + ", " + y + ")", imageBounds(img, x, y)) {
			protected void execute(Graphics2D g) {
				g.drawImage(img, x, y, null);
			}
		});
		return true;
	}

	@Override
	public boolean drawImage(final Image img, final int x, final int y, final int width, final int height, ImageObserver observer) {
		if (img == null)
			return true;
		add(new Instruction(this, "drawImage(" + describe(img) + ", " + x + ", " + y + ", " + width + ", " + height + ")",
				new Rectangle(x, y, width, height)) {
			protected void execute(Graphics2D g) {
				g.drawImage(img, x, y, width, height, null);
			}
		});
		return true;
	}

	@Override
	public boolean drawImage(final Image img, final int x, final int y, final Color bgcolor, ImageObserver observer) {
		if (img == null)
			return true;
		add(new Instruction(this, "drawImage(" + describe(img) + ", " + x + ", " + y + ", " + bgcolor + ")", imageBounds(img, x, y)) {
			protected void execute(Graphics2D g) {
				g.drawImage(img, x, y, bgcolor, null);
			}
		});
		return true;
	}

	@Override
	public boolean drawImage(final Image img, final int x, final int y, final int width, final int height, final Color bgcolor,
			ImageObserver observer) {
		if (img == null)
			return true;
		add(new Instruction(this, "drawImage(" + describe(img) + ", " + x + ", " + y + ", " + width + ", " + height + ", "
				+ bgcolor + ")", new Rectangle(x, y, width, height)) {
			protected void execute(Graphics2D g) {
				g.drawImage(img, x, y, width, height, bgcolor, null);
			}
		});
		return true;
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	@Override
	public boolean drawImage(final Image img, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1,
			final int sy1, final int sx2, final int sy2, final Color bgcolor, ImageObserver observer) {
		if (img == null)
			return true;
		// Adding the second corner to an empty rectangle at the first gives correct bounds in
		// either order; e.g. dx1 = 10 and dx2 = 0 give x 0 and width 10.
		Rectangle r = new Rectangle(dx1, dy1, 0, 0);
		r.add(dx2, dy2);
		add(new Instruction(this, "drawImage(" + describe(img) + ", dest [" + dx1 + ", " + dy1 + ", " + dx2 + ", " + dy2
				+ "], source [" + sx1 + ", " + sy1 + ", " + sx2 + ", " + sy2 + "]" + (bgcolor == null ? "" : ", " + bgcolor) + ")", r) {
			protected void execute(Graphics2D g) {
				g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, null);
			}
		});
		return true;
	}

	// ---------- state

	@Override
	public Graphics create() {
		// The new writer starts with this one's state and records into the same list.
		return new GraphicsWriter(this);
	}

	/**
	 * Nothing is released, because the scratch graphics is shared by every writer from the same
	 * root.
	 */
	@Override
	public void dispose() {
	}

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		// As in Graphics2D.hit, the test is made in device space: the shape is stroked if asked,
		// then transformed, then intersected with rect.
		if (onStroke)
			s = stroke.createStrokedShape(s);
		s = transform.createTransformedShape(s);
		return s.intersects(rect);
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		// With a screen, its default configuration is returned; when headless, the scratch image's
		// configuration is returned instead.
		if (!GraphicsEnvironment.isHeadless())
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		return scratch.getDeviceConfiguration();
	}

	@Override
	public void setComposite(Composite comp) {
		if (comp == null)
			throw new IllegalArgumentException("null composite");
		composite = comp;
	}

	@Override
	public Composite getComposite() {
		return composite;
	}

	@Override
	public void setPaint(Paint paint) {
		// A null paint is ignored and leaves the paint as it was; color changes only when the new
		// paint is a Color.
		if (paint == null)
			return;
		this.paint = paint;
		if (paint instanceof Color)
			color = (Color) paint;
	}

	@Override
	public Paint getPaint() {
		return paint;
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		if (c == null)
			return;
		color = c;
		paint = c;
	}

	@Override
	public void setPaintMode() {
		xorColor = null;
	}

	@Override
	public void setXORMode(Color c1) {
		xorColor = c1;
	}

	@Override
	public void setStroke(Stroke s) {
		if (s == null)
			throw new IllegalArgumentException("null stroke");
		stroke = s;
	}

	@Override
	public Stroke getStroke() {
		return stroke;
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		hints.put(hintKey, hintValue);
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		// Replaces all hints, unlike addRenderingHints, which merges them.
		this.hints = new RenderingHints(null);
		this.hints.putAll(hints);
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		this.hints.putAll(hints);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	@Override
	public void setBackground(Color color) {
		background = color;
	}

	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public Font getFont() {
		return font;
	}

	@Override
	public void setFont(Font font) {
		if (font != null)
			this.font = font;
	}

	@Override
	public FontMetrics getFontMetrics(Font f) {
		return scratch.getFontMetrics(f);
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		// Keeps the scale and shear of the transform and drops the translation; e.g. after
		// translate(50, 0) and scale(2, 2), the context holds a plain 2x scale.
		AffineTransform t = new AffineTransform(transform.getScaleX(), transform.getShearY(), transform.getShearX(), transform
				.getScaleY(), 0, 0);
		Object aa = hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
		Object fm = hints.get(RenderingHints.KEY_FRACTIONALMETRICS);
		// Missing hints fall back to their default values.
		return new FontRenderContext(t, aa == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT : aa,
				fm == null ? RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT : fm);
	}

	@Override
	public void translate(int x, int y) {
		transform.translate(x, y);
	}

	@Override
	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	@Override
	public void rotate(double theta) {
		transform.rotate(theta);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	@Override
	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	@Override
	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	@Override
	public void transform(AffineTransform tx) {
		transform.concatenate(tx);
	}

	@Override
	public void setTransform(AffineTransform tx) {
		// The transform is copied so that later in-place changes and the caller's object stay
		// independent.
		transform = new AffineTransform(tx);
	}

	@Override
	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	// ---------- clip (kept in device space)

	/**
	 * Transforms a shape; a rectangle stays a rectangle when the transform only moves and scales.
	 */
	private static Shape transform(AffineTransform t, Shape s) {
		// Rectangles under a shear-free transform are mapped corner by corner, so they stay
		// rectangles. When every number is whole, the result is an integer Rectangle, so clip can
		// use Rectangle.intersection; e.g. (0, 0, 10, 5) under a scale of 2 and a shift of 3 on x
		// gives Rectangle(3, 0, 20, 10).
		if (s instanceof Rectangle2D && t.getShearX() == 0 && t.getShearY() == 0) {
			Rectangle2D r = (Rectangle2D) s;
			double x1 = r.getMinX() * t.getScaleX() + t.getTranslateX();
			double x2 = r.getMaxX() * t.getScaleX() + t.getTranslateX();
			double y1 = r.getMinY() * t.getScaleY() + t.getTranslateY();
			double y2 = r.getMaxY() * t.getScaleY() + t.getTranslateY();
			// min and abs keep the width and height positive under a negative scale, such as a
			// flip.
			Rectangle2D.Double d = new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
			if (d.x == Math.floor(d.x) && d.y == Math.floor(d.y) && d.width == Math.floor(d.width) && d.height == Math.floor(d.height))
				return new Rectangle((int) d.x, (int) d.y, (int) d.width, (int) d.height);
			return d;
		}
		return t.createTransformedShape(s);
	}

	@Override
	public Shape getClip() {
		if (clip == null)
			return null;
		try {
			// The clip is mapped back into user space through the inverse; a transform that cannot
			// be inverted, such as a scale of 0, gives null.
			return transform(transform.createInverse(), clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	@Override
	public Rectangle getClipBounds() {
		Shape s = getClip();
		return s == null ? null : s.getBounds();
	}

	@Override
	public void setClip(Shape s) {
		// The clip is converted to device space now, so later transform changes do not move it;
		// null removes the clip.
		clip = s == null ? null : transform(transform, s);
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	@Override
	public void clip(Shape s) {
		// clip(null) clears the clip, as setClip(null) does.
		if (s == null) {
			clip = null;
			return;
		}
		Shape device = transform(transform, s);
		if (clip == null) {
			// With no clip yet, the new shape becomes the clip.
			clip = device;
		} else if (clip instanceof Rectangle && device instanceof Rectangle) {
			Rectangle r = ((Rectangle) clip).intersection((Rectangle) device);
			// Disjoint rectangles intersect to a negative size, which is clamped to 0; e.g. (0, 0,
			// 10, 10) and (20, 0, 10, 10) give width 0.
			r.setSize(Math.max(0, r.width), Math.max(0, r.height));
			clip = r;
		} else if (clip instanceof Rectangle2D && device instanceof Rectangle2D) {
			// Mixed integer and double rectangles use the double intersection, clamped the same
			// way.
			Rectangle2D r = ((Rectangle2D) clip).createIntersection((Rectangle2D) device);
			r.setRect(r.getX(), r.getY(), Math.max(0, r.getWidth()), Math.max(0, r.getHeight()));
			clip = r;
		} else {
			// Other shapes are intersected as areas; a rectangular result is stored as its bounds,
			// so later clips can take the rectangle paths again.
			Area a = new Area(clip);
			a.intersect(new Area(device));
			clip = a.isRectangular() ? (Shape) a.getBounds2D() : a;
		}
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		// The rectangle is taken in user space and intersected with the current clip, unlike
		// setClip, which replaces the clip.
		clip(new Rectangle(x, y, width, height));
	}
}
