/*
 * Lists every animated member of a canvas as a separate animation with its canvas, a start time
 * and a duration, for export formats that play animations apart from the canvas.
 */
package com.t4l.text.effects;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualAnimationMember;

import java.util.List;

/**
 * Lists the animated members of canvases as separate animations, for export formats that play
 * them on their own.
 */
public class BricAnimationGenerator {

	/** An animated member of a canvas and when, within the canvas, it plays. */
	public static class BricAnimation2DInstance {
		/**
		 * Every instance made from one canvas refers to that same canvas.
		 */
		public final VisualCanvas canvas;
		public final VisualAnimationMember member;
		/** Seconds from the start of the canvas. */
		public final double startTime;
		/** Seconds it plays for. */
		public final double duration;

		public BricAnimation2DInstance(VisualCanvas canvas, VisualAnimationMember member, double startTime,
				double duration) {
			this.canvas = canvas;
			this.member = member;
			this.startTime = startTime;
			this.duration = duration;
		}

		public String toString() {
			return "BricAnimation2DInstance[member=\"" + member.getName() + "\", start=" + startTime + ", duration="
					+ duration + "]";
		}
	}

	private BricAnimationGenerator() {
	}

	/**
	 * The animated members of a canvas: each plays from the start of the canvas, for its own
	 * length (for the whole canvas when it loops), but not past the end of the canvas.
	 */
	public static BricAnimation2DInstance[] generateBricAnimation2DList(VisualCanvas canvas) {
		// The array follows the order in which getDescendants returns the members.
		List<VisualAnimationMember> members = canvas.getDescendants(VisualAnimationMember.class);
		BricAnimation2DInstance[] list = new BricAnimation2DInstance[members.size()];
		double canvasDuration = canvas.getDuration();
		for (int i = 0; i < list.length; i++) {
			VisualAnimationMember m = members.get(i);
			// For a 5-second canvas, a looping member lasts 5 seconds, an 8-second member is cut
			// to 5 and a 3-second member keeps 3; the start time is always 0.
			double d = m.isLooping() ? canvasDuration : Math.min(m.getDuration(), canvasDuration);
			list[i] = new BricAnimation2DInstance(canvas, m, 0, d);
		}
		return list;
	}
}
