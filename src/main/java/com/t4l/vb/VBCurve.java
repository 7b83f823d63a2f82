/*
 * Stores an editable curve as integer points with one Joint per point, and builds a Hermite-arc
 * outline that is filled and framed when painted. getShape sets up one HermiticArc per point and
 * passes them to CurvePathIterator to fill a GeneralPath. getBounds flattens that path and widens
 * it by the stroke width. Both results are cached. Every method that changes points, joints,
 * closure, stroke or bounds calls recalculate, so the next getShape or getBounds call rebuilds
 * them. writeObject and readObject must keep the same field order.
 */
package com.t4l.vb;

import com.bric.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**A multi-point curve made of Hermite arcs between its points, with a fill and a framing stroke.
 * @deprecated
 */
@Deprecated
public class VBCurve extends VBFrameComponent implements java.io.Serializable, javax.swing.tree.TreeNode {
	private static final long serialVersionUID = -957195739775490732L;

	/**
	 * Shared by every curve and used only as the path transform in getBounds, so changing it would
	 * skew the bounds of every curve.
	 */
	public static final java.awt.geom.AffineTransform IDENTITY = new java.awt.geom.AffineTransform();

	public static final String FINISHED = "FINISHED";

	/**
	 * The arrays can be longer than npoints because addPoint grows them ahead. Only the first
	 * npoints entries belong to the curve.
	 */
	public int[] xpoints = new int[0];
	public int[] ypoints = new int[0];
	/**Default npoints is 0*/
	public int npoints = 0;
	/**@see com.bric.Joint*/
	public Joint[] joint = {}; 
	/**Cached shape; null until it is computed again.*/
	protected transient Shape cachedShape;
	/**Cached bounds; null until they are computed again.*/
	protected transient java.awt.Rectangle cachedBounds = null;
	/**null if no fill, Color if uniform, or GradientPaint if gradient*/
	public Paint fill = java.awt.Color.white;
	/**Whether the last point connects back to the first.*/
	protected boolean closed = false;
	/**The bounds are widened by half the stroke width on each side.*/
	protected float strokeWidth = 1;
	/**Arc segments reused when building the shape.*/
	private HermiticArc[] arcs = {};

	/**
	 * The transform comes from getTransform applied to a new identity transform. The name comes
	 * from toString, so an unnamed curve becomes "Untitled".
	 */
	public VisualMember convertToVisualMember() {
		VisualShape vs = new VisualShape(getShape());
		vs.setStroke(new BasicStroke(getStrokeWidth()));
		vs.setFill(fill);
		vs.setStrokePaint(frame);
		vs.setTransform(getTransform(new AffineTransform()));
		vs.setName(toString());
		return vs;
	}

	public Color frame = Color.black;

	/**
	 * The leading float is ignored by readObject, but it keeps the stream layout fixed. Any new
	 * field must be added here and in readObject at the same position.
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.writeFloat(2.0005f); //version number

		out.writeObject(frame);
		out.writeFloat(strokeWidth);

		out.writeObject(xpoints);
		out.writeObject(ypoints);
		out.writeInt(npoints);
		out.writeObject(joint);
		out.writeObject(fill);
		out.writeBoolean(closed);
		out.writeObject(getValue("FINISHED"));
	}
	/**
	 * Fields left out of the stream, such as arcs and the caches, keep Java defaults here rather
	 * than their initializers.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
		in.readFloat(); //version number

		frame = (Color)in.readObject();
		strokeWidth = in.readFloat();
		xpoints = (int[])in.readObject();
		ypoints = (int[])in.readObject();
		npoints = in.readInt();
		joint = (Joint[])in.readObject();
		fill = (Paint)in.readObject();
		closed = in.readBoolean();
		setValue("FINISHED", in.readObject());
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * The caches are cleared only when the closed state actually changes.
	 */
	public void setClosed(boolean value) {
		if (closed!=value) {
			recalculate();
			closed = value;
		}
	}

	/**@param c the curve to copy.*/
	public VBCurve(final VBCurve c) {
		assign(c);
	}

	/**
	 * super.assign runs first. The rest of the copy runs through runInEventDispatchThread with
	 * forceNow set to true.
	 */
	public void assign(final VBFrameComponent who) {
		if (!(who instanceof VBCurve)) throw new RuntimeException("Illegal attempt to assign a "+who.getClass().getName()+" to a VBCurve.");
		super.assign(who);
		
		//the copy is done on the event dispatch thread
		Runnable runnable = new Runnable() {
			public void run() {
				setValue("FINISHED", who.getValue("FINISHED"));

				final VBCurve source = (VBCurve)who;

				uniqueID = who.getUniqueID();
				linkID = who.getLinkID();

				// The new arrays take the source's capacity. Only the first npoints slots are
				// copied, so the extra slots stay zero or null.
				xpoints = new int[source.xpoints.length];
				ypoints = new int[source.xpoints.length];

				joint = new Joint[source.xpoints.length];

				npoints = source.npoints;
				for (int i = 0; i < source.npoints; i++) {
					xpoints[i] = source.xpoints[i];
					ypoints[i] = source.ypoints[i];
					// Each joint is a new Joint object built from the source joint, so the two
					// curves do not share Joint instances.
					joint[i] = new Joint(source.joint[i]);
				}
				closed = source.closed;
				// Fill and frame are shared by reference. Color and GradientPaint are immutable,
				// so sharing them is harmless.
				fill = source.fill;
				frame = source.frame;
				strokeWidth = source.strokeWidth;

				setValue(PARENT, source.getValue(PARENT));
				recalculate();
				if (source.getValue(NAME) != null) setValue(NAME, source.getValue(NAME));
			}
		};
		runInEventDispatchThread(runnable, true);
	}

	/**@deprecated*/
	@Deprecated
	public static void runInEventDispatchThread(Runnable runnable, boolean forceNow) {
		// On the dispatch thread the runnable runs at once. Otherwise, with forceNow, it goes
		// through MiscAWT.invokeAndWait. If that throws, it is queued with invokeLater and may
		// finish after this method returns.
		if (javax.swing.SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			if (forceNow) {
				try {
					MiscAWT.invokeAndWait(runnable);
				} catch (Exception e) {
					MiscAWT.invokeLater(runnable);
				}
			} else {
				MiscAWT.invokeLater(runnable);
			}
		}
	}

	protected static Icon imageIcon;
	public Icon getIcon() {
		// The icon is loaded once into a static field shared by every VBCurve, then reused.
		if (imageIcon==null) imageIcon = new ImageIcon(getClass().getResource("images/fl_shapeobject.png"));
		return imageIcon;
	}
	public java.lang.Object clone() {
		return new VBCurve(this);
	}

	public void translate(int dx, int dy) {
		super.translate(dx, dy);
		for (int i = 0; i < npoints; i++) {
			xpoints[i] += dx;
			ypoints[i] += dy;
		}
		// GradientPaint cannot be changed, so a new one is built with shifted endpoints. The
		// endpoints are truncated to int first, so (10.7, 5.2) moved by (3, 0) becomes (13, 5).
		if (fill instanceof GradientPaint) {
			GradientPaint f = (GradientPaint)fill;
			Point p1 = new Point((int)f.getPoint1().getX(), (int)f.getPoint1().getY());
			Point p2 = new Point((int)f.getPoint2().getX(), (int)f.getPoint2().getY());
			p1.translate(dx, dy);
			p2.translate(dx, dy);
			fill = new GradientPaint(p1, f.getColor1(), p2, f.getColor2(), f.isCyclic());
		}
		recalculate();
	}

	public void setBounds(java.awt.Rectangle r) {
		java.awt.Rectangle oldR = getBounds();
		for (int i = 0; i < npoints; i++) {
			// Each coordinate is mapped linearly from the old bounds to r, then rounded. With old
			// x 0 and width 100, and new x 50 and width 200, a point at x 25 becomes 25*200/100+50
			// = 100.
			xpoints[i] = (int)(0.5 + (float)((float)xpoints[i] - oldR.x) * r.width / oldR.width + r.x);
			ypoints[i] = (int)(0.5 + (float)((float)ypoints[i] - oldR.y) * r.height / oldR.height + r.y);
			// Joint handles are relative offsets, so they are only scaled by the size ratio, not
			// shifted.
			float dx1 = joint[i].dx1 * r.width / oldR.width;
			float dy1 = joint[i].dy1 * r.height / oldR.height;
			float dx2 = joint[i].dx2 * r.width / oldR.width;
			float dy2 = joint[i].dy2 * r.height / oldR.height;
			joint[i] = new Joint(dx1, dy1, dx2, dy2);
		}
		if (fill instanceof GradientPaint) {
			Point p1 = new Point((int)(0.5+((GradientPaint)fill).getPoint1().getX()), (int)(0.5+((GradientPaint)fill).getPoint1().getY()));
			Point p2 = new Point((int)(0.5+((GradientPaint)fill).getPoint2().getX()), (int)(0.5+((GradientPaint)fill).getPoint2().getY()));
			p1.x = (int)(0.5 + (float)((float)p1.x - oldR.x) * r.width / oldR.width + r.x);
			p1.y = (int)(0.5 + (float)((float)p1.y - oldR.y) * r.height / oldR.height + r.y );
			p2.x = (int)(0.5 + (float)((float)p2.x - oldR.x) * r.width / oldR.width + r.x);
			p2.y = (int)(0.5 + (float)((float)p2.y - oldR.y) * r.height / oldR.height + r.y );
			GradientPaint old = (GradientPaint)fill;
			fill = new GradientPaint(p1, old.getColor1(), p2, old.getColor2(), old.isCyclic());
		}
		// The stroke is scaled by both ratios together. Doubling both width and height turns a
		// stroke of 1 into 4.
		strokeWidth = strokeWidth * r.width / oldR.width * r.height / oldR.height;
		recalculate();
	}
	/**Add a single point to the curve, growing the point and joint arrays as needed.*/
	public void addPoint (int x, int y) {
		// When the arrays are full, capacity grows to (npoints+1)*2: from 0 to 2, then from 2 to
		// 6, then from 6 to 14.
		if (xpoints.length == npoints) {
			int[] grown = new int[(npoints + 1)*2];
			System.arraycopy(xpoints, 0, grown, 0, xpoints.length);
			xpoints = grown;
			grown = new int[(npoints + 1)*2];
			System.arraycopy(ypoints, 0, grown, 0, ypoints.length);
			ypoints = grown;
		}
		xpoints[npoints] = x;
		ypoints[npoints] = y;
		npoints++;
		recalculate();
		// The joint array is grown to match xpoints, so the new point at npoints-1 always has a
		// slot for its default Joint.
		if (joint.length < xpoints.length) {
			Joint[] temp2 = new Joint[xpoints.length];
			System.arraycopy(joint, 0, temp2, 0, joint.length);
			joint = temp2;
		}
		joint[npoints - 1] = new Joint();
	}

	public int getHeight() {
		return getBounds().height;
	}
	public int getWidth() {
		return getBounds().width;
	}

	public VBCurve() {
		super();

		// npoints is 0 here, so this creates an empty joint array.
		joint = new Joint [npoints];
		for (int i = 0; i < npoints; i++) {
			joint[i] = new Joint();
		}
		setValue("FINISHED", new Boolean(true));
	}

	/**Compares points, joints, fill, frame, stroke width and closed state, not names.*/
	public boolean equals(Object obj) {
		if (!(obj instanceof VBCurve)) return false;
		VBCurve other = (VBCurve)obj;
		//check points array and frame and fill
		if (npoints != other.npoints) return false;
		for (int i = 0; i < npoints; i++) {
			if (xpoints[i] != other.xpoints[i]) return false;
			if (ypoints[i] != other.ypoints[i]) return false;
			if (!joint[i].equals(other.joint[i])) return false;
		}
		// Gradients are compared by their colors and endpoints only, not by the cyclic flag. Any
		// other fill, including null, must be the same object.
		if (fill instanceof Color && other.fill instanceof Color) {
			if (!fill.equals(other.fill)) return false;
		} else if (fill instanceof GradientPaint && other.fill instanceof GradientPaint) {
			final GradientPaint g1 = (GradientPaint)fill;
			final GradientPaint g2 = (GradientPaint)other.fill;
			if (!g1.getColor1().equals(g2.getColor1())) return false;
			if (!g1.getColor2().equals(g2.getColor2())) return false;
			if (!g1.getPoint1().equals(g2.getPoint1())) return false;
			if (!g1.getPoint2().equals(g2.getPoint2())) return false;
		} else {
			if (fill!=other.fill) return false;
		}
		if (!frame.equals(other.frame)) return false;
		if (strokeWidth != other.strokeWidth) return false;
		if (closed != other.closed) return false;

		return true;
	}

	/**A point hits the curve if it lies inside the shape, or within half the stroke width of it.*/
	public boolean contains(Point p) {
		java.awt.Shape shape = getShape();
		// The second test checks a square of side strokeWidth centred on p. With a width of 4,
		// that square runs from p-2 to p+2 on each axis.
		if (shape.contains(p.getX(), p.getY())) { //1) test interior
			return true;
		} else if (shape.intersects(p.getX()-strokeWidth/2, p.getY()-strokeWidth/2, strokeWidth, strokeWidth)) { //2) test frame
			return true;
		}
		return false;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float value) {
		recalculate();
		strokeWidth = value;
	}

	/**Bounds of the flattened shape, widened by the stroke width, and cached.*/
	public Rectangle getBounds() {
		// getShape resets cachedBounds only when it rebuilds the shape, so a cached rectangle
		// stays valid until recalculate runs.
		if (cachedBounds!=null) return cachedBounds;
		final java.awt.Shape shape = getShape();
		// Flattening with a flatness of 0.1 follows the arcs closely, so control points outside
		// the curve do not inflate the bounds.
		FlatteningPathIterator f = new FlatteningPathIterator(shape.getPathIterator(IDENTITY), 0.1f);
		GeneralPath g = new GeneralPath();
		g.append(f, true);
		Rectangle r = new Rectangle(g.getBounds());
		// The stroke offsets are truncated. A width of 3 moves x back by 1 and adds 3 to the
		// width.
		r.x -= (int)(strokeWidth/2);
		r.width += (int)strokeWidth;
		r.y -= (int)(strokeWidth/2);
		r.height += (int)strokeWidth;
		cachedBounds = r;
		return r;
	}

	public Shape getOutline() {
		return getShape();
	}

	/**Fills the shape and, if the stroke is at least 0.1 wide, draws its frame.*/
	public void paint(java.awt.Graphics g0, boolean topleft) {
		Graphics2D g = (Graphics2D)g0;
		java.awt.geom.AffineTransform oldTransform = g.getTransform();

		if (topleft) {
			Rectangle bounds = getBounds();
			// This replaces the graphics transform rather than composing with it, so the bounds'
			// top-left corner is drawn at the origin.
			g.setTransform(java.awt.geom.AffineTransform.getTranslateInstance(-bounds.x, -bounds.y));
		}
		g.setTransform(getTransform(g.getTransform()));
		java.awt.Stroke oldStroke = g.getStroke();

		final java.awt.Shape guts = getShape();
		g.setPaint(fill);
		g.fill(guts);
		g.setColor(frame);

		// Strokes thinner than 0.1 are not drawn, leaving only the fill.
		if (strokeWidth>=0.1) {
			g.setStroke(new java.awt.BasicStroke((float)strokeWidth, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER));
			g.draw(guts);
		}

		g.setTransform(oldTransform);
		g.setStroke(oldStroke);
	}

	/**
	 * node must be below npoints for the change to affect the shape. Slots beyond that are ignored
	 * by getShape.
	 */
	public void setPoint(int node, int x, int y) {
		recalculate();
		xpoints[node] = x;
		ypoints[node] = y;
	}

	/**Clears the cached shape and bounds.*/
	public void recalculate() {
		cachedShape = null;
		cachedBounds = null;
	}

	/**@return Shape closed or not depending on closed value, but no stroke.*/
	public Shape getShape() {
		if (cachedShape!=null) return cachedShape;

		cachedBounds = null;

		float eCompletion = 1.0f;
		int i = 0;

		// Deserialized curves skip field initializers, so arcs can be null here.
		if (arcs==null) arcs = new HermiticArc[0];
		// The arc array only grows, and existing HermiticArc objects are reused on each rebuild.
		if (arcs.length < npoints) {
			HermiticArc[] newArcs = new HermiticArc[npoints];
			System.arraycopy(arcs, 0, newArcs, 0, arcs.length);
			for (i = arcs.length; i < newArcs.length; i++) newArcs[i] = new HermiticArc();
			arcs = newArcs;
		}

		for (i = 0; i < npoints; i++) {
			// The modulo makes the last arc run from the final point back to point 0.
			int next = (i + 1) % npoints;
			arcs[i].setParameters(xpoints[i], ypoints[i], joint[i], xpoints[next], ypoints[next], joint[next]);
		}

		//an open curve leaves out the arc from the last point back to the first
		if (!closed) eCompletion = (float)(npoints - 1) / (npoints);

		java.awt.geom.PathIterator iterator = new CurvePathIterator(arcs, npoints, eCompletion, closed);
		GeneralPath g = new GeneralPath();

		g.append(iterator, true);

		cachedShape = g;
		return cachedShape;
	}

	public void setJoint(int node, Joint j) {
		// The existing Joint object is kept and updated through blendJoints, with j passed for
		// both arguments and weight 1. The other overload replaces the entry instead.
		joint[node].blendJoints(j, j, 1);
		recalculate();
	}

	public void setJoint(int node, float dx1, float dy1, float dx2, float dy2) {
		joint[node] = new Joint(dx1, dy1, dx2, dy2);
		recalculate();
	}
}
