/*
 * Holds a proposed change to an animation's timing and order as plain data keyed by node IDs, so
 * it can be serialized and read against the document without changing it. Plans are built through
 * setCanvasDuration, setAudioStartTime, setAudioDuration, setInsertion and the displace methods;
 * later displacements start from audio times already planned. The read methods (getDuration,
 * getPlannedChildren, the track iterators) merge the document with these changes. getChangedNodes
 * names the nodes PlanAction locks, changes and restores on undo.
 */
package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.ChildData;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.math.NumberRange;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A proposed change to the timing and order of an animation, worked out without touching the
 * document: new canvas durations, new start times and durations of audio entries, and nodes
 * moved or added at one place of the visual track. A plan tells how the animation would be after
 * it (to show it while dragging and to check it against the animation rules); a
 * {@link PlanAction} carries it out.
 * <P>A change is <i>primary</i> when it is what the user asked for, not a consequence of one:
 * primary canvas changes decide which audio {@link #displaceAudioAfterLastCanvasModification(Document)}
 * moves, and audio placed by a primary change is not displaced again.
 */
public class Plan implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Tolerance in seconds when comparing start times.
	 */
	private static final double EPSILON = 1e-9;

	public enum VisualElementType {
		CANVAS, CANVAS_GROUP
	}

	/** A node as a plan sees it. */
	public static abstract class StubNode implements Serializable {
		private static final long serialVersionUID = 1L;

		final long id;
		final String name;

		StubNode(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * Stubs are equal when they have the same class and ID, whatever their times or name, so a
		 * visual stub never equals an audio stub.
		 */
		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == getClass() && ((StubNode) obj).id == id;
		}

		public int hashCode() {
			// The same hash that Long.hashCode gives for the ID.
			return (int) (id ^ (id >>> 32));
		}
	}

	/** A canvas or canvas group (scene) of the visual track, with its duration in seconds. */
	public static class VisualStubNode extends StubNode {
		private static final long serialVersionUID = 1L;

		final VisualElementType type;
		final double duration;

		public VisualStubNode(DocumentNode node) {
			this(node, getActualDuration(node));
		}

		VisualStubNode(DocumentNode node, double duration) {
			super(node.getID(), node.getName());
			// Any node that is not a VisualCanvasGroup counts as CANVAS.
			type = node instanceof VisualCanvasGroup ? VisualElementType.CANVAS_GROUP : VisualElementType.CANVAS;
			this.duration = duration;
		}

		public VisualElementType getType() {
			return type;
		}

		public double getDuration() {
			return duration;
		}
	}

	/** An audio entry with its start time and duration in seconds. */
	public static class AudioStubNode extends StubNode {
		private static final long serialVersionUID = 1L;

		/**
		 * ID of the audio track holding the entry.
		 */
		final long trackID;
		final double startTime;
		final double duration;

		public AudioStubNode(long id, long trackID, String name, double startTime, double duration) {
			super(id, name);
			this.trackID = trackID;
			this.startTime = startTime;
			this.duration = duration;
		}

		public double getStartTime() {
			return startTime;
		}

		public double getDuration() {
			return duration;
		}
	}

	/** Planned cadence, time scale and primary flag (1 or 0) of canvases, by ID. */
	private final Map<Long, int[]> canvasChanges = new LinkedHashMap<Long, int[]>();
	/** Planned start time and duration of audio entries, by ID. */
	private final Map<Long, double[]> audioChanges = new LinkedHashMap<Long, double[]>();
	/**
	 * IDs of audio entries set by a primary change; displaceAudio and
	 * displaceAudioRelativeToScenes leave them alone, and validation checks them against the rest
	 * of their track.
	 */
	private final Set<Long> primaryAudio = new HashSet<Long>();
	/** Existing nodes the plan moves, by ID, and new nodes it adds, before a sibling in a parent. */
	private long[] movedIDs = new long[0];
	/**
	 * New nodes, not yet in the document, inserted after the moved ones.
	 */
	private DocumentNode[] addedNodes = new DocumentNode[0];
	/**
	 * -1 means the plan moves or adds nothing, and PlanAction then changes values only.
	 */
	private long targetParentID = -1;
	/**
	 * -1 means the inserted nodes go after all the children that stay.
	 */
	private long targetSiblingID = -1;

	static VisualTreeAnimation getAnimation(Document document) {
		return (VisualTreeAnimation) document.getRoot();
	}

	/**
	 * Duration as the document stands, ignoring this plan; getDuration gives the planned one.
	 * Other node types take no time.
	 */
	static double getActualDuration(DocumentNode node) {
		if (node instanceof VisualCanvas)
			return ((VisualCanvas) node).getDuration();
		if (node instanceof VisualCanvasGroup)
			return ((VisualCanvasGroup) node).getDuration();
		return 0;
	}

	/** Plans moving existing nodes and adding new ones before a place of the tree. */
	void setInsertion(DocumentNode[] moved, DocumentNode[] added, TreePosition position) {
		// Moved nodes are kept as IDs and looked up again when needed, while added nodes are kept
		// as objects because they are not in the document.
		movedIDs = new long[moved.length];
		for (int i = 0; i < moved.length; i++)
			movedIDs[i] = moved[i].getID();
		addedNodes = added;
		targetParentID = position.parent.getID();
		targetSiblingID = position.sibling == null ? -1 : position.sibling.getID();
	}

	private boolean isMoved(long id) {
		for (long m : movedIDs)
			if (m == id)
				return true;
		return false;
	}

	/** The moved nodes (in document order) and then the added ones. */
	List<DocumentNode> getInsertedNodes(Document document) {
		DocumentNode[] moved = new DocumentNode[movedIDs.length];
		for (int i = 0; i < moved.length; i++)
			moved[i] = find(document, movedIDs[i]);
		// Moved nodes are sorted by DocumentNodeUtils.sort before the added ones are appended.
		List<DocumentNode> list = new ArrayList<DocumentNode>(Arrays.asList(DocumentNodeUtils.sort(moved)));
		list.addAll(Arrays.asList(addedNodes));
		return list;
	}

	/** Where the inserted nodes go among the children of the target parent that stay. */
	private int getInsertionIndex(DocumentNode parent) {
		// Counts the staying children before the sibling: with children A, B, C, D, B moved and
		// sibling D the index is 2, after A and C. A sibling of -1 or one not found puts the nodes
		// after all the staying children.
		int index = 0;
		for (DocumentNode child : parent.getChildArray()) {
			if (child.getID() == targetSiblingID)
				return index;
			if (!isMoved(child.getID()))
				index++;
		}
		return index;
	}

	/** The children a node would have after this plan. */
	List<DocumentNode> getPlannedChildren(DocumentNode parent) {
		// Moved nodes leave whatever parent they have now, and only the target parent receives all
		// inserted nodes at the insertion index.
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode child : parent.getChildArray())
			if (!isMoved(child.getID()))
				list.add(child);
		if (parent.getID() == targetParentID)
			list.addAll(getInsertionIndex(parent), getInsertedNodes(parent.getDocument()));
		return list;
	}

	private static DocumentNode find(Document document, long id) {
		// A node no longer in the document ends the lookup with MissingObjectException.
		DocumentNode node = document.getObjectByID(id);
		if (node == null)
			throw new Action.MissingObjectException(id);
		return node;
	}

	public void setCanvasDuration(VisualCanvas canvas, int cadence, int timeScale, boolean primary) {
		// The array holds cadence, time scale and 1 for primary or 0; planning the same canvas
		// again replaces its entry.
		canvasChanges.put(canvas.getID(), new int[] { cadence, timeScale, primary ? 1 : 0 });
	}

	/** The planned duration of a canvas in seconds. */
	public double getDuration(VisualCanvas canvas) {
		int[] change = canvasChanges.get(canvas.getID());
		// The cast to double keeps the division exact: cadence 900 at time scale 600 is 1.5 s.
		return change == null ? canvas.getDuration() : ((double) change[0]) / change[1];
	}

	/** The planned duration of a canvas group in seconds, after the canvases planned for it. */
	public double getDuration(VisualCanvasGroup group) {
		double d = 0;
		// Planned children are used, so nodes moved into or out of the group and planned canvas
		// durations count, recursing through nested groups.
		for (DocumentNode child : getPlannedChildren(group))
			d += getDuration(child);
		return d;
	}

	double getDuration(DocumentNode node) {
		if (node instanceof VisualCanvas)
			return getDuration((VisualCanvas) node);
		if (node instanceof VisualCanvasGroup)
			return getDuration((VisualCanvasGroup) node);
		return 0;
	}

	private double[] getAudioChange(AudioStubNode audio) {
		double[] change = audioChanges.get(audio.id);
		if (change == null) {
			// A new change starts from the stub's start and duration, so setting one of them keeps
			// the other.
			change = new double[] { audio.startTime, audio.duration };
			audioChanges.put(audio.id, change);
		}
		return change;
	}

	public double getStartTime(AudioStubNode audio) {
		double[] change = audioChanges.get(audio.id);
		return change == null ? audio.startTime : change[0];
	}

	public double getDuration(AudioStubNode audio) {
		double[] change = audioChanges.get(audio.id);
		return change == null ? audio.duration : change[1];
	}

	public void setAudioStartTime(AudioStubNode audio, double startTime, boolean primary) {
		getAudioChange(audio)[0] = startTime;
		// Once an entry is primary it stays primary.
		if (primary)
			primaryAudio.add(audio.id);
	}

	public void setAudioDuration(AudioStubNode audio, double duration, boolean primary) {
		getAudioChange(audio)[1] = duration;
		if (primary)
			primaryAudio.add(audio.id);
	}

	boolean isChanged(AudioStubNode audio) {
		// True for any planned entry, even when its planned values equal the current ones.
		return audioChanges.containsKey(audio.id);
	}

	boolean isPrimary(AudioStubNode audio) {
		return primaryAudio.contains(audio.id);
	}

	/** Whether this plan changes the audio entry. */
	public boolean contains(AudioEntry entry) {
		return audioChanges.containsKey(entry.getID());
	}

	private AudioStubNode getStub(AudioEntry entry, AudioTrack track) {
		double[] change = audioChanges.get(entry.getID());
		// The stub carries the planned start and duration where there are any, the document's
		// otherwise.
		return new AudioStubNode(entry.getID(), track.getID(), entry.getName(), change == null ? entry.getStartTime()
				: change[0], change == null ? entry.getDuration() : change[1]);
	}

	/** The canvases and scenes at the top of the visual track after this plan, in order. */
	public Iterator<VisualStubNode> getVisualTrackIterator(Document document) {
		List<VisualStubNode> list = new ArrayList<VisualStubNode>();
		for (DocumentNode node : getPlannedChildren(getAnimation(document).getVisualCanvasGroup()))
			list.add(new VisualStubNode(node, getDuration(node)));
		return list.iterator();
	}

	/** The entries of an audio track after this plan. */
	public Iterator<AudioStubNode> getAudioTrackIterator(Document document, int trackIndex) {
		AudioTrack track = getAnimation(document).getAudioTrack(trackIndex);
		List<AudioStubNode> list = new ArrayList<AudioStubNode>();
		for (int i = 0; i < track.getAudioEntryCount(); i++)
			list.add(getStub(track.getAudioEntry(i), track));
		return list.iterator();
	}

	/** The ways this plan breaks the current animation rules. */
	public List<PlanException> getValidationExceptions(Document document) {
		return BasicAnimationRules.getDefault().validate(this, document);
	}

	/**
	 * Moves audio that starts at or after the given time (as the document stands) by delta
	 * seconds, except audio placed by a primary change.
	 */
	void displaceAudio(Document document, double time, double delta) {
		VisualTreeAnimation animation = getAnimation(document);
		for (int t = 0; t < animation.getAudioTrackCount(); t++) {
			AudioTrack track = animation.getAudioTrack(t);
			for (int i = 0; i < track.getAudioEntryCount(); i++) {
				AudioEntry entry = track.getAudioEntry(i);
				// The test uses the entry's start as the document stands, but the shift adds to
				// its planned start, so successive displacements add up. Example: audio at 10 s
				// with 3 s inserted at 8 s is planned at 13 s. The EPSILON allowance also moves
				// audio starting exactly at 8 s.
				if (entry.getStartTime() >= time - EPSILON && !primaryAudio.contains(entry.getID())) {
					AudioStubNode stub = getStub(entry, track);
					setAudioStartTime(stub, stub.startTime + delta, false);
				}
			}
		}
	}

	/**
	 * Moves the audio that starts at or after the end of the last canvas with a primary change
	 * by the total change of duration of those canvases.
	 */
	public void displaceAudioAfterLastCanvasModification(Document document) {
		VisualCanvasGroup root = getAnimation(document).getVisualCanvasGroup();
		// end stays -1 when no canvas change is primary, and then nothing moves.
		double end = -1;
		double delta = 0;
		for (Map.Entry<Long, int[]> change : canvasChanges.entrySet()) {
			if (change.getValue()[2] == 0)
				continue;
			VisualCanvas canvas = (VisualCanvas) find(document, change.getKey());
			// The end comes from the document's start and duration, so it is where the canvas ends
			// before the change.
			end = Math.max(end, root.getStartTimeOfCanvas(canvas) + canvas.getDuration());
			// delta sums planned minus current durations: a canvas growing from 2 to 3 s and a
			// later one shrinking from 3 to 2 s give 0, so audio after the second stays put.
			delta += getDuration(canvas) - canvas.getDuration();
		}
		if (end >= 0)
			displaceAudio(document, end, delta);
	}

	/**
	 * Keeps the audio lying wholly inside a scene (a group at the top of the visual track) at the
	 * same offset from the scene's start, wherever the scene goes.
	 */
	public void displaceAudioRelativeToScenes(Document document) {
		VisualTreeAnimation animation = getAnimation(document);
		VisualCanvasGroup root = animation.getVisualCanvasGroup();
		double plannedStart = 0;
		for (DocumentNode node : getPlannedChildren(root)) {
			// Only groups whose current parent is the root count, because their current range is
			// read from the root; other groups are skipped but still advance plannedStart.
			if (node instanceof VisualCanvasGroup && node.getParent() == root) {
				VisualCanvasGroup scene = (VisualCanvasGroup) node;
				double start = root.getStartTimeOfGroup(scene);
				NumberRange range = new NumberRange(start, start + scene.getDuration());
				for (int t = 0; t < animation.getAudioTrackCount(); t++) {
					AudioTrack track = animation.getAudioTrack(t);
					for (int i = 0; i < track.getAudioEntryCount(); i++) {
						AudioEntry entry = track.getAudioEntry(i);
						double s = entry.getStartTime();
						// Audio inside the scene's current range gets its offset into the scene
						// added to the scene's planned start, replacing any start planned before:
						// a scene at 10–20 s planned to start at 4 s moves audio at 12 s to 6 s.
						if (!primaryAudio.contains(entry.getID()) && range.contains(s, s + entry.getDuration()))
							setAudioStartTime(getStub(entry, track), plannedStart + s - start, false);
					}
				}
			}
			// plannedStart grows by the planned duration of every top child, scene or canvas.
			plannedStart += getDuration(node);
		}
	}

	/** The existing nodes whose values or children this plan changes. */
	DocumentNode[] getChangedNodes(Document document) {
		// The old parents of moved nodes and the target parent are included because their children
		// change; the LinkedHashSet drops repeats, such as a parent losing two nodes, and keeps
		// the order.
		Set<DocumentNode> set = new LinkedHashSet<DocumentNode>();
		for (Long id : canvasChanges.keySet())
			set.add(find(document, id));
		for (Long id : audioChanges.keySet())
			set.add(find(document, id));
		for (long id : movedIDs)
			set.add(find(document, id).getParent());
		if (targetParentID != -1)
			set.add(find(document, targetParentID));
		return DocumentNodeUtils.toDocumentNodeArray(set);
	}

	/** Carries out a plan; undoing puts the durations, times and nodes back. */
	public static class PlanAction extends AsynchronousAction {
		private static final long serialVersionUID = 1L;

		private final Plan plan;
		private HashMap<Long, int[]> oldCanvases;
		private HashMap<Long, double[]> oldAudio;
		private List<ChildData> movedData;

		public PlanAction(InitiatingActionContext context, Plan plan) throws LockedException {
			// The changed nodes are taken from the document as it stands when the action is
			// created.
			super(context, plan.getChangedNodes(context.getDocument()));
			this.plan = plan;
		}

		/** The values and the children of the changed nodes. */
		@Override
		public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
			DocumentNode[] changed = getChangedObjects(context, false);
			// Every changed node needs both locks, since the action sets values and rearranges
			// children.
			List<Lock> locks = new ArrayList<Lock>(DocumentNodeLock.lockProperties(changed));
			locks.addAll(DocumentNodeLock.lockChildren(changed));
			return locks;
		}

		@Override
		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			Document document = context.getDocument();
			oldCanvases = new HashMap<Long, int[]>();
			for (Map.Entry<Long, int[]> change : plan.canvasChanges.entrySet()) {
				VisualCanvas canvas = (VisualCanvas) find(document, change.getKey());
				// Old values are saved before each change and saved again on every run, so a redo
				// records the values it replaces.
				oldCanvases.put(change.getKey(), new int[] { canvas.getCadence(), canvas.getTimeScale() });
				canvas.setTimeScale(change.getValue()[1]);
				canvas.setCadence(change.getValue()[0]);
			}
			oldAudio = new HashMap<Long, double[]>();
			for (Map.Entry<Long, double[]> change : plan.audioChanges.entrySet()) {
				AudioEntry entry = (AudioEntry) find(document, change.getKey());
				oldAudio.put(change.getKey(), new double[] { entry.getStartTime(), entry.getDuration() });
				entry.setStartTime(change.getValue()[0]);
				entry.setDuration(change.getValue()[1]);
			}
			movedData = new ArrayList<ChildData>();
			// Without a target parent only values change, and movedData stays empty for undo.
			if (plan.targetParentID == -1)
				return;
			DocumentNode parent = find(document, plan.targetParentID);
			// The index and the inserted list are computed before anything is removed;
			// getInsertionIndex already skips moved children, so the index still holds once they
			// are gone.
			int index = plan.getInsertionIndex(parent);
			List<DocumentNode> inserted = plan.getInsertedNodes(document);
			for (DocumentNode node : inserted)
				if (plan.isMoved(node.getID()))
					movedData.add(new ChildData(node));
			for (int i = movedData.size() - 1; i >= 0; i--)
				movedData.get(i).remove(context);
			parent.addAll(index, inserted);
		}

		@Override
		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			Document document = context.getDocument();
			if (plan.targetParentID != -1) {
				// Undo first takes out every inserted node, new ones included, then puts the moved
				// ones back in forward order, the reverse of their removal.
				for (DocumentNode node : plan.getInsertedNodes(document))
					node.removeFromParent();
				for (ChildData data : movedData)
					data.reinsert(context);
			}
			// Audio and canvas values are restored after the tree is back.
			for (Map.Entry<Long, double[]> old : oldAudio.entrySet()) {
				AudioEntry entry = (AudioEntry) find(document, old.getKey());
				entry.setStartTime(old.getValue()[0]);
				entry.setDuration(old.getValue()[1]);
			}
			for (Map.Entry<Long, int[]> old : oldCanvases.entrySet()) {
				VisualCanvas canvas = (VisualCanvas) find(document, old.getKey());
				canvas.setTimeScale(old.getValue()[1]);
				canvas.setCadence(old.getValue()[0]);
			}
		}
	}
}
