package com.t4l.visual.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;

import org.junit.Test;

public class VisualActionsTest {

	@Test
	public void testValueDurationAndTransitionActionsUndo() throws Exception {
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		VisualCanvas canvas = new VisualCanvas(Color.white, 10, 10);
		TransitionCanvas tc = new TransitionCanvas(BricTransitionRenderer.WIPE, TransitionOption.LEFT, 10, 10);
		anim.getVisualCanvasGroup().add(canvas);
		anim.getVisualCanvasGroup().add(tc);
		ActionManager m = new DocumentEditor(anim, "test", null).getActionManager();
		TransitionCanvas[] tcs = { tc };

		m.perform(new SetValueAction(m.newActionContext(), new DocumentNode[] { canvas }, "drop fillable", Boolean.TRUE, null));
		m.perform(new SetDurationAction(m.newActionContext(), new VisualCanvas[] { canvas }, 2.5f, null));
		m.perform(new ChangeTransitionAction(m.newActionContext(), tcs, TransitionOption.RIGHT));
		m.perform(new ChangeTransitionAction(m.newActionContext(), tcs, BricTransitionRenderer.IRIS, TransitionOption.OUT,
				false, Color.red));
		waitForAll(m);
		assertEquals(Boolean.TRUE, canvas.getValue("drop fillable"));
		assertEquals(2.5f, canvas.getDuration(), 0);
		assertEquals(BricTransitionRenderer.IRIS, tc.getTransition());
		assertEquals(TransitionOption.OUT, tc.getTransitionOption());
		assertEquals(Color.red, tc.getBackgroundFill());
		assertEquals(false, tc.isBackgroundFillActive());

		m.undo();
		waitForAll(m);
		assertEquals(BricTransitionRenderer.WIPE, tc.getTransition());
		assertEquals(TransitionOption.RIGHT, tc.getTransitionOption());
		assertEquals(Color.white, tc.getBackgroundFill());
		m.undo();
		m.undo();
		m.undo();
		waitForAll(m);
		assertEquals(TransitionOption.LEFT, tc.getTransitionOption());
		assertEquals(VisualCanvas.DEFAULT_CADENCE, canvas.getCadence());
		assertNull(canvas.getValue("drop fillable"));
	}

	static void waitForAll(ActionManager m) throws InterruptedException {
		while (m.getPendingActionCount() > 0)
			Thread.sleep(5);
	}
}
