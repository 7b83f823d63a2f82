/*
 * Extends the base animation rules with scene checks, where a scene is a canvas group. Validation
 * walks the visual track while adding up start times, and for each scene it reports audio that
 * only partly overlaps it and scenes with zero duration. Nodes added inside a scene are flattened
 * into canvases, and a reorder that would put a whole scene inside another scene throws. Importing
 * flattens nested groups and every scene that audio collides with, then validates again until no
 * collision remains. Plan exceptions are shown by highlighting the plan in the visible view and
 * opening one warning dialog per window; a map shared across calls lets later calls replace that
 * dialog's text.
 */
package com.t4l.visual.animation;

import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedString;
import com.t4l.math.NumberLine;
import com.t4l.math.NumberRange;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Special animation rules.
 * This includes adding grouping rules based on scenes.
 */
public class FramesAnimationRules extends BasicAnimationRules
{
	/**
	 * Reported when a scene's duration is exactly zero; the scene's name is the message argument.
	 */
	public static class EmptySceneException extends PlanException
	{
		public EmptySceneException(double time, Plan plan, Plan.StubNode scene)
		{
			super(time, plan, new LocalizedString.Basic("AnimationRules.emptySceneConflict", new String[] {scene.getName()}));
			
		}
	}
		
	/**
	 * Reported when audio partly overlaps a scene; the overlap is computed once in the
	 * constructor, so clipAudio works from that snapshot.
	 */
	public static class AudioSceneCollisionException extends PlanException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Intersection of the scene range and the audio range, each built as [start, start +
		 * duration].
		 */
		final NumberRange overlapRange;
		
		/**
		 * Width of the overlap; for example, scene 2..6 and audio 5..9 give an overlap of 5..6, so
		 * this is 1.
		 */
		final double overlap;
		
		Plan.AudioStubNode audio;
		/**
		 * Read by importAnimation to choose which scenes to flatten.
		 */
		Plan.VisualStubNode scene;
		
		public AudioSceneCollisionException(double time, Plan plan, Plan.AudioStubNode audio, 
											Plan.VisualStubNode scene, double sceneStartTime, double sceneDuration)
		{
			super(time, plan, new LocalizedString.Basic("AnimationRules.oneSceneOneAudioConflict",
												new String[] {scene.getName(), audio.getName()}));
			
			NumberRange sceneRange = new NumberRange(sceneStartTime, sceneDuration + sceneStartTime);
			// Audio times are read from the plan, while the scene's times come from the
			// constructor's arguments.
			double audioStartTime = plan.getStartTime(audio);
			double audioDuration = plan.getDuration(audio);
			NumberRange audioRange = new NumberRange(audioStartTime, audioDuration + audioStartTime);
			this.overlapRange = sceneRange.getOverlap(audioRange);
			this.overlap = overlapRange.getMax() - overlapRange.getMin();
			this.audio = audio;
			this.scene = scene;
		}
		
		/**
		 * Trims the audio in the plan so it no longer overlaps the scene; when the audio starts
		 * before the overlap, it is cut to end where the overlap begins.
		 */
		public void clipAudio() throws PlanException
		{
			if (overlapRange.getMin() > plan.getStartTime(audio))
			{
				// Example: audio 3..8 and overlap 5..6 give an available time of 2, so the
				// duration becomes min(5, 2) = 2 and the audio ends at 5.
				double availableTime = overlapRange.getMin() - plan.getStartTime(audio);
				double currentTime = plan.getDuration(audio);
				double newDuration = Math.min(currentTime, availableTime);
				plan.setAudioDuration(audio, newDuration, false);
			}
			else
			{
				// Otherwise the audio is restarted at the overlap's end and keeps its old end
				// time. A remainder that is not positive cannot be resolved.
				double oldEndTime = plan.getStartTime(audio) + plan.getDuration(audio);
				// Example: scene 2..6 and audio 5..9 take this branch because 5 is not greater
				// than 5, and the audio becomes 6..9.
				double newStartTime = overlapRange.getMax();
				double newDuration = oldEndTime - newStartTime;
				if (newDuration <= 0)
				{
					throw new PlanException(overlapRange.getMax(), plan, 
											 new LocalizedString.Basic("AnimationRules.cannotResolveAudioConflict",audio.getName()));
				}
				plan.setAudioStartTime(audio, newStartTime,false);
				plan.setAudioDuration(audio, newDuration,false);
			}
		}
	}
	
	/**
	 * Runs the base validation first, then walks the visual track in order; each element's start
	 * time is the running sum of the earlier durations, so durations 2 and 3 put the third element
	 * at 5.
	 */
	@Override
	protected void validateImplementation(Plan plan, Document document, List<PlanException> exceptionList)
	{		
		super.validateImplementation(plan, document, exceptionList);
		
		// The document root must be a VisualTreeAnimation, or the cast throws ClassCastException.
		VisualTreeAnimation animation = (VisualTreeAnimation)document.getRoot();
		Iterator<Plan.VisualStubNode> visualTrack = plan.getVisualTrackIterator(document);
		double startTime = 0.0f;
		while (visualTrack.hasNext())
		{
			Plan.VisualStubNode node = visualTrack.next();
			double duration = node.getDuration();
			// Only scenes are checked; other elements just move the running start time forward.
			if (node.getType() == Plan.VisualElementType.CANVAS_GROUP)
			{
				duration = node.getDuration();
				validateSceneAudioCollisions(plan, animation, node, startTime, duration, exceptionList);
				validateSceneNotEmpty(plan, animation, node, exceptionList);
			}
				
			startTime = startTime + duration;
		}
	}
	
	/**
	 * Validate that every scene has a non-zero duration.
	 */
	private void validateSceneNotEmpty(Plan plan, VisualTreeAnimation anim, Plan.VisualStubNode scene,
											List<PlanException> exceptionList)
	{
		// Only a duration of exactly zero is reported; any positive duration passes.
		if (scene.type == Plan.VisualElementType.CANVAS_GROUP && scene.duration == 0)
			exceptionList.add(new EmptySceneException(0, plan, scene));
	}
	
	/**
	 * Validate that scenes are not partially overlapped by any audio.
	 */
	private void validateSceneAudioCollisions(Plan plan, VisualTreeAnimation anim, Plan.VisualStubNode scene,
				double startTime, double duration, List<PlanException> exceptionList)
	{
		NumberRange sceneRange = new NumberRange(startTime, startTime + duration, scene);
		// Only audio tracks 0 and 1 are scanned; track 2 is the background track in isValidUnion.
		for (int trackIndex = 0; trackIndex < 2; trackIndex++)
		{
			AudioTrack track = anim.getAudioTrack(trackIndex);
			Iterator<Plan.AudioStubNode> iter = plan.getAudioTrackIterator(anim.getDocument(), trackIndex);
			while (iter.hasNext())
			{
				Plan.AudioStubNode node = iter.next();
				double audioStartTime = node.getStartTime();
				double audioDuration = node.getDuration();
				double audioEndTime = audioStartTime + audioDuration;
				// Audio fully inside the scene passes, partial overlap is a collision, and audio
				// entirely outside the scene fails both tests and is ignored.
				if (sceneRange.contains(audioStartTime, audioEndTime))
					continue; //all good
				else if (sceneRange.collidesWith(audioStartTime, audioEndTime))
				{
					// A new stub carrying the track's ID is built for the exception, so the
					// collision records which track the audio is on.
					Plan.AudioStubNode audioStub = new Plan.AudioStubNode(node.getID(), track.getID(), node.getName(), 
							audioStartTime, audioDuration);
					// The collision is reported at the end of the overlap; scene 2..6 and audio
					// 5..9 are reported at 6.
					double collisionTime = sceneRange.getOverlap(new NumberRange(audioStartTime, audioEndTime)).getMax();
					exceptionList.add(new AudioSceneCollisionException(collisionTime, plan, audioStub, scene, startTime, duration));
				}
			}
		}
	}

	/**
	 * When the base check passes, rejects the union if any new range on a non-background track
	 * partly overlaps a top-level scene; ranges fully inside or fully outside a scene are allowed.
	 */
	@Override
	protected boolean isValidUnion(NumberLine newlyTransformedNumberLine,
									NumberLine existingNumberLine, VisualTreeAnimation anim,
									int targetAudioTrack)
	{
		boolean valid = super.isValidUnion(newlyTransformedNumberLine, existingNumberLine,
										   anim, targetAudioTrack);
		if (!valid)
			return false;
		
		// Track index 2 skips the scene check entirely.
		boolean backgroundAudioTrack = (targetAudioTrack == 2);
		if (!backgroundAudioTrack)
		{
			NumberRange[] ranges = newlyTransformedNumberLine.getNumberRanges();
			VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
			for (int i = 0; i < visualRoot.getChildCount(); i++)
			{
				DocumentNode child = visualRoot.getChildAt(i);
				if (child instanceof VisualCanvasGroup)
				{
					VisualCanvasGroup vcg = (VisualCanvasGroup)child;
					double startTime = visualRoot.getStartTimeOfGroup(vcg);
					double endTime = startTime + vcg.getDuration();
					NumberRange vcgRange = new NumberRange(startTime, endTime, vcg);
				
					for (int r = 0; r < ranges.length; r++)
					{
						// Example: for scene 4..10, range 8..12 is not contained but collides, so
						// the result is false, while range 11..12 is skipped.
						if (!vcgRange.contains(ranges[r]))
						{
							if (vcgRange.collidesWith(ranges[r]))
								return false;
						}
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * If the insertion position lies inside a scene, replace every
	 * VisualCanvasGroup in visualNodes with its individual VisualCanvases.
	 * 
	 * @param visualNodes the nodes to insert
	 * @param pos the insertion position
	 * @return the nodes to insert, flattened if necessary
	 */
	private DocumentNode[] flattenIfNecessary(DocumentNode[] visualNodes,
											  TreePosition pos)
	{
		// The position counts as inside a scene when its parent's parent is a canvas group; groups
		// are then replaced by their canvases, and nodes that are neither a canvas nor a group are
		// dropped.
		if (pos.parent.getParent() instanceof VisualCanvasGroup)
		{
			//flatten in this case.
			List<VisualCanvas> flattenedList = new Vector<VisualCanvas>();
			for (int i = 0; i < visualNodes.length; i++)
			{
				if (visualNodes[i] instanceof VisualCanvas)
					flattenedList.add((VisualCanvas)visualNodes[i]);
				else if (visualNodes[i] instanceof VisualCanvasGroup)
				{
					VisualCanvasGroup vcg = (VisualCanvasGroup)visualNodes[i];
					VisualCanvas[] canvases = vcg.getAllCanvases();
					for (int j = 0; j < canvases.length; j++)
						flattenedList.add(canvases[j]);
				}
			}
			// When the position is not inside a scene, the original array is returned unchanged.
			visualNodes = flattenedList.toArray(new VisualCanvas[flattenedList.size()]);
		}
		return visualNodes;
	}
	
	@Override
	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] newVisualData,
													 TreePosition pos, AddAction.AddType type) 
	{
		// Both overloads flatten before delegating, so the base plan sees only canvases when
		// inserting inside a scene.
		newVisualData = flattenIfNecessary(newVisualData, pos);
		return super.createAddVisualElementsPlan(newVisualData, pos, type);
	}
	
	@Override
	public AddNodesPlan createAddVisualElementsPlan(DocumentNode[] newVisualData, TreePosition pos, 
			AddAction.AddType type, DocumentNode[] selectionAfterAction)
	{
		newVisualData = flattenIfNecessary(newVisualData, pos);
		return super.createAddVisualElementsPlan(newVisualData, pos, type, selectionAfterAction);
	}
	
	/**
	 * Get all the VCGs contained in this collection, including the
	 * VCGs whose canvases are all contained in this collection.
	 */
	protected static VisualCanvasGroup[] getScenes(DocumentNode[] nodes)
	{
		// Example: for scene S with canvases a and b, the nodes {a, b} yield S, while {a} alone
		// yields nothing.
		Set<VisualCanvasGroup> VCGs = new HashSet<VisualCanvasGroup>();
		Set<VisualCanvasGroup> partialVCGs = new HashSet<VisualCanvasGroup>();
		Set<VisualCanvas> canvases = new HashSet<VisualCanvas>();
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i] instanceof VisualCanvasGroup)
				VCGs.add((VisualCanvasGroup)nodes[i]);
			else if (nodes[i] instanceof VisualCanvas)
			{
				canvases.add((VisualCanvas)nodes[i]);
				// Each canvas's parent is cast to a canvas group; a canvas under any other kind of
				// parent throws ClassCastException.
				partialVCGs.add((VisualCanvasGroup)nodes[i].getParent());
			}
		}
		// Groups that were selected directly are already included and need no completeness check.
		partialVCGs.removeAll(VCGs);
		//scan for complete VCGs
		Iterator<VisualCanvasGroup> iter = partialVCGs.iterator();
		while (iter.hasNext())
		{
			VisualCanvasGroup vcg = iter.next();
			boolean entirelyPresent = true;
			// The loop stops at the first canvas of the group that is missing from the selection.
			for (int i = 0; i < vcg.getCanvasCount() && entirelyPresent; i++)
			{
				if (!canvases.contains(vcg.getCanvas(i)))
				{
					entirelyPresent = false;
				}
			}
			if (entirelyPresent)
				VCGs.add(vcg);
		}
		
		// The groups are collected in a HashSet, so the array has no set order.
		return VCGs.toArray(new VisualCanvasGroup[VCGs.size()]);
	}

	/**
	 * Collects entries on every audio track except the last (background) one that lie entirely
	 * within the scene's span; for scene 3..7, entry 4..6 is included and 6..8 is not.
	 */
	protected static AudioEntry[] getAudioForScene(VisualCanvasGroup vcg)
	{
		VisualTreeAnimation anim = (VisualTreeAnimation)vcg.getDocument().getRoot();
		
		VisualCanvasGroup visualRoot = anim.getVisualCanvasGroup();
		double startTime = visualRoot.getStartTimeOfGroup(vcg);
		double endTime = startTime + vcg.getDuration();
		
		NumberRange range = new NumberRange(startTime, endTime, vcg);

		Set<AudioEntry> audio = new HashSet<AudioEntry>();
		
		for (int i = 0; i < (anim.getAudioTrackCount() - 1); i++) //do not scan background audio
		{
			AudioTrack track = anim.getAudioTrack(i);
			for (int j = 0; j < track.getAudioEntryCount(); j++)
			{
				AudioEntry e = track.getAudioEntry(j);
				if (range.contains(e.getStartTime(), e.getStartTime() + e.getDuration()))
				{
					audio.add(e);
				}
			}
		}
		
		return audio.toArray(new AudioEntry[audio.size()]);
	}
	
	/**
	 * Return the entries of audioArray that the plan does not contain.
	 * Entries the plan contains are set to null in audioArray.
	 */
	private static AudioEntry[] getAudioNotAlreadyPresent(AudioEntry[] audioArray, Plan plan)
	{
		// Works in two passes: the first sets entries the plan contains to null in the caller's
		// array and counts the rest, and the second copies the rest in order; [a, b, c] with b in
		// the plan gives [a, c].
		int ctr = 0;
		for (int i = 0; i < audioArray.length; i++)
		{
			if (plan.contains(audioArray[i]))
			{
				audioArray[i] = null;
			}
			else
				ctr++;
		}
			
		AudioEntry[] newArray = new AudioEntry[ctr];
		ctr = 0;
		for (int i = 0; i < audioArray.length; i++)
		{
			if (audioArray[i] != null)
			{
				newArray[ctr++] = audioArray[i];
			}
		}
		
		return newArray;
	}
	
	@Override
	public Plan createChangeDurationPlan(VisualCanvas[] canvas, float[] duration)
								throws PlanException
	{
		// Audio displacement after the loop uses canvas[0]'s document, so an empty array throws,
		// and duration must be at least as long as canvas.
		Plan plan = new Plan();
		
		//set the duration
		for (int i = 0; i < canvas.length; i++)
		{
			// Durations are stored as whole ticks at a time scale of at least 600; 1.5 at scale
			// 600 becomes 900, and the fraction is truncated.
			int timeScale = Math.max(canvas[i].getTimeScale(), 600);
			int newCadence = (int)(duration[i] * timeScale);
			plan.setCanvasDuration(canvas[i], newCadence, timeScale, true);
		}
		
		//shift audio
		plan.displaceAudioAfterLastCanvasModification(canvas[0].getDocument());
		
		//shift audio inside of scenes
		plan.displaceAudioRelativeToScenes(canvas[0].getDocument());
		
		return plan;
	}
		
	@Override
	public Plan createReorderPlan(DocumentNode[] selection, TreePosition newPosition)
							throws PlanException
	{
		// The base plan is built first so that a nesting exception can carry it.
		Plan plan = super.createReorderPlan(selection, newPosition);

		
		VisualCanvasGroup[] scenes = getScenes(selection);
				
		boolean parentIsScene = newPosition.parent.getParent() instanceof VisualCanvasGroup;
		// Equivalent to scenes.length > 0 && parentIsScene: only a selection containing a whole
		// scene, moved inside a scene, is rejected.
		if (!(scenes.length <= 0 || !parentIsScene))
		{
			//collision. See where we are going.
			double time;
			
			Document doc = newPosition.parent.getDocument();
			VisualTreeAnimation anim = (VisualTreeAnimation)doc.getRoot();
			
			// With no sibling, the error time is the start of the target group; otherwise it is
			// the start of the sibling canvas.
			if (newPosition.sibling == null)
			{
				time = anim.getVisualCanvasGroup().getStartTimeOfGroup((VisualCanvasGroup)newPosition.parent);
			}
			else
			{
				time = anim.getVisualCanvasGroup().getStartTimeOfCanvas((VisualCanvas)newPosition.sibling);
			}
			
			// A single scene is named in the message; several scenes share a generic message.
			if (scenes.length == 1)
			{
				LocalizedString string = new LocalizedString.Basic("AnimationRules.singleNestedSceneError", 
																scenes[0].getName());
				PlanException nestException = new PlanException(time, plan, string);
				throw nestException;
			}
			else
			{
				PlanException nestException = new PlanException(time, plan, "AnimationRules.multipleNestedScenesError");
				throw nestException;
			}
		}
		return plan;
	}
	
	
	@Override
	public void importAnimation(VisualTreeAnimation animation)
	{
		super.importAnimation(animation);
		
		Set<Plan.VisualStubNode> scenesToFlatten = new HashSet<Plan.VisualStubNode>();
			
		/* Do not allow any nested VCGs, and flatten every scene
		   that collides with audio, rechecking until no collisions remain. */
		//now scan for scenes that have nested VCGs.
			DocumentNode visualRoot = animation.getVisualCanvasGroup();
		
			// Only groups one level below a top-level scene are collected; they are flattened on
			// the loop's first pass.
			for (int i = 0; i < visualRoot.getChildCount(); i++)
			{
				if (visualRoot.getChildAt(i) instanceof VisualCanvasGroup)
				{
					VisualCanvasGroup scene =  (VisualCanvasGroup)(visualRoot.getChildAt(i));
					for (int j = 0; j < scene.getChildCount(); j++)
					{
						if (scene.getChildAt(j) instanceof VisualCanvasGroup)
						{
							Plan.VisualStubNode nestedScene = new Plan.VisualStubNode(scene.getChildAt(j));
							scenesToFlatten.add(nestedScene);
						}
					}
				}
			}
		
		// Each pass validates a fresh empty plan against the document, adds the scenes from audio
		// collisions, and flattens all collected scenes; any collision forces another pass, so the
		// loop ends after a pass that finds none.
		boolean repeat = true;
		while (repeat)
		{
			repeat = false;
			
			Plan plan = new Plan();
			List<PlanException> list = plan.getValidationExceptions(animation.getDocument());
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i) instanceof AudioSceneCollisionException)
				{
					//collect every colliding scene before flattening
					AudioSceneCollisionException e = (AudioSceneCollisionException)list.get(i);
					scenesToFlatten.add(e.scene);
					repeat = true;
				}
			}
			
			/*
			go thru and actually remove the scenes
			*/
			Iterator<Plan.VisualStubNode> iter = scenesToFlatten.iterator();
			while (iter.hasNext())
			{
				Plan.VisualStubNode scene = iter.next();
				// An ID no longer in the document is skipped, because flatten throws when the ID
				// is not found.
				if (animation.getDocument().getObjectByID(scene.id) != null)
					flatten(animation, scene.id);
			}
			// Cleared so the next pass flattens only scenes that are newly found.
			scenesToFlatten.clear();
		}
	}
	
	/*
	 * Remove the specified scene, leaving a flat list of its canvases in its place.
	 */
	private void flatten(VisualTreeAnimation animation, long sceneID)
	{
		VisualCanvasGroup vcg = (VisualCanvasGroup)animation.getDocument().getObjectByID(sceneID);
		if (vcg == null)
			throw new NullPointerException();
		VisualCanvas[] canvases = vcg.getAllCanvases();
		
		//add all the canvases of the scene to the parent's collection
		VisualCanvasGroup parent = (VisualCanvasGroup)vcg.getParent();
		// The canvases are inserted in reverse at the group's old index, so canvases a, b, c at
		// index 4 end up in order at 4..6.
		int index = parent.getIndex(vcg);
		parent.remove(index); //now remove the VCG
		//reverse order so that we don't have to use increasing index.
		for (int i = canvases.length - 1; i >= 0; i--)
		{
			parent.insert(canvases[i], index);
		}
	}
	
	@Override
	public void relayExceptions(ApplicationFrame<?> appFrame,
								final List<PlanException> planExceptions)
	{
		// An empty list does nothing, so no dialog opens.
		if (planExceptions.size() == 0)
			return;
		
		System.err.println("FramesAnimationRules: listing " + planExceptions.size() + " plan exceptions:");
		for (int i = 0; i < planExceptions.size(); i++)
			ErrorManager.println(planExceptions.get(i));
		
		// A TreeSet drops duplicate times and sorts ascending, so the first entry passed on is the
		// earliest time.
		TreeSet<Double> times = new TreeSet<Double>();
		for (int i = 0; i < planExceptions.size(); i++)
		{
			PlanException e = planExceptions.get(i);
			double[] t = e.getTimes();
			for (int j = 0; j < t.length; j++)
			{
				times.add(new Double(t[j]));
			}
		}
		
		// A single exception shows its own message; several show a generic one, and only the first
		// exception's plan is featured.
		if (planExceptions.size() == 1)
		{
			showPlanExceptionDialog((FRWindow)appFrame, planExceptions.get(0).getPlan(),
							planExceptions.get(0).getLocalizedMessage(), times.toArray(new Double[times.size()]));
		}
		else
		{
			String message = Strings.Get("AnimationRules.error.multipleProblems");
			showPlanExceptionDialog((FRWindow)appFrame, planExceptions.get(0).getPlan(), message,
					times.toArray(new Double[times.size()]));
		}
	}

	/**
	 * Maps each window to the content of its open error dialog; while an entry exists, later calls
	 * replace the dialog's text instead of opening another.
	 */
	private Map<FRWindow, JComponent> contentPanels = new Hashtable<FRWindow, JComponent>();
	
	private void showPlanExceptionDialog(final FRWindow window, final Plan featuredPlan, 
										 final String message, final Double[] times)
	{		
		// Swing work must run on the event dispatch thread, so the method calls itself again there
		// and returns.
		if (!SwingUtilities.isEventDispatchThread())
		{
			MiscAWT.runInEventDispatchThread(true, true,
					new Runnable() {
						public void run()
						{
							showPlanExceptionDialog(window, featuredPlan, message, times);
						}
					});
			return;
		}
		
		VisualTreeAnimationComponent comp = null;
		// The storyboard is preferred over the timeline; if neither is showing, no plan is
		// displayed and no scrolling happens, but the dialog still appears.
		if (window.storyboard.isShowing())
			comp = window.storyboard;
		else if (window.timeline.isShowing())
			comp = window.timeline;

		if (featuredPlan != null && comp != null)
			comp.getUI().displayPlan(featuredPlan); 
		if (times.length > 0 && comp != null)
		{	
			//scroll the first exception time into view
			int x = comp.getUI().getXForTime(times[0]);
			// Scrolls a 1×1 rectangle at the earliest exception time into view.
			comp.scrollRectToVisible(new Rectangle(x, 0, 1, 1));
		}

		if (contentPanels.get(window) == null)
		{
			String dialogTitle = Strings.Get("AnimationRules.errorDialogTitle");
			
			JComponent myContent = QDialog.createContentPanel(
					null, //header 
					message, 
					null, //foot 
					true //multiline
			);
			
			contentPanels.put(window, myContent);

			QDialog.showDialog(window,
				dialogTitle, 
				QDialog.WARNING_MESSAGE,
				myContent, new JComponent[0],
				DialogFooter.CANCEL_OPTION,
				DialogFooter.CANCEL_OPTION,
				null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		
			// Once showDialog returns, the highlighted plan is cleared from both views and the map
			// entry is removed, so the next call opens a new dialog.
			window.timeline.getUI().removePlan();
			window.storyboard.getUI().removePlan();
			contentPanels.remove(window);
		}
		else
		{
			//dialog box already showing, so just change its message
			JComponent myContent = contentPanels.get(window);
			Window w = SwingUtilities.getWindowAncestor(myContent);
			// Uses the first text component found depth-first in the content, then packs the
			// dialog window to fit the new text.
			JTextComponent textComponent = getTextComponent(myContent);
			textComponent.setText(message);
			w.pack();
		}
	}
	
	/**
	 * Searches depth-first: returns jc itself if it is a text component, otherwise the first match
	 * among its JComponent children in order, or null if there is none.
	 */
	private JTextComponent getTextComponent(JComponent jc)
	{
		if (jc instanceof JTextComponent)
			return (JTextComponent)jc;
		for (int i = 0; i < jc.getComponentCount(); i++)
		{
			if (jc.getComponent(i) instanceof JComponent)
			{
				JTextComponent jtc = getTextComponent((JComponent)jc.getComponent(i));
				if (jtc != null)
					return jtc;
			}
		}
		return null;
	}

}
