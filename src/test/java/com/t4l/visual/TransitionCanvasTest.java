/*
 * Checks every registered transition, with its default and each option, by painting a
 * TransitionCanvas placed between a red and a blue canvas at 0, 50 and 100 percent. The expected
 * pictures are those two neighbors, so the order of the three adds matters.
 */
package com.t4l.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class TransitionCanvasTest {
	/**
	 * Paints the canvas at the given percent and returns its pixels row by row, at index y * width
	 * + x.
	 */
	static int[] paint(VisualCanvas c, float percent) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(percent, g, true);
		g.dispose();
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	static int[] solid(Color c, int n) {
		int[] a = new int[n];
		Arrays.fill(a, c.getRGB());
		return a;
	}

	@Test
	public void testPaintsEachTransitionBetweenItsNeighbors() {
		VisualCanvasGroup group = new VisualCanvasGroup(true);
		TransitionCanvas tc = new TransitionCanvas(BricTransitionRenderer.BLEND, null, 64, 48);
		group.add(new VisualCanvas(Color.red, 64, 48));
		group.add(tc);
		group.add(new VisualCanvas(Color.blue, 64, 48));
		int n = 64 * 48;

		Transition[] all = TransitionManager.getTransitions();
		assertTrue(all.length >= 10);
		for (Transition t : all) {
			TransitionOption[] options = t.getOptions();
			// i = -1 stands for no option, the transition's default.
			for (int i = -1; i < options.length; i++) {
				tc.setTransition(t);
				tc.setTransitionOption(i < 0 ? null : options[i]);
				String what = t.getKey() + " " + (i < 0 ? "default" : options[i].getKey());
				assertEquals(t, tc.getTransition());
				// 0 percent must match the red canvas and 100 the blue one exactly, while 50 must
				// differ from both.
				assertTrue(what, Arrays.equals(solid(Color.red, n), paint(tc, 0)));
				assertTrue(what, Arrays.equals(solid(Color.blue, n), paint(tc, 100)));
				int[] half = paint(tc, 50);
				assertTrue(what, !Arrays.equals(solid(Color.red, n), half) && !Arrays.equals(solid(Color.blue, n), half));
			}
		}
		tc.setTransition(BricTransitionRenderer.WIPE);
		tc.setTransitionOption(TransitionOption.RIGHT);
		assertEquals("Transition: Wipe Right", tc.getName());
		// At 25 percent of the 64-pixel width about 16 columns have changed: (5, 10), at index 10
		// * 64 + 5, is already blue, while (40, 10) is still red.
		int[] quarter = paint(tc, 25);
		assertEquals(Color.blue.getRGB(), quarter[10 * 64 + 5]);
		assertEquals(Color.red.getRGB(), quarter[10 * 64 + 40]);
	}
}
