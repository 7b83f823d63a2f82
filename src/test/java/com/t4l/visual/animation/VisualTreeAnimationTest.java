/*
 * Checks the fixed layout of a VisualTreeAnimation, with the canvas group as child 0 and an audio
 * track after it. It also checks how its ExportableAnimation cuts canvases into movie frames.
 * Blinker is a member whose picture changes one second into its canvas, so the export must split
 * that canvas at the change.
 */
package com.t4l.visual.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.Test;

public class VisualTreeAnimationTest {

	/** A member that turns from red to green one second into its canvas. */
	static class Blinker extends VisualMember {
		Blinker() {
			setBounds(new Rectangle(0, 0, 10, 10));
		}

		public void populate(AnimationProfile p) {
			// Adds a time of 1000 ms to the profile; the export splits the canvas there.
			p.addTime(1000);
		}

		protected void paintMember(Graphics2D g, float tick, boolean preview) {
			VisualCanvas c = getAncestor(VisualCanvas.class);
			// tick / MAX_TICK is the fraction of the canvas played, and times its duration gives
			// seconds: red before 1 s, green after.
			g.setColor(tick / MAX_TICK * c.getDuration() < 1 ? Color.red : Color.green);
			g.fill(getBounds());
		}

		public DocumentNode cloneNode() {
			return new Blinker();
		}

		public String getXMLObjectType() {
			return "blinker";
		}
	}

	@Test
	public void testTreeShapeAndExportedFrames() {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		assertTrue(anim.getChildAt(0) == anim.getVisualCanvasGroup());
		assertTrue(anim.getAudioTrack(0) == anim.getChildAt(1));
		try {
			anim.add(new VisualCanvas(Color.white, 10, 10));
			fail("a canvas after the group was accepted");
		} catch (RuntimeException e) {
			// Takes out whatever sits at index 2, after the group and the audio track, so the tree
			// is back to its two children.
			anim.remove(2);
		}
		try {
			// The canvas group itself must not be removable.
			anim.remove(0);
			fail("the group was removed");
		} catch (RuntimeException e) {
		}

		anim = new VisualTreeAnimation(1);
		VisualCanvas first = new VisualCanvas(Color.white, 20, 20);
		first.add(new Blinker());
		anim.addCanvas(first);
		VisualCanvas second = new VisualCanvas(Color.blue, 20, 20);
		second.setCadence(300);
		anim.addCanvas(second);
		// ExportableAnimation is an inner class, so it is made from the animation instance.
		VisualTreeAnimation.ExportableAnimation movie = anim.new ExportableAnimation();
		// Worked case at 600 units a second: the first canvas's 2 s splits at 1 s into two frames
		// of 600, and cadence 300 gives the second 300; that makes 2.5 s in three frames, red,
		// green and blue.
		assertEquals(3, movie.getFrameCount());
		assertEquals(2.5, movie.getLength(), 1e-9);
		int[] lengths = { 600, 600, 300 };
		Color[] colors = { Color.red, Color.green, Color.blue };
		for (int i = 0; i < 3; i++) {
			assertEquals(lengths[i], movie.getFrameLength(i, 600));
			BufferedImage bi = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			movie.paint(g, i);
			g.dispose();
			// (5, 5) lies inside the blinker's 10 by 10 bounds for the first two frames and on the
			// blue background for the last.
			assertEquals(colors[i].getRGB(), bi.getRGB(5, 5));
		}
	}
}
