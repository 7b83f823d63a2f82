/*
 * Runs a sequence of fill changes on one shape through a document's action manager, then undoes
 * them all. perform submits an action, waits for it, counts it and returns the shape's new fill,
 * so each step can be checked as soon as it has run; type is shorthand for changing the paint
 * type. The test ends by undoing exactly as many actions as were performed and expects the
 * original red, active fill.
 */
package com.t4l.awt.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.action.SetFillAction.ChangeType;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class SetFillActionTest {
	VisualShape shape = new VisualShape(new Rectangle2D.Double(0, 0, 200, 100));
	DocumentNode[] sel = { shape };
	ActionManager m;
	/**
	 * Counts the actions run, so that the undo loop at the end steps back through every one of
	 * them.
	 */
	int performed = 0;

	Paint perform(Action a) throws Exception {
		// waitForAction blocks until this action has run, so the fill read next reflects it.
		m.perform(a);
		m.waitForAction(a.getActionID());
		performed++;
		return shape.getFill();
	}

	Paint type(int paintType) throws Exception {
		return perform(new SetFillAction(m.newActionContext(), sel, ChangeType.SET_TYPE, paintType, null));
	}

	@Test
	public void testFillChangesAndUndo() throws Exception {
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		VisualCanvas canvas = new VisualCanvas(Color.white, 300, 200);
		// The shape is placed in a canvas of the animation that the editor is built on, and the
		// action manager is taken from that editor.
		anim.getVisualCanvasGroup().add(canvas);
		canvas.add(shape);
		shape.setFill(Color.red);
		shape.setFillActive(true);
		m = new DocumentEditor(anim, "test", null).getActionManager();

		assertEquals(Color.blue, perform(new SetFillAction(m.newActionContext(), sel, SetFillAction.FIRST, Color.blue, null)));
		// An opacity of 0.5 gives an alpha of 0.5*255=127.5, which is expected to round to 128.
		assertEquals(128, ((Color) perform(new SetFillAction(m.newActionContext(), sel, SetFillAction.FIRST, .5f, null))).getAlpha());
		assertTrue(type(SetFillAction.PAINT_TYPE_LINEAR_GRADIENT) instanceof LinearGradientPaint);
		assertTrue(type(SetFillAction.PAINT_TYPE_RADIAL_GRADIENT) instanceof RadialGradientPaint);
		assertTrue(perform(new SetFillAction(m.newActionContext(), sel, ChangeType.SET_CIRCULAR, true)) instanceof CircularGradientPaintExt);
		assertTrue(type(SetFillAction.PAINT_TYPE_ANGULAR_GRADIENT) instanceof AngularGradientPaint);
		// an angular paint made from a radial one has one interval fewer than colors
		assertTrue(type(SetFillAction.PAINT_TYPE_RADIAL_GRADIENT) instanceof RadialGradientPaint);
		// Switching back and forth several times checks that each conversion leaves a paint that
		// the next one can convert again.
		assertTrue(type(SetFillAction.PAINT_TYPE_ANGULAR_GRADIENT) instanceof AngularGradientPaint);
		assertTrue(type(SetFillAction.PAINT_TYPE_RADIAL_GRADIENT) instanceof RadialGradientPaint);
		assertTrue(type(SetFillAction.PAINT_TYPE_ANGULAR_GRADIENT) instanceof AngularGradientPaint);
		assertTrue(type(SetFillAction.PAINT_TYPE_CIRCULAR_GRADIENT) instanceof CircularGradientPaintExt);
		LinearGradientPaint linear = (LinearGradientPaint) type(SetFillAction.PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT);
		// A horizontal gradient is expected to span the shape's 200-wide bounds along y=0, and a
		// vertical one its 100-high bounds along x=0.
		assertEquals(new Point2D.Float(200, 0), linear.getEndPoint());
		linear = (LinearGradientPaint) type(SetFillAction.PAINT_TYPE_LINEAR_VERTICAL_GRADIENT);
		assertEquals(new Point2D.Float(0, 100), linear.getEndPoint());
		linear = (LinearGradientPaint) perform(new SetFillAction(m.newActionContext(), sel, ChangeType.SET_NUMBER_OF_COLORS, 3, null));
		assertEquals(3, linear.getColors().length);
		// Handle index 1 of the current linear paint is its end point, moved here to (5,7).
		linear = (LinearGradientPaint) perform(new SetFillAction(m.newActionContext(), sel, 1, new Point2D.Float(5, 7), linear, shape, null));
		assertEquals(new Point2D.Float(5, 7), linear.getEndPoint());
		linear = (LinearGradientPaint) perform(new SetFillAction(m.newActionContext(), sel, ChangeType.SET_CYCLIC, true));
		assertEquals(MultipleGradientPaint.CycleMethod.REPEAT, linear.getCycleMethod());
		perform(new SetFillAction(m.newActionContext(), sel, ChangeType.SET_ACTIVE, false));
		assertFalse(shape.isFillActive());

		// One undo for each performed action. The undos are queued, so the loop that follows polls
		// until none are pending before the result is checked.
		for (; performed > 0; performed--)
			m.undo();
		while (m.getPendingActionCount() > 0)
			Thread.sleep(5);
		assertEquals(Color.red, shape.getFill());
		assertTrue(shape.isFillActive());
	}
}
