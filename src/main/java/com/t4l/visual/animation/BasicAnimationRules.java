/*
 * Holds the timing rules as a replaceable singleton and builds the plans for adding, reordering
 * and re-timing visual elements. It checks a plan track by track and shows any problems in a
 * warning dialog. Validation reads the audio as the plan would leave it, through
 * Plan.getAudioTrackIterator. Audio placed by a primary change is kept apart so that only it is
 * checked against the rest of its track.
 */
package com.t4l.visual.animation;

import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.NumberLine;
import com.t4l.math.NumberRange;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The rules that changes to the timing and order of an animation must keep, and the plans that
 * make such changes. These rules keep the audio entries of a track from overlapping each other
 * and placed audio from starting before the animation. The rules in force are
 * {@link #getDefault()}.
 */
public class BasicAnimationRules {
	/**
	 * The rules getDefault returns and Plan.getValidationExceptions uses; setDefault replaces them
	 * for all callers.
	 */
	private static BasicAnimationRules defaultRules = new BasicAnimationRules();

	public static BasicAnimationRules getDefault() {
		return defaultRules;
	}

	public static void setDefault(BasicAnimationRules rules) {
		defaultRules = rules;
	}

	/** The ways the plan breaks these rules. */
	public List<PlanException> validate(Plan plan, Document document) {
		List<PlanException> list = new ArrayList<PlanException>();
		validateImplementation(plan, document, list);
		return list;
	}

	/**
	 * Adds to the list the ways the plan breaks these rules: audio the plan changes may not
	 * overlap other audio of its track, and audio placed by a primary change must make a valid
	 * union (see {@link #isValidUnion(NumberLine, NumberLine, VisualTreeAnimation, int)}) with the
	 * rest of its track.
	 */
	protected void validateImplementation(Plan plan, Document document, List<PlanException> exceptionList) {
		VisualTreeAnimation animation = Plan.getAnimation(document);
		for (int t = 0; t < animation.getAudioTrackCount(); t++) {
			List<Plan.AudioStubNode> list = new ArrayList<Plan.AudioStubNode>();
			NumberLine placed = new NumberLine();
			NumberLine others = new NumberLine();
			for (Iterator<Plan.AudioStubNode> i = plan.getAudioTrackIterator(document, t); i.hasNext();) {
				Plan.AudioStubNode audio = i.next();
				// Audio placed by a primary change goes to placed, all other audio to others, each
				// as a start-to-end range in seconds.
				list.add(audio);
				(plan.isPrimary(audio) ? placed : others).add(audio.getStartTime(), audio.getStartTime() + audio.getDuration());
			}
			Collections.sort(list, new Comparator<Plan.AudioStubNode>() {
				public int compare(Plan.AudioStubNode a1, Plan.AudioStubNode a2) {
					return Double.compare(a1.getStartTime(), a2.getStartTime());
				}
			});
			// After sorting by start only neighbours are compared, and the 1e-9 allowance lets one
			// entry end exactly where the next starts. An overlap counts only when the plan
			// changes one of the two, so overlaps already in the document do not block a plan.
			// Example: A at 0 s for 5 s and B at 4.5 s is reported at 4.5 s.
			for (int i = 0; i + 1 < list.size(); i++) {
				Plan.AudioStubNode a = list.get(i);
				Plan.AudioStubNode b = list.get(i + 1);
				if (a.getStartTime() + a.getDuration() > b.getStartTime() + 1e-9 && (plan.isChanged(a) || plan.isChanged(b)))
					exceptionList.add(new PlanException(b.getStartTime(), plan, new LocalizedString.Basic(
							"AnimationRules.audioOverlapConflict", b.getName())));
			}
			NumberRange[] ranges = placed.getNumberRanges();
			// A placement problem is reported once per track, at the start of the first placed
			// range.
			if (ranges.length > 0 && !isValidUnion(placed, others, animation, t))
				exceptionList.add(new PlanException(ranges[0].getMin(), plan, "AnimationRules.audioPlacementConflict"));
		}
	}

	/**
	 * Whether audio at the newly placed ranges may join the existing ranges of a track: none may
	 * start before 0 or overlap an existing range.
	 */
	protected boolean isValidUnion(NumberLine newlyTransformedNumberLine, NumberLine existingNumberLine,
			VisualTreeAnimation anim, int targetAudioTrack) {
		for (NumberRange range : newlyTransformedNumberLine.getNumberRanges()) {
			// A placed range starting before 0 fails at once.
			if (range.getMin() < 0)
				return false;
			for (NumberRange other : existingNumberLine.getNumberRanges())
				if (range.collidesWith(other))
					return false;
		}
		return true;
	}

	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] newVisualData, TreePosition pos, AddAction.AddType type) {
		return new AddNodesPlan(newVisualData, pos, null);
	}

	/**
	 * @param selectionAfterAction the nodes to select after adding, or null for the new nodes.
	 */
	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] newVisualData, TreePosition pos,
			AddAction.AddType type, DocumentNode[] selectionAfterAction) {
		return new AddNodesPlan(newVisualData, pos, selectionAfterAction);
	}

	/**
	 * Plans new durations (seconds) for canvases; the audio after the last of them moves by the
	 * change of length.
	 */
	public Plan createChangeDurationPlan(VisualCanvas[] canvas, float[] duration) throws PlanException {
		Plan plan = new Plan();
		for (int i = 0; i < canvas.length; i++) {
			int timeScale = canvas[i].getTimeScale();
			// Seconds become cadence in each canvas's current time scale, e.g. 1.5 s at 600 gives
			// 900. Each change is primary, so the audio after the last changed canvas moves by the
			// total change. The array must not be empty, since canvas[0] supplies the document.
			plan.setCanvasDuration(canvas[i], Math.round(duration[i] * timeScale), timeScale, true);
		}
		plan.displaceAudioAfterLastCanvasModification(canvas[0].getDocument());
		return plan;
	}

	/** Plans moving the selected canvases and scenes to a new place of the visual track. */
	public Plan createReorderPlan(DocumentNode[] selection, TreePosition newPosition) throws PlanException {
		return new ReorderVisualElementsPlan(selection, newPosition);
	}

	/**
	 * Brings an animation made elsewhere in line with these rules: an audio entry that runs into
	 * the next one on its track is cut short.
	 */
	public void importAnimation(VisualTreeAnimation animation) {
		for (int t = 0; t < animation.getAudioTrackCount(); t++) {
			AudioTrack track = animation.getAudioTrack(t);
			// Sorting a copy leaves the order of the track's entries unchanged.
			AudioEntry[] entries = new AudioEntry[track.getAudioEntryCount()];
			for (int i = 0; i < entries.length; i++)
				entries[i] = track.getAudioEntry(i);
			Arrays.sort(entries, new Comparator<AudioEntry>() {
				public int compare(AudioEntry e1, AudioEntry e2) {
					return Double.compare(e1.getStartTime(), e2.getStartTime());
				}
			});
			for (int i = 0; i + 1 < entries.length; i++) {
				// Each entry may run only until the next one starts: A at 0 s for 5 s followed by
				// B at 3 s is cut to 3 s, and of two entries with the same start the first gets
				// duration 0.
				double room = entries[i + 1].getStartTime() - entries[i].getStartTime();
				if (entries[i].getDuration() > room)
					entries[i].setDuration(room);
			}
		}
	}

	/** Tells the user what the plans broke. */
	public void relayExceptions(final ApplicationFrame<?> appFrame, List<PlanException> planExceptions) {
		// An empty list shows no dialog.
		if (planExceptions.size() == 0)
			return;
		StringBuilder sb = new StringBuilder();
		for (PlanException e : planExceptions)
			sb.append(e.getLocalizedMessage()).append('\n');
		final String message = sb.toString().trim();
		// The dialog is a Swing call, so it is shown on the event dispatch thread.
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(appFrame, message, Strings.Get("AnimationRules.errorDialogTitle"),
						JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
