/*
 * Defines the transition constants and paints any of them at a given progress. paint turns the
 * option into one of the transition's own option constants, handles the endpoints, and then picks
 * a branch by transition key. Each branch builds a transform, a clip shape or an alpha and hands
 * it to draw, which paints one picture on a copy of the graphics. Wipe and wave build their shapes
 * for a rightward move, and orient turns them to the chosen direction, with length and width
 * giving the sizes along and across that move.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import static com.t4l.transition.TransitionOption.*;

/**
 * The transitions of the application and their painting: blends and fades, a dissolve, wipes,
 * pushes, slides, an iris, blinds, zooms, diamonds, a flurry of tiles, a pivot and a wave.
 * Everything is painted with clips, transforms and alpha over the two pictures, so whatever
 * lies under them (a canvas's background fill) shows where neither covers.
 */
public class BricTransitionRenderer {
	/**
	 * The number after each key is the progress at which a still preview is shown; the first
	 * option listed is the default.
	 */
	public static final Transition BLEND = new Transition("bricTransitions.blend", .5f);
	public static final Transition FADE = new Transition("bricTransitions.fade", .3f);
	public static final Transition DISSOLVE = new Transition("bricTransitions.dissolve", .5f);
	public static final Transition WIPE = new Transition("bricTransitions.wipe", .5f, LEFT, RIGHT, UP, DOWN);
	public static final Transition PUSH = new Transition("bricTransitions.push", .5f, LEFT, RIGHT, UP, DOWN);
	public static final Transition SLIDE = new Transition("bricTransitions.slide", .5f, LEFT, RIGHT, UP, DOWN);
	public static final Transition IRIS = new Transition("bricTransitions.iris", .5f, OUT, IN);
	public static final Transition BLINDS = new Transition("bricTransitions.blinds", .5f, HORIZONTAL, VERTICAL);
	public static final Transition ZOOM = new Transition("bricTransitions.zoom", .5f, IN, OUT);
	public static final Transition DIAMONDS = new Transition("bricTransitions.diamonds", .5f);
	public static final Transition FLURRY = new Transition("bricTransitions.flurry", .6f, LEFT, RIGHT);
	public static final Transition PIVOT = new Transition("bricTransitions.pivot", .4f, LEFT, RIGHT);
	public static final Transition WAVE = new Transition("bricTransitions.wave", .5f, LEFT, RIGHT, UP, DOWN);

	/**
	 * This order becomes the order in which TransitionManager offers the transitions.
	 */
	static final Transition[] TRANSITIONS = { BLEND, FADE, DISSOLVE, WIPE, PUSH, SLIDE, IRIS, BLINDS, ZOOM, DIAMONDS,
			FLURRY, PIVOT, WAVE };

	/**
	 * Paints a transition at a progress from 0 to 1, both pictures' top-left corners at (0,0).
	 */
	static void paint(Graphics2D g, Paintable from, Paintable to, Transition t, TransitionOption o, float f) {
		// Both pictures are sized by the first one.
		int w = from.getWidth(), h = from.getHeight();
		// Options are compared by identity below, so an equal copy is swapped for the constant.
		o = o == null ? null : t.getOption(o.getKey());
		if (o == null)
			o = t.getDefaultOption();
		// Progress at or past either end shows a single picture at full opacity without running
		// any branch.
		if (f <= 0) {
			draw(g, from, null, null, 1);
			return;
		} else if (f >= 1) {
			draw(g, to, null, null, 1);
			return;
		}
		// LEFT moves toward -x, RIGHT toward +x, UP toward -y, DOWN toward +y.
		int dx = o == LEFT ? -1 : o == RIGHT ? 1 : 0;
		int dy = o == UP ? -1 : o == DOWN ? 1 : 0;
		// Transitions are matched by key, so an equal copy of a constant, such as one read from a
		// document, selects the same branch.
		if (t.equals(FADE)) {
			if (f < .5f)
				draw(g, from, null, null, 1 - 2 * f);
			else
				draw(g, to, null, null, 2 * f - 1);
		} else if (t.equals(DISSOLVE)) {
			draw(g, from, null, null, 1);
			// Blocks are at least 4 pixels, or a sixtieth of the shorter side: 1200x900 gives 15,
			// and 640x480 gives 8.
			int block = Math.max(4, Math.min(w, h) / 60);
			// The seed depends only on the size, so every frame draws the same random sequence; a
			// block revealed at one progress stays revealed as the progress grows.
			Random r = new Random(w * 31L + h);
			Path2D p = new Path2D.Float();
			for (int y = 0; y < h; y += block) {
				for (int x = 0; x < w; x += block) {
					if (r.nextFloat() < f)
						p.append(new Rectangle2D.Float(x, y, block, block), false);
				}
			}
			draw(g, to, null, p, 1);
		} else if (t.equals(WIPE)) {
			draw(g, from, null, null, 1);
			AffineTransform m = orient(o, w, h);
			// The clip is a rectangle growing along the move, turned by orient; for LEFT with a
			// width of 800 and progress 0.25, it covers x from 600 to 800, so the new picture
			// enters from the right edge.
			draw(g, to, null, m.createTransformedShape(new Rectangle2D.Float(0, 0, length(o, w, h) * f, width(o, w, h))), 1);
		} else if (t.equals(PUSH) || t.equals(SLIDE)) {
			if (t.equals(PUSH))
				draw(g, from, AffineTransform.getTranslateInstance(dx * w * f, dy * h * f), null, 1);
			else
				draw(g, from, null, null, 1);
			draw(g, to, AffineTransform.getTranslateInstance(-dx * w * (1 - f), -dy * h * (1 - f)), null, 1);
		} else if (t.equals(IRIS)) {
			// The largest radius is half the diagonal, so the circle reaches the corners at the
			// end. OUT grows a circle of the new picture, and IN shrinks a circle of the old
			// picture over the new one.
			double radius = Math.hypot(w, h) / 2 * (o == IN ? 1 - f : f);
			Shape circle = new Ellipse2D.Double(w / 2.0 - radius, h / 2.0 - radius, 2 * radius, 2 * radius);
			draw(g, o == IN ? to : from, null, null, 1);
			draw(g, o == IN ? from : to, null, circle, 1);
		} else if (t.equals(BLINDS)) {
			draw(g, from, null, null, 1);
			// Ten strips each grow from their top or left edge to the full strip size.
			int n = 10;
			Path2D p = new Path2D.Float();
			for (int i = 0; i < n; i++) {
				if (o == VERTICAL)
					p.append(new Rectangle2D.Double(i * w / (double) n, 0, f * w / n, h), false);
				else
					p.append(new Rectangle2D.Double(0, i * h / (double) n, w, f * h / n), false);
			}
			draw(g, to, null, p, 1);
		} else if (t.equals(ZOOM)) {
			// Any option other than OUT zooms in: the new picture scales up from the center over
			// the old one, and OUT shrinks the old picture over the new one.
			boolean in = o != OUT;
			draw(g, in ? from : to, null, null, 1);
			double s = in ? f : 1 - f;
			AffineTransform m = AffineTransform.getTranslateInstance(w / 2.0, h / 2.0);
			m.scale(s, s);
			m.translate(-w / 2.0, -h / 2.0);
			draw(g, in ? to : from, m, null, 1);
		} else if (t.equals(DIAMONDS)) {
			draw(g, from, null, null, 1);
			// The grid cells are an eighth of the longer side. At progress 1 each diamond's
			// half-diagonal equals the cell, so neighbouring diamonds overlap and cover their
			// cells; the loops go until a cell starts past the edge.
			double cell = Math.max(w, h) / 8.0;
			double r = cell * f;
			Path2D p = new Path2D.Double();
			for (double y = cell / 2; y - cell / 2 < h; y += cell) {
				for (double x = cell / 2; x - cell / 2 < w; x += cell) {
					p.moveTo(x, y - r);
					p.lineTo(x + r, y);
					p.lineTo(x, y + r);
					p.lineTo(x - r, y);
					p.closePath();
				}
			}
			draw(g, to, null, p, 1);
		} else if (t.equals(FLURRY)) {
			// Each tile of the next picture spins and grows into place, starting at its own time.
			draw(g, from, null, null, 1);
			// The row count keeps the tiles about square: 800x600 gives 8 columns and round(6.0) =
			// 6 rows of 100x100 tiles.
			int cols = 8, rows = Math.max(1, Math.round(8f * h / Math.max(1, w)));
			double tw = w / (double) cols, th = h / (double) rows;
			// A fixed seed gives each tile the same delay in every frame.
			Random random = new Random(cols * 31L + rows);
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					// Each tile waits a random delay under 0.5 and then takes 0.5 of the progress
					// to finish: a delay of 0.3 at progress 0.55 gives 0.5, and every tile reaches
					// 1 by progress 1.
					float local = Math.min(1, (f - random.nextFloat() * .5f) / .5f);
					if (local <= 0)
						continue;
					Rectangle2D tile = new Rectangle2D.Double(j * tw, i * th, tw, th);
					AffineTransform m = AffineTransform.getTranslateInstance(tile.getCenterX(), tile.getCenterY());
					// The angle left to turn shrinks to 0 as the tile finishes; a tile at 0.5 is
					// still turned half a rotation. RIGHT turns by positive angles and LEFT by
					// negative ones.
					m.rotate((o == RIGHT ? 2 : -2) * Math.PI * (1 - local));
					m.scale(local, local);
					m.translate(-tile.getCenterX(), -tile.getCenterY());
					draw(g, to, m, tile, 1);
				}
			}
		} else if (t.equals(PIVOT)) {
			// The previous picture swings off the canvas about a bottom corner.
			draw(g, to, null, null, 1);
			// RIGHT turns the old picture about the bottom-right corner and LEFT about the
			// bottom-left corner, by up to a quarter turn.
			AffineTransform m = o == RIGHT ? AffineTransform.getRotateInstance(f * Math.PI / 2, w, h)
					: AffineTransform.getRotateInstance(-f * Math.PI / 2, 0, h);
			draw(g, from, m, null, 1);
		} else if (t.equals(WAVE)) {
			draw(g, from, null, null, 1);
			float length = length(o, w, h), across = width(o, w, h);
			// The edge runs from -amplitude to length + amplitude, so the wave starts and ends
			// entirely off the picture; a length of 800 gives an amplitude of 40 and an edge
			// moving from -40 to 840.
			double amplitude = length / 20.0, edge = -amplitude + f * (length + 2 * amplitude);
			Path2D p = new Path2D.Double();
			p.moveTo(0, 0);
			// The edge is sampled every 4 pixels across and goes one step past the far side. It
			// makes two sine periods over the width, with the phase moving as progress grows.
			for (float y = 0; y < across + 4; y += 4)
				p.lineTo(edge + amplitude * Math.sin(4 * Math.PI * y / across + 6 * f), y);
			p.lineTo(0, across);
			p.closePath();
			draw(g, to, null, orient(o, w, h).createTransformedShape(p), 1);
		} else {
			// Any transition without its own branch, blend among them, fades the new picture in
			// over the old one with alpha equal to the progress.
			draw(g, from, null, null, 1);
			draw(g, to, null, null, f);
		}
	}

	/** The transform from the frame of a rightward move (x along the move) to the option's. */
	private static AffineTransform orient(TransitionOption o, int w, int h) {
		if (o == LEFT)
			return new AffineTransform(-1, 0, 0, 1, w, 0);
		if (o == DOWN)
			return new AffineTransform(0, 1, 1, 0, 0, 0);
		if (o == UP)
			return new AffineTransform(0, -1, 1, 0, 0, h);
		return new AffineTransform();
	}

	/**
	 * The length of a move is the height for vertical options and the width otherwise; width
	 * returns the other side.
	 */
	private static float length(TransitionOption o, int w, int h) {
		return o == UP || o == DOWN ? h : w;
	}

	private static float width(TransitionOption o, int w, int h) {
		return o == UP || o == DOWN ? w : h;
	}

	/** Paints p transformed by tx, clipped to clip (in p's own coordinates), with an alpha. */
	private static void draw(Graphics2D g, Paintable p, AffineTransform tx, Shape clip, float alpha) {
		// Every call works on its own copy, so transforms, clips and composites never carry over
		// between the two pictures.
		Graphics2D g2 = (Graphics2D) g.create();
		if (tx != null)
			g2.transform(tx);
		if (clip != null)
			g2.clip(clip);
		if (alpha < 1)
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, alpha)));
		p.paint(g2, true);
		g2.dispose();
	}
}
