/*
 * Plays a three-canvas animation in a real window and checks the controller. During play, the
 * timeline, the storyboard and the preview follow the playhead, and the audio track is started
 * with the system time at which play began. Stop halts playback and snaps back to the start of the
 * current canvas, rewind and stepping move by whole canvases, and a second play runs to the end in
 * real time. The Track subclass records play and stop calls, and threads named Controller show
 * when an earlier playback thread has ended.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.audio.AudioTrack;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** Playback: play, stop, rewind and step move the playhead in time and play the audio tracks. */
public class FRControllerTest {
	/** A track that notes when it is played and stopped. */
	static class Track extends AudioTrack {
		/**
		 * Stays -1 until play is called. Both fields are volatile because they are written by
		 * whichever thread plays the track and read by the test thread.
		 */
		volatile long playedAtZero = -1;
		volatile int stops;

		public void play(long systemTimeAtZero) {
			playedAtZero = systemTimeAtZero;
		}

		public void stop() {
			stops++;
		}
	}

	FRWindow w;

	@After
	public void close() {
		w.dispose();
	}

	void run(final Action a) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				a.actionPerformed(null);
			}
		});
	}

	/** The playback threads ("Controller") alive now. */
	static Set<Thread> controllerThreads() {
		// Scans every live thread for the name "Controller".
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("Controller"))
				threads.add(thread);
		return threads;
	}

	@Test
	public void testPlaysStopsRewindsAndSteps() throws Exception {
		w = FRWindowTest.open();
		final VisualTreeAnimation anim = new VisualTreeAnimation(0);
		final VisualCanvas[] c = new VisualCanvas[3];
		for (int i = 0; i < 3; i++) {
			c[i] = new VisualCanvas(Color.red, 64, 48);
			c[i].setCadence(300); // 0.5 s at the time scale 600
			anim.addCanvas(c[i]);
		}
		Track track = new Track();
		anim.add(track);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				w.setAnimation(anim, null);
			}
		});
		// other tests' playback may still run on in windows they closed
		final Set<Thread> earlier = controllerThreads();
		long before = System.currentTimeMillis();
		run(w.actions.play);
		// some moment while the second canvas plays: the preview shows it and the storyboard follows
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				double t = w.timeline.getSelectedTime();
				return w.controller.isPlaying() && t > 0.6 && t < 1.0 && w.getVisualCanvasPanel().getCanvas() == c[1]
						&& Math.abs(t - w.storyboard.getSelectedTime()) < 0.1;
			}
		});
		// the sound's time 0 is when the play started: not after the playhead's clock (which may lag the real one)
		double t = w.timeline.getSelectedTime();
		long now = System.currentTimeMillis();
		// Time zero must be no earlier than the moment play was pressed and no later than now
		// minus the playhead time. For example, at t = 0.8 it must be at least 800 ms before now.
		// Each bound allows 5 ms of slack.
		assertTrue(track.playedAtZero >= before - 5 && track.playedAtZero <= now - 1000 * t + 5);

		run(w.actions.stop);
		assertTrue(!w.controller.isRunning() && track.stops > 0);
		t = w.timeline.getSelectedTime(); // back to the start of the canvas playing
		// Every canvas lasts 0.5 s, so a stop must land on a multiple of 0.5.
		assertEquals(0, t % 0.5, 1e-9);
		// Doubling the time turns 0, 0.5 and 1.0 into the canvas indexes 0, 1 and 2.
		assertSame(c[(int) Math.round(t * 2)], w.getSelectionModel().getLeadingSelection());

		// the first play's thread ends on its next pass, before a person could press Play again
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The check passes once every Controller thread alive now was already alive before
				// this play started.
				return earlier.containsAll(controllerThreads());
			}
		});
		run(w.actions.rewind);
		assertEquals(0, w.timeline.getSelectedTime(), 1e-9);
		assertSame(c[0], w.getVisualCanvasPanel().getCanvas());
		run(w.actions.stepNext);
		run(w.actions.stepNext);
		// Two steps from 0 move through 0.5 to 1.0, the start of the third canvas.
		assertEquals(1.0, w.timeline.getSelectedTime(), 1e-9);
		assertSame(c[2], w.getSelectionModel().getLeadingSelection());
		run(w.actions.stepPrev);
		assertEquals(0.5, w.timeline.getSelectedTime(), 1e-9);

		long start = System.currentTimeMillis();
		run(w.actions.play);
		// it plays to the end in real time, then stops back at the start of the last canvas
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !w.controller.isRunning() && w.timeline.getSelectedTime() == 1.0 && w.getVisualCanvasPanel().getCanvas() == c[2];
			}
		});
		long took = System.currentTimeMillis() - start;
		// Playing from 0.5 s to the end of 1.5 s takes one second. 990 ms allows for timer
		// rounding, and 4 s is the upper bound.
		assertTrue(took + " ms", took >= 990 && took < 4000);
	}
}
