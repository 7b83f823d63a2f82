/*
 * Paints the window's timeline and storyboard into images and checks pixel colours at the x of
 * given times. rgb renders a component on the event dispatch thread into the shared image field
 * and reads one pixel back on the test thread. The test builds an animation of a canvas, a
 * transition and a two-canvas scene plus one audio entry, then probes the visual and audio tracks,
 * zooms in, moves the playhead and switches to the storyboard.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.audio.AudioEntry;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The storyboard and the timeline show canvases, scenes, transitions and audio, follow the playhead and zoom. */
public class FRTrackViewsTest {
	FRWindow w;
	BufferedImage image;

	@After
	public void close() {
		w.dispose();
	}

	/** The colour at a point of the component, as it paints now. */
	int rgb(final VisualTreeAnimationComponent c, int x, int y) throws Exception {
		// Painting happens on the event dispatch thread; invokeAndWait returns only after run
		// finishes, so image is set before getRGB reads it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				c.paint(g);
				g.dispose();
			}
		});
		// Masks off alpha so results compare with plain 0xRRGGBB values; a point outside the
		// component's size throws.
		return image.getRGB(x, y) & 0xffffff;
	}

	@Test
	public void testTracksShowTheAnimationFollowThePlayheadAndZoom() throws Exception {
		w = FRWindowTest.open();
		final VisualTreeAnimation anim = new VisualTreeAnimation(1);
		anim.addCanvas(new VisualCanvas(Color.red, 64, 48));
		anim.getVisualCanvasGroup().add(new TransitionCanvas(BricTransitionRenderer.BLEND, null, 64, 48));
		final VisualCanvasGroup scene = new VisualCanvasGroup(false);
		scene.add(new VisualCanvas(Color.blue, 64, 48));
		scene.add(new VisualCanvas(Color.green, 64, 48));
		anim.getVisualCanvasGroup().add(scene);
		AudioEntry sound = new AudioEntry(new File("sound.wav"), 1, 3);
		anim.getAudioTrack(0).add(sound);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.setAnimation(anim, null);
				w.actions.timelineView.actionPerformed(null);
			}
		});
		// canvases last 2 s: the canvas, the transition and the scene start at 0, 2 and 4 s
		FRTimelineUI timeline = (FRTimelineUI) w.timeline.getUI();
		// Vertical middle of the visual track, which starts below the header.
		int y = timeline.getHeaderHeight() + timeline.getVisualTrackHeight() / 2;
		assertEquals(0xff0000, rgb(w.timeline, timeline.getXForTime(1), y));
		int blend = rgb(w.timeline, timeline.getXForTime(3), y);
		// Inside the transition the pixel must be a mix: neither of its neighbours' colours nor
		// white.
		assertTrue(blend != 0xff0000 && blend != 0x0000ff && blend != 0xffffff);
		assertEquals(0x0000ff, rgb(w.timeline, timeline.getXForTime(6), y));
		// Middle of the audio track, which lies directly under the visual track.
		int audioY = timeline.getHeaderHeight() + timeline.getVisualTrackHeight() + timeline.getAudioTrackHeight() / 2;
		// The audio track is expected to paint one exact colour at 3.9 s and another at 0 s.
		assertEquals(0xc8e6b4, rgb(w.timeline, timeline.getXForTime(3.9), audioY));
		assertEquals(0xd02020, rgb(w.timeline, timeline.getXForTime(0), audioY));

		int x = timeline.getXForTime(1);
		final FRTimelineUI ui = timeline;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Zoom and playhead are set together on the event dispatch thread, and both
				// results are read after invokeAndWait returns.
				ui.setZoom(1);
				w.timeline.setSelectedTime(7);
			}
		});
		// Zooming to 1 must spread time out: the x of 1 s moves to more than five times its old
		// value.
		assertTrue(timeline.getXForTime(1) > 5 * x);
		JViewport view = (JViewport) w.timeline.getParent();
		// The timeline's viewport must have scrolled so that the playhead at 7 s is in view.
		assertTrue(view.getViewRect().contains(timeline.getXForTime(7), 1));
		// The storyboard shares the selected time, and 7 s falls on the scene's second canvas (6
		// to 8 s at 2 s each), which becomes the leading selection.
		assertEquals(7, w.storyboard.getSelectedTime(), 1e-9);
		assertSame(scene.getCanvas(1), w.getSelectionModel().getLeadingSelection());
		assertEquals(0xd02020, rgb(w.timeline, timeline.getXForTime(7), audioY));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.actions.storyboardView.actionPerformed(null);
			}
		});
		FRStoryboardUI storyboard = (FRStoryboardUI) w.storyboard.getUI();
		// The storyboard maps times to x on its own; at 1 s it shows the red canvas and at 5 s the
		// blue one.
		assertEquals(0xff0000, rgb(w.storyboard, storyboard.getXForTime(1), 35));
		assertEquals(0x0000ff, rgb(w.storyboard, storyboard.getXForTime(5), 35));
		assertTrue(storyboard.getXForTime(3) < storyboard.getXForTime(5));
	}
}
