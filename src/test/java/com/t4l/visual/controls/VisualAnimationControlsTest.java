/*
 * Checks the playback controls drawn over a Flash movie on a canvas. A 100-frame SWF is built with
 * Flagstone Transform, written to a temporary file and loaded through VisualMemberFactory. The
 * member is shown on a canvas in a VisualCanvasPanel, and mouse events go straight into
 * VisualAnimationControls.processEvent. The test asserts that a press is ignored outside playback
 * mode. It then drives play, pause, resume, fast forward, rewind, click-to-seek and thumb
 * dragging, and observes the member's running state, frame index and current time. The panel and
 * controls are fields shared by the helpers, so every event in the test goes through mouse or
 * click.
 */
package com.t4l.visual.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.datatype.Bounds;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;

import org.junit.Test;

public class VisualAnimationControlsTest {
	VisualCanvasPanel vcp = new VisualCanvasPanel();
	VisualAnimationControls controls = new VisualAnimationControls(vcp, null);

	/** Sends a mouse event at a point of the canvas; returns whether it was consumed. */
	boolean mouse(VisualSWFMember m, int id, int x, int y, int clicks) {
		// The point handed to processEvent is the event's own x and y, and both transforms are
		// identities. So the test's coordinates are used unchanged, as canvas pixels.
		MouseEvent e = new MouseEvent(vcp, id, System.currentTimeMillis(), 0, x, y, clicks, false);
		return controls.processEvent(e, m, new Point2D.Float(x, y), new AffineTransform(), new AffineTransform());
	}

	void click(VisualSWFMember m, int x, int y) {
		// A click here is only a press followed by a release at the same point; no MOUSE_CLICKED
		// event is sent, so a control has to act on press or release to respond.
		mouse(m, MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(m, MouseEvent.MOUSE_RELEASED, x, y, 1);
	}

	@Test
	public void testPlaysPausesStepsAndScrubsAnAnimation() throws Exception {
		// a Flash movie of 200x100 pixels, 10 frames a second, 10 seconds long
		Movie movie = new Movie();
		MovieHeader header = new MovieHeader();
		// Bounds are in twips, 20 to a pixel, so 4000 by 2000 twips is the 200 by 100 pixel frame.
		header.setFrameSize(new Bounds(0, 0, 200 * 20, 100 * 20));
		header.setFrameRate(10);
		// 100 frames at 10 frames a second make 10 s; the loop below adds one ShowFrame per frame,
		// so the file really holds 100 frames.
		header.setFrameCount(100);
		movie.add(header);
		movie.add(new Background(new com.flagstone.transform.datatype.Color(0, 0, 255)));
		for (int i = 0; i < 100; i++)
			movie.add(ShowFrame.getInstance());
		File file = File.createTempFile("movie", ".swf");
		file.deleteOnExit();
		movie.encodeToFile(file);
		VisualSWFMember m = (VisualSWFMember) new VisualMemberFactory().create(file, null)[0];

		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		canvas.add(m);
		vcp.setSize(220, 120);
		vcp.setZoom(1f);
		vcp.setCanvas(canvas);
		// Before the panel is switched to playback mode, a press on the picture must not be
		// consumed.
		assertFalse(mouse(m, MouseEvent.MOUSE_PRESSED, 100, 40, 1));
		vcp.setMode(VisualCanvasPanel.PLAYBACK_MODE);

		// the play button (the controls are the bottom 20 pixels) plays
		click(m, 10, 90);
		assertTrue(m.isRunning());
		// Playback is given up to 3 s, polled every 20 ms, to reach frame 2 (0.2 s at 10 frames a
		// second), so a slow start does not fail the test at once.
		long end = System.currentTimeMillis() + 3000;
		while (m.getFrameIndex() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(m.getFrameIndex() >= 2);

		// a press on the picture pauses; a double click plays on
		assertTrue(mouse(m, MouseEvent.MOUSE_PRESSED, 100, 40, 1));
		assertTrue(m.isPaused());
		int paused = m.getFrameIndex();
		// 300 ms would be 3 frames at 10 frames a second, so an unchanged index shows that the
		// pause holds.
		Thread.sleep(300);
		assertEquals(paused, m.getFrameIndex());
		assertTrue(mouse(m, MouseEvent.MOUSE_CLICKED, 100, 40, 2));
		assertFalse(m.isPaused());
		// A second click on the play button is expected to pause again, so the steps below start
		// from a paused movie.
		click(m, 10, 90);
		assertTrue(m.isPaused());

		// fast forward and rewind step by 5 seconds
		int before = m.getCurrentTime();
		click(m, 50, 90);
		// Only a gain of at least 4 s is required, one second less than the 5 s step.
		assertTrue(m.getCurrentTime() >= before + 4);
		before = m.getCurrentTime();
		click(m, 30, 90);
		assertTrue(m.getCurrentTime() < before);

		// a click on the scrubber (x 64 to 196) goes to that fraction: 3/4 is 7.5 s, frame 75
		click(m, 64 + 99, 90);
		assertEquals(75, m.getFrameIndex());
		// dragging the thumb scrubs to where it is dragged: the middle is frame 50
		double thumbX = m.getControlHotspots().get("thumbrect").getCenterX();
		mouse(m, MouseEvent.MOUSE_PRESSED, (int) thumbX, 90, 1);
		// 66/132 = 0.5 of the scrubber, that is 5 s, or frame 50; the drag itself must be
		// consumed.
		assertTrue(mouse(m, MouseEvent.MOUSE_DRAGGED, 64 + 66, 90, 1));
		assertEquals(50, m.getFrameIndex());
		// Stops playback so that it does not keep running after the test.
		m.stop();
	}
}
