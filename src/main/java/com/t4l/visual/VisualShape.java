/*
 * Draws a stored shape with an optional fill and a round-jointed outline, all kept as values. The
 * shape itself defines the bounds, so setBounds reshapes it instead of storing a rectangle, and
 * the outline with effects adds the stroked area for bounding boxes.
 */
package com.t4l.visual;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * A shape on a canvas, filled and outlined with a stroke.
 */
public class VisualShape extends VisualMember implements Fillable, HasOptionalFill {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "shape";
	public static final String SHAPE_KEY = "shape";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill-active";
	public static final String STROKE_PAINT_KEY = "stroke-paint";
	public static final String STROKE_WIDTH_KEY = "stroke-width";
	public static final String STROKE_ACTIVE_KEY = "stroke-active";

	/** A shape member without a shape (one is given by its values). */
	public VisualShape() {
	}

	public VisualShape(Shape shape) {
		setShape(shape);
	}

	public VisualShape(VisualShape other) {
		assignMember(other, false);
	}

	/** Creates a shape member from the ID and values read from XML. */
	public VisualShape(DocumentAttributes attr) {
		super(attr);
	}

	public DocumentNode cloneNode() {
		return new VisualShape(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	/** The shape, in this member's own space. */
	public Shape getShape() {
		Shape s = (Shape) getValue(SHAPE_KEY);
		return s == null ? new Path2D.Float() : s;
	}

	public void setShape(Shape shape) {
		// The shape is copied into a float path, so later changes to the caller's shape do not
		// reach this member.
		setValue(SHAPE_KEY, new Path2D.Float(shape));
	}

	/** The bounds of the shape. */
	public Rectangle2D getBounds() {
		return getShape().getBounds2D();
	}

	/** Stretches the shape so that its bounds become the given rectangle. */
	public void setBounds(Rectangle2D r) {
		Rectangle2D b = getBounds();
		// A flat or empty shape is left alone, since no scaling can stretch a zero width or height
		// to the target.
		if (b.getWidth() == 0 || b.getHeight() == 0)
			return;
		// For shape bounds of 10 by 10 at the origin and a target of 20 by 40, the shape is scaled
		// by 2 across and 4 down.
		AffineTransform t = AffineTransformUtils.createTransform(b, r);
		setShape(t.createTransformedShape(getShape()));
	}

	public Shape getUntransformedOutline(boolean includeEffects) {
		Shape s = getShape();
		if (!includeEffects || !isStrokeActive())
			return s;
		// With effects the outline is the shape plus its stroked area, so a 10 by 10 square with a
		// stroke of width 4 has bounds of 14 by 14.
		Path2D.Float p = new Path2D.Float(s);
		p.append(getStroke().createStrokedShape(s), false);
		return p;
	}

	//==================== fill and stroke

	/** The paint inside the shape, or null. */
	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint p) {
		setValue(FILL_KEY, p);
	}

	public boolean isFillActive() {
		// An absent value counts as active, here and for the stroke.
		return !Boolean.FALSE.equals(getValue(FILL_ACTIVE_KEY));
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, Boolean.valueOf(b));
	}

	/** The paint of the outline; black when none was set. */
	public Paint getStrokePaint() {
		Paint p = (Paint) getValue(STROKE_PAINT_KEY);
		return p == null ? Color.black : p;
	}

	public void setStrokePaint(Paint p) {
		setValue(STROKE_PAINT_KEY, p);
	}

	/** The stroke of the outline: a plain stroke of the stroke width. */
	public Stroke getStroke() {
		Number w = (Number) getValue(STROKE_WIDTH_KEY);
		return new BasicStroke(w == null ? 1f : w.floatValue(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	/** Takes the width of the stroke (other strokes than BasicStroke count as width 1). */
	public void setStroke(Stroke s) {
		// Only the width is kept; dashes, caps and joins are lost, and getStroke always rebuilds
		// round caps and joins.
		float w = s instanceof BasicStroke ? ((BasicStroke) s).getLineWidth() : 1f;
		setValue(STROKE_WIDTH_KEY, Float.valueOf(w));
	}

	public boolean isStrokeActive() {
		return !Boolean.FALSE.equals(getValue(STROKE_ACTIVE_KEY));
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, Boolean.valueOf(b));
	}

	protected void paintMember(Graphics2D g, float tick, boolean preview) {
		Shape s = getShape();
		Paint old = g.getPaint();
		Paint fill = getFill();
		// The fill is painted before the stroke so the outline lies on top; both need their active
		// flag, and the fill also needs a paint.
		if (fill != null && isFillActive()) {
			g.setPaint(fill);
			g.fill(s);
		}
		if (isStrokeActive()) {
			Stroke oldStroke = g.getStroke();
			g.setPaint(getStrokePaint());
			g.setStroke(getStroke());
			g.draw(s);
			g.setStroke(oldStroke);
		}
		// The caller's paint and stroke are restored so members painted afterwards are unaffected.
		g.setPaint(old);
	}
}
