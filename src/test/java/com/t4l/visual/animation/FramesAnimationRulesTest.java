/*
 * Exercises FramesAnimationRules on a fixed tree: a scene holding two canvases, then a third
 * canvas, with one audio clip inside the scene's time and one after it. The rules make plans that
 * can be validated for problems without running, or performed and undone through the document's
 * action manager. The tests check where canvases and audio end up, then that undo puts them back.
 */
package com.t4l.visual.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FramesAnimationRulesTest {
	/**
	 * JUnit makes a new instance for each test, so every test starts from this same tree.
	 */
	FramesAnimationRules rules = new FramesAnimationRules();
	VisualTreeAnimation anim = new VisualTreeAnimation(3);
	VisualCanvasGroup root = anim.getVisualCanvasGroup();
	VisualCanvasGroup scene = new VisualCanvasGroup(false);
	// Each canvas lasts 2 s: the scene [c0, c1] spans 0-4 s and c2 4-6 s.
	VisualCanvas c0 = canvas(), c1 = canvas(), c2 = canvas();
	/**
	 * inScene starts at 1 s, inside the scene's 0-4 s; after starts at 5 s, within c2's time.
	 */
	AudioEntry inScene = new AudioEntry(new File("a.wav"), 1, 2), after = new AudioEntry(new File("b.wav"), 5, 1);
	/**
	 * Plans are performed through this editor's action manager so they can be undone.
	 */
	ActionManager m = new DocumentEditor(anim, "test", null).getActionManager();

	public FramesAnimationRulesTest() {
		// Sets these rules as BasicAnimationRules' shared default, which every new test instance
		// does again.
		BasicAnimationRules.setDefault(rules);
		scene.add(c0);
		scene.add(c1);
		root.add(scene);
		root.add(c2);
		anim.getAudioTrack(0).add(inScene);
		anim.getAudioTrack(1).add(after);
	}

	static VisualCanvas canvas() {
		return new VisualCanvas(Color.white, 10, 10);
	}

	static boolean has(List<PlanException> list, Class<?> c) {
		for (PlanException e : list)
			if (c.isInstance(e))
				return true;
		return false;
	}

	@Test
	public void testRefusesEmptySceneAndPartlyOverlappingAudio() throws Exception {
		// Moving both scene canvases out to the root would leave the scene empty.
		Plan emptying = rules.createReorderPlan(new DocumentNode[] { c0, c1 }, new TreePosition(root, null));
		assertTrue(has(emptying.getValidationExceptions(anim.getDocument()), FramesAnimationRules.EmptySceneException.class));
		// Shrinking c1 to half a second would end the scene at 2.5 s, cutting through the audio
		// that starts at 1 s inside it.
		Plan shrinking = rules.createChangeDurationPlan(new VisualCanvas[] { c1 }, new float[] { .5f });
		assertTrue(has(shrinking.getValidationExceptions(anim.getDocument()),
				FramesAnimationRules.AudioSceneCollisionException.class));
		// A plan with nothing in it reports no problems.
		assertEquals(0, new Plan().getValidationExceptions(anim.getDocument()).size());
	}

	void perform(Plan.PlanAction action) throws Exception {
		m.perform(action);
		// Blocks until this action has finished, so the assertions see its result.
		m.waitForAction(action.getActionID());
	}

	/**
	 * Undo gives no ID to wait on, so this polls the pending count every 5 ms until it is zero.
	 */
	void undo() throws InterruptedException {
		m.undo();
		while (m.getPendingActionCount() > 0)
			Thread.sleep(5);
	}

	@Test
	public void testPlansMoveCanvasesAndAudio() throws Exception {
		// A longer canvas in the scene pushes back the audio after it; the scene's audio stays.
		Plan plan = rules.createChangeDurationPlan(new VisualCanvas[] { c0 }, new float[] { 3 });
		// c0 going from 2 to 3 s makes the scene 5 s long, so after moves from 5 to 6 s while
		// inScene stays at 1 s.
		assertEquals(0, plan.getValidationExceptions(anim.getDocument()).size());
		perform(new Plan.PlanAction(m.newActionContext(), plan));
		assertEquals(3, c0.getDuration(), 0);
		assertEquals(6, after.getStartTime(), 1e-6);
		assertEquals(1, inScene.getStartTime(), 1e-6);
		undo();
		assertEquals(2, c0.getDuration(), 0);
		assertEquals(5, after.getStartTime(), 1e-6);

		// Moving c2 before the scene takes the scene's audio along.
		ReorderVisualElementsPlan reorder = (ReorderVisualElementsPlan) rules.createReorderPlan(new DocumentNode[] { c2 },
				new TreePosition(root, scene));
		// c2 is 2 s long, so the scene and its audio shift by 2: inScene goes from 1 to 3 s.
		assertEquals(2, reorder.getDurationOfDisplacedVisualNodes(anim.getDocument()), 0);
		assertEquals(0, reorder.getValidationExceptions(anim.getDocument()).size());
		perform(new Plan.PlanAction(m.newActionContext(), reorder));
		assertEquals(Arrays.asList(c2, scene), Arrays.asList(root.getChildArray()));
		assertEquals(3, inScene.getStartTime(), 1e-6);
		undo();
		assertEquals(Arrays.asList(scene, c2), Arrays.asList(root.getChildArray()));
		assertEquals(1, inScene.getStartTime(), 1e-6);

		// A group added inside the scene is flattened to its canvas and pushes back later audio.
		VisualCanvasGroup group = new VisualCanvasGroup(false);
		VisualCanvas added = canvas();
		group.add(added);
		// Inserted before c1; the extra 2 s canvas lengthens the scene to 6 s and takes after from
		// 5 to 7 s.
		AddNodesPlan add = rules.createAddVisualElementsPlan(new DocumentNode[] { group }, new TreePosition(scene, c1),
				AddAction.AddType.NORMAL);
		perform(new AddAction(m.newActionContext(), add));
		assertEquals(Arrays.asList(c0, added, c1), Arrays.asList(scene.getChildArray()));
		assertEquals(7, after.getStartTime(), 1e-6);
		assertEquals(1, inScene.getStartTime(), 1e-6);
		undo();
		assertEquals(Arrays.asList(c0, c1), Arrays.asList(scene.getChildArray()));
		assertEquals(5, after.getStartTime(), 1e-6);
	}
}
