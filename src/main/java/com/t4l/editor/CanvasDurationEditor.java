/*
 * Turns a requested duration into one duration per canvas and performs it as an undoable action.
 * setDuration gathers the selected canvases and nested scenes and expands each scene into its
 * canvases using one scale factor per scene. It then performs either a plain SetDurationAction or
 * a plan from the default animation rules, and lastActionID records the action that was performed.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.animation.BasicAnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.PlanException;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Edits the duration of the selected canvases and scenes. A scene's canvases are scaled so the
 * scene lasts the new duration. When the document has sound, the change goes through the
 * animation rules' plan, which moves the sound with the canvases; a plan that breaks the rules
 * is refused.
 */
public abstract class CanvasDurationEditor extends Editor {
	/** The insets between this editor's controls. */
	protected Insets normalInsets = new Insets(3, 3, 3, 3);
	/** The ID of the last action this editor performed, or null. */
	protected String lastActionID;
	private final List<ScrollablePreview.WorkspaceMode> modes;

	/**
	 * @param modes the modes of the window's preview in which this editor shows.
	 */
	public CanvasDurationEditor(ApplicationFrame<?> f, ScrollablePreview.WorkspaceMode[] modes) {
		super(f);
		this.modes = Arrays.asList(modes);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// A group whose parent is not itself a canvas group is refused, so only nested scenes
		// count.
		return obj instanceof VisualCanvas || (obj instanceof VisualCanvasGroup && obj.getParent() instanceof VisualCanvasGroup);
	}

	public boolean shouldShow() {
		ScrollablePreview p = appFrame.getVisualCanvasPanel();
		// Without a preview panel the mode test is skipped, and only the selection decides.
		return (p == null || modes.contains(p.getMode())) && super.shouldShow();
	}

	/** The selected canvases and scenes, or null if the selection holds none. */
	public DocumentNode[] getCanvasesOrCanvasGroups() {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection())
			if (acceptsObject(n))
				list.add(n);
		return list.isEmpty() ? null : list.toArray(new DocumentNode[list.size()]);
	}

	/** The duration in seconds of the first selected canvas or scene; 0 if none. */
	public float getDuration() {
		DocumentNode[] nodes = getCanvasesOrCanvasGroups();
		return nodes == null ? 0 : duration(nodes[0]);
	}

	private static float duration(DocumentNode n) {
		return n instanceof VisualCanvas ? ((VisualCanvas) n).getDuration() : ((VisualCanvasGroup) n).getDuration();
	}

	/**
	 * Gives each selected canvas, and each selected scene, a duration.
	 *
	 * @param eventKey actions with the same key undo as one step (where they can).
	 * @param quiet whether a duration that breaks the animation rules is dropped without telling
	 *        the user (while a slider is dragged), rather than reported.
	 */
	public void setDuration(float duration, Object eventKey, boolean quiet) throws LockedException {
		DocumentNode[] nodes = getCanvasesOrCanvasGroups();
		ActionManager am = appFrame.getActionManager();
		if (nodes == null || am == null)
			return;
		List<VisualCanvas> canvases = new ArrayList<VisualCanvas>();
		List<Float> durations = new ArrayList<Float>();
		for (DocumentNode n : nodes) {
			// A scene's canvases keep their proportions. A 4 s scene set to 6 s gives a scale of
			// 1.5, so a 2 s canvas inside it becomes 3 s. The floor of 1e-6 avoids dividing by
			// zero for a scene of zero length.
			float scale = duration / Math.max(duration(n), 1e-6f);
			for (VisualCanvas c : n instanceof VisualCanvas ? Arrays.asList((VisualCanvas) n) : n.getDescendants(VisualCanvas.class))
				if (!canvases.contains(c)) {
					canvases.add(c);
					durations.add(n instanceof VisualCanvas ? duration : c.getDuration() * scale);
				}
		}
		VisualCanvas[] array = canvases.toArray(new VisualCanvas[canvases.size()]);
		// Looks for sound in the whole document of the first node, not just in the selection.
		boolean noSound = nodes[0].getRoot().getDescendants(AudioEntry.class).isEmpty();
		// The simple action fits only when every canvas gets the same value. Scaled scenes whose
		// canvases end up with unequal durations go through the plan even without sound.
		Action action = noSound && new HashSet<Float>(durations).size() == 1
				? new SetDurationAction(am.newActionContext(), array, durations.get(0), eventKey)
				: planAction(am, array, durations, quiet);
		// Null means the plan was refused: nothing is performed, and lastActionID keeps its
		// earlier value.
		if (action == null)
			return;
		am.perform(action);
		lastActionID = action.getActionID();
	}

	/** The plan action that sets the durations, or null (reported unless quiet) if it breaks the rules. */
	private Plan.PlanAction planAction(ActionManager am, VisualCanvas[] canvases, List<Float> durations, boolean quiet)
			throws LockedException {
		float[] d = new float[durations.size()];
		for (int i = 0; i < d.length; i++)
			d[i] = durations.get(i);
		List<PlanException> problems;
		Plan plan = null;
		try {
			// Building the plan can itself throw, and validating it against the document can find
			// further problems; either way the problems end up in one list.
			plan = BasicAnimationRules.getDefault().createChangeDurationPlan(canvases, d);
			problems = plan.getValidationExceptions(canvases[0].getDocument());
		} catch (PlanException e) {
			problems = Arrays.asList(e);
		}
		if (problems.isEmpty())
			return new Plan.PlanAction(am.newActionContext(), plan);
		if (!quiet)
			BasicAnimationRules.getDefault().relayExceptions(appFrame, problems);
		return null;
	}
}
