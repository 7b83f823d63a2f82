/*
 * Turns a frames window's command keys into edits of its animation document; perform dispatches on
 * the part of the key after the first dot. Most edits gather the new child lists of the nodes they
 * touch in a Changes map, which becomes one undoable SetChildrenAction. Other edits build a
 * value-setting action with setValues. The class also paints over the preview as an overlay (grid,
 * guides, the line being drawn) and handles the pointer, pencil and pen on it. It owns the two
 * rulers that add and move guides, and it refreshes the views after each action.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.animation.BasicAnimationRules;
import com.t4l.visual.animation.PlanException;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * The editing commands of a {@link FRWindow}: adding, copying, removing, grouping and renaming
 * frames, scenes, objects and sounds (each an undoable action of the window's action manager),
 * the selection commands, the pointer and the drawing tools of the preview, and its view choices (rulers,
 * guides, grid) and the tree's.
 */
class FREditActions implements VisualCanvasPanel.Overlay {
	/** Marks the group that holds the objects of a copy; a paste takes them out of it. */
	private static final String CLIPBOARD_KEY = "frames.clipboard";
	/**
	 * Grid spacing in canvas units; paint draws a line every 40 units across and down.
	 */
	private static final int GRID = 40;

	/** Gives nodes new children; undoing gives them back their old ones. */
	static class SetChildrenAction extends AsynchronousAction {
		private static final long serialVersionUID = 1L;

		/**
		 * parents[i] pairs with before[i] and after[i]. The arrays are filled in the map's
		 * iteration order, which doWork and undoWork depend on.
		 */
		private final DocumentNode[] parents;
		private final DocumentNode[][] before, after;

		/**
		 * @param changes the new children of each node, in the order they are given (nodes new to
		 *        the document may follow the node that takes them in).
		 */
		SetChildrenAction(InitiatingActionContext context, Map<DocumentNode, List<DocumentNode>> changes,
				List<? extends DocumentNode> selectionAfter) throws LockedException {
			// Only nodes whose document is the context's are passed to the base. A node made for
			// this change, such as a new group, is brought in through its parent's entry instead.
			super(context, inDocument(changes.keySet(), context));
			parents = changes.keySet().toArray(new DocumentNode[changes.size()]);
			before = new DocumentNode[parents.length][];
			after = new DocumentNode[parents.length][];
			for (int i = 0; i < parents.length; i++) {
				// The old children are read now, so the action must be built before any of these
				// nodes change; undo restores exactly this snapshot.
				before[i] = parents[i].getChildArray();
				after[i] = DocumentNodeUtils.toDocumentNodeArray(changes.get(parents[i]));
			}
			setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(selectionAfter));
		}

		private static DocumentNode[] inDocument(Collection<DocumentNode> nodes, ActionContext context) {
			List<DocumentNode> list = new ArrayList<DocumentNode>();
			for (DocumentNode n : nodes)
				if (n.getDocument() == context.getDocument())
					list.add(n);
			return DocumentNodeUtils.toDocumentNodeArray(list);
		}

		@Override
		public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
			// Each step replaces whole child lists, so the children of the changed objects are
			// locked.
			return DocumentNodeLock.lockChildren(getChangedObjects(context, false));
		}

		@Override
		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			// Applying entries in map order sets a parent's list before the list of a new node it
			// takes in, as the constructor requires.
			for (int i = 0; i < parents.length; i++)
				setChildren(parents[i], after[i]);
		}

		@Override
		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			// Undo walks the entries backwards, mirroring doWork, so a new node gets its old
			// (empty) list back before its parent drops it.
			for (int i = parents.length - 1; i >= 0; i--)
				setChildren(parents[i], before[i]);
		}

		private static void setChildren(DocumentNode parent, DocumentNode[] children) {
			// The array is a full list, not a difference, so moves, additions and removals are all
			// done by clearing and re-adding.
			parent.removeAllChildren();
			parent.addAll(0, Arrays.asList(children));
		}
	}

	/** New children of nodes, and the nodes to select after: one undoable step. */
	private class Changes extends LinkedHashMap<DocumentNode, List<DocumentNode>> {
		private static final long serialVersionUID = 1L;

		/**
		 * Nodes selected once the action is done; when this is empty, perform only beeps.
		 */
		final List<DocumentNode> selectAfter = new ArrayList<DocumentNode>();

		/** The new children of a node: its present ones until they are changed. */
		List<DocumentNode> of(DocumentNode parent) {
			// The first request copies the parent's present children, so several edits to one
			// parent add up in one entry. It also fixes the parent's place in the map's order.
			if (!containsKey(parent))
				put(parent, children(parent));
			return get(parent);
		}

		void perform() throws LockedException {
			// When nothing changed or nothing would be selected, only a beep is given. Otherwise
			// the whole map becomes one action, so one undo reverts it all.
			if (isEmpty() || selectAfter.isEmpty())
				beep();
			else
				am().perform(new SetChildrenAction(ctx(), this, selectAfter));
		}
	}

	private final FRWindow window;
	private final VisualCanvasPanel preview;
	/**
	 * Guide positions in canvas units. The rulers add, move and remove them, paint draws them, and
	 * snapping and cropping read them; they are package-visible.
	 */
	final List<Double> xGuides = new ArrayList<Double>(), yGuides = new ArrayList<Double>();
	private final Ruler hRuler = new Ruler(true), vRuler = new Ruler(false);
	/** The line the pencil or the pen is drawing, in the canvas's coordinates; or null. */
	private Path2D.Double drawing;
	/** Where the pointer's drag began on the canvas, or null; the members it moves, with their transforms before. */
	private Point2D dragStart;
	/**
	 * press fills this with each dragged member and its transform at press time. drag offsets from
	 * these, so repeated drag events don't add up.
	 */
	private final Map<DocumentNode, AffineTransform> dragged = new LinkedHashMap<DocumentNode, AffineTransform>();

	FREditActions(FRWindow w) {
		window = w;
		preview = w.getVisualCanvasPanel();
		// Registers this object's paint so that the grid, guides and current line are drawn over
		// the preview.
		preview.addOverlay(this);
		MouseInputAdapter draw = new MouseInputAdapter() {
			public void mousePressed(MouseEvent e) {
				// In the default mode, a left press on a shown canvas while not playing selects
				// and starts a drag instead of drawing; a double click also edits a lone text box.
				// The pointer uses unsnapped points, so guides affect only the drawing tools.
				if (preview.getMode() == VisualCanvasPanel.DEFAULT_MODE && SwingUtilities.isLeftMouseButton(e)
						&& preview.getCanvas() != null && !window.controller.isPlaying()) {
					press(unsnapped(e));
					if (e.getClickCount() == 2)
						editText();
					return;
				}
				// Drawing points are snapped to guides when snapping is on.
				Point2D p = toCanvas(e);
				boolean pen = preview.getMode() == VisualCanvasPanel.POLYGON_MODE;
				// The pen adds a corner per click, and the second click of a double click closes
				// and finishes the shape. The pencil starts a path on press, adds points while
				// dragging and finishes on release without closing.
				if (drawing != null && pen && e.getClickCount() > 1) {
					finishDrawing(true);
				} else if (drawing != null && pen) {
					drawing.lineTo(p.getX(), p.getY());
				} else if (pen || preview.getMode() == VisualCanvasPanel.FREEHAND_MODE) {
					drawing = new Path2D.Double();
					drawing.moveTo(p.getX(), p.getY());
				}
				preview.repaint();
			}

			public void mouseDragged(MouseEvent e) {
				if (dragStart != null)
					drag(unsnapped(e), false);
				if (drawing != null && preview.getMode() == VisualCanvasPanel.FREEHAND_MODE) {
					Point2D p = toCanvas(e);
					drawing.lineTo(p.getX(), p.getY());
					preview.repaint();
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (dragStart != null)
					drag(unsnapped(e), true);
				if (drawing != null && preview.getMode() == VisualCanvasPanel.FREEHAND_MODE)
					finishDrawing(false);
			}
		};
		preview.addMouseListener(draw);
		preview.addMouseMotionListener(draw);
		// The rulers are redrawn when the preview's properties change or it is resized, because
		// their ticks follow its scale and offset.
		w.addVCPPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				repaintRulers();
			}
		});
		preview.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				repaintRulers();
			}
		});
		// Each action reported by the document manager refreshes the views and, if needed, the
		// selection.
		w.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				documentChanged();
			}
		});
	}

	/** Carries out an editing command; false if the key names none. */
	boolean perform(String key) {
		// Only the part after the first dot is matched: "Frames.addAudioFile" gives
		// "addAudioFile". A key with no dot is matched whole, because indexOf gives -1 and
		// substring(0) keeps it all. chooseFiles still gets the full key.
		String k = key.substring(key.indexOf('.') + 1);
		try {
			if (k.equals("undo"))
				am().undo();
			else if (k.equals("redo"))
				am().redo();
			else if (k.equals("addFrame") || k.equals("addFrameBlank"))
				addFrames(blankCanvas());
			else if (k.equals("addFrameFile") || k.equals("addFrameFolder"))
				addFrameFiles(window.chooseFiles(key, k.equals("addFrameFolder")));
			else if (k.equals("newGroup"))
				addFrames(newScene(Collections.singletonList(blankCanvas())));
			else if (k.equals("clone"))
				cloneFrame();
			else if (k.equals("duplicate"))
				duplicate();
			else if (k.equals("delete"))
				delete();
			else if (k.equals("cut")) {
				// Cut deletes only when copy put something on the clipboard.
				if (copy())
					delete();
			}
			else if (k.equals("copy"))
				copy();
			else if (k.equals("paste") || k.equals("pasteMultiple"))
				paste(k.equals("pasteMultiple"));
			else if (k.equals("selectAll") || k.equals("selectSimilar") || k.equals("unselect"))
				select(k);
			else if (k.equals("rename"))
				rename();
			else if (k.equals("group") || k.equals("ungroup"))
				group(k.equals("group"));
			else if (k.equals("scene") || k.equals("unscene"))
				scene(k.equals("scene"));
			else if (k.equals("addText")) {
				// A cancelled question returns null and adds nothing.
				String words = window.askText("FRWindow.textQuestion", Strings.Get("FRWindow.newText"));
				if (words != null)
					addMembers(true, new VisualTextBox(words, false));
			}
			else if (k.equals("addShape"))
				addMembers(true, newShape());
			else if (k.equals("addImageFromFile"))
				addImages(window.chooseFiles(key, false));
			else if (k.equals("resize") || k.equals("chromakey"))
				changeMembers(k.equals("resize"));
			else if (k.equals("arrowTool") || k.equals("pencilTool") || k.equals("penTool"))
				setTool(k);
			else if (k.equals("showRulers") || k.equals("showGuides") || k.equals("snapGuides") || k.equals("lockGuides")
					|| k.equals("showGrid"))
				toggle(k);
			else if (k.equals("clearGuides"))
				clearGuides();
			else if (k.equals("cropToGuides"))
				cropToGuides();
			else if (k.equals("collapse") || k.equals("expand"))
				expandTree(k.equals("expand"));
			else if (k.equals("addAudio") || k.equals("addAudioFile"))
				addAudioFiles(window.chooseFiles("Frames.addAudioFile", false));
			else if (k.equals("addAudioRecord"))
				recordAudio();
			else
				return false;
		} catch (Exception e) {
			// Any failure of a command is logged and beeped, and the key still counts as handled,
			// so true is returned.
			ErrorManager.println(e);
			Toolkit.getDefaultToolkit().beep();
		}
		return true;
	}

	//==================== helpers

	private ActionManager am() {
		return window.getActionManager();
	}

	private Action.InitiatingActionContext ctx() {
		return am().newActionContext();
	}

	private DocumentNode[] selection() {
		return window.getSelectionModel().getSelection();
	}

	/** The selected nodes that can be removed (not the animation, its visual track or its audio tracks). */
	private DocumentNode[] removable() {
		// The visual root, parentless nodes and audio tracks are left out, so the commands built
		// on this list don't touch them. The result is sorted and filtered through
		// DocumentNodeUtils.
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : selection())
			if (n.getParent() != null && n != window.getVisualRoot() && !(n instanceof AudioTrack))
				list.add(n);
		return DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.sort(DocumentNodeUtils.toDocumentNodeArray(list)));
	}

	/** The selected members, or if none, the members of the canvas shown. */
	private List<VisualMember> members() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : selection())
			if (n instanceof VisualMember)
				list.add((VisualMember) n);
		// With no member selected, every child of the shown canvas is taken, each cast to
		// VisualMember.
		if (list.isEmpty() && window.getCanvas() != null)
			for (DocumentNode n : window.getCanvas().getChildArray())
				list.add((VisualMember) n);
		return list;
	}

	/** The selected canvases (those of selected scenes too), or if none, the canvas shown. */
	private List<VisualCanvas> canvases() {
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		for (DocumentNode n : selection())
			if (n instanceof VisualCanvas)
				list.add((VisualCanvas) n);
			else if (n instanceof VisualCanvasGroup)
				list.addAll(Arrays.asList(((VisualCanvasGroup) n).getAllCanvases()));
		// The shown canvas is the fallback, so the list is empty only when no canvas is shown.
		if (list.isEmpty() && window.getCanvas() != null)
			list.add(window.getCanvas());
		return list;
	}

	private static List<DocumentNode> children(DocumentNode parent) {
		// A fresh list that can be edited, so Changes can change it without touching the node.
		return new ArrayList<DocumentNode>(Arrays.asList(parent.getChildArray()));
	}

	private void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	/** Called after an action is done or undone: the views show the document as it is now. */
	private void documentChanged() {
		VisualCanvas c = preview.getCanvas();
		// If the shown canvas is no longer under the document's root (it was removed), the first
		// remaining canvas is selected, or nothing when none remain.
		if (c != null && c.getRoot() != window.getDocumentNodeRoot()) {
			VisualCanvas[] all = window.getVisualRoot().getAllCanvases();
			window.getSelectionModel().setSelection(all.length == 0 ? new DocumentNode[0] : new DocumentNode[] { all[0] });
		}
		((FRStoryboardUI) window.storyboard.getUI()).updateThumbnailSize();
		// The tree reloads only while it is on screen.
		if (window.frameTree.isShowing())
			window.frameTree.reload();
		preview.revalidate();
		preview.repaint();
		repaintRulers();
		window.updateControls();
	}

	//==================== frames and scenes

	private void addFrames(DocumentNode... nodes) {
		window.addFramesOrGroups(nodes, AddAction.AddType.NORMAL, true);
	}

	private VisualCanvas blankCanvas() {
		Dimension d = window.getDefaultDimension();
		VisualCanvas c = new VisualCanvas(Color.white, d.width, d.height);
		// Named by the next frame number: with 4 canvases, the new one is named with "5".
		c.setName(Strings.Get("FRWindow.frameName", String.valueOf(window.getVisualRoot().getCanvasCount() + 1)));
		return c;
	}

	private VisualCanvasGroup newScene(List<? extends DocumentNode> canvases) {
		VisualCanvasGroup scene = new VisualCanvasGroup(false);
		// Numbered one past the scenes directly under the visual root, so with two scenes there
		// the new one gets 3.
		int n = 1;
		for (DocumentNode child : window.getVisualRoot().getChildArray())
			if (child instanceof VisualCanvasGroup)
				n++;
		scene.setName(Strings.Get("FRWindow.sceneName", String.valueOf(n)));
		scene.addAll(-1, canvases);
		return scene;
	}

	/**
	 * Adds frames made from files: the frames of animations, and for any other file a frame
	 * holding what it shows. A folder stands for the files in it.
	 */
	private void addFrameFiles(File[] files) throws Exception {
		if (files == null)
			return;
		List<File> list = new ArrayList<File>();
		for (File f : files) {
			// A folder contributes its own files, sorted by path, not those in its subfolders.
			// Hidden entries and entries that aren't files are dropped.
			File[] inside = f.isDirectory() ? f.listFiles() : new File[] { f };
			Arrays.sort(inside);
			for (File g : inside)
				if (g.isFile() && !g.isHidden())
					list.add(g);
		}
		List<DocumentNode> nodes = new ArrayList<DocumentNode>();
		for (File f : list) {
			// A file that fails is logged and skipped, so the other files still load.
			try {
				nodes.addAll(framesOf(f));
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}
		// If no file produced frames, the error names the first file, or an empty name when no
		// files were found.
		if (nodes.isEmpty())
			MessageDialog.showErrorDialog(window, Strings.Get("FRWindow.readError", list.isEmpty() ? "" : list.get(0).getName()));
		else
			addFrames(DocumentNodeUtils.toDocumentNodeArray(nodes));
	}

	private List<DocumentNode> framesOf(File f) throws Exception {
		if (isAnimation(f)) {
			DocumentNode root = window.getDocumentParser().parse(window, f, null, false, true);
			root.renewIDs();
			if (!(root instanceof VisualTreeAnimation))
				return Collections.emptyList();
			BasicAnimationRules.getDefault().importAnimation((VisualTreeAnimation) root);
			// The parsed animation's top-level frames and scenes are detached from it, so they can
			// join this document.
			List<DocumentNode> nodes = children(((VisualTreeAnimation) root).getVisualCanvasGroup());
			for (DocumentNode n : nodes)
				n.removeFromParent();
			return nodes;
		}
		VisualCanvas c = blankCanvas();
		// Named after the file without its last suffix: "cat.photo.png" gives "cat.photo".
		c.setName(f.getName().replaceFirst("\\.[^.]*$", ""));
		for (VisualMember m : VisualMemberFactory.get().create(f, new TaskDescription(), window)) {
			// Each member made from the file is centered and shrunk, never enlarged, to fit the
			// frame.
			m.setTransform(fit(m, c, true));
			c.add(m);
		}
		return Collections.<DocumentNode> singletonList(c);
	}

	/** Whether a file is an animation document (of Frames or VideoBlender). */
	private static boolean isAnimation(File f) {
		return f.isFile() && Tech4Learning.getFRVBDFileFilter().accept(f);
	}

	/** Adds a copy of the canvas shown after it, with its animated objects stilled as the user prefers. */
	private void cloneFrame() {
		VisualCanvas c = window.getCanvas();
		if (c == null)
			return;
		VisualCanvas copy = (VisualCanvas) c.cloneNode();
		List<VisualCanvas> list = Collections.singletonList(copy);
		// When the window gives a position, the copy's animations are stilled at it before the
		// copy is added; null leaves them as they are.
		FRWindow.ClonedAnimationPosition p = window.getClonedAnimationPosition(list, true);
		if (p != null)
			window.stillAnimations(list, p);
		addFrames(copy);
	}

	/** Adds copies of the selected frames and scenes after them, or of the selected objects beside them. */
	private void duplicate() throws LockedException {
		DocumentNode[] nodes = removable();
		if (nodes.length == 0)
			return;
		// The first node's type decides the mode. Frames and scenes are copied through addFrames;
		// members are copied beside their originals. In a mixed selection, members are skipped in
		// the first mode and frames in the second.
		if (!(nodes[0] instanceof VisualMember)) {
			List<DocumentNode> copies = new ArrayList<DocumentNode>();
			for (DocumentNode n : nodes)
				if (n instanceof VisualCanvas || n instanceof VisualCanvasGroup)
					copies.add(n.cloneNode());
			addFrames(DocumentNodeUtils.toDocumentNodeArray(copies));
			return;
		}
		Changes ch = new Changes();
		for (DocumentNode n : nodes)
			if (n instanceof VisualMember) {
				VisualMember copy = (VisualMember) n.cloneNode();
				// Copies move 10 units right and down, so they don't hide the originals, and are
				// appended to their parent.
				copy.transform(AffineTransform.getTranslateInstance(10, 10));
				ch.of(n.getParent()).add(copy);
				ch.selectAfter.add(copy);
			}
		ch.perform();
	}

	/** Removes the selection; a frame left after it (or the frame shown) is selected then. */
	private void delete() throws LockedException {
		DocumentNode[] nodes = removable();
		VisualCanvas[] all = window.getVisualRoot().getAllCanvases();
		// left holds the canvases that would remain: a scene takes all its canvases with it, a
		// frame only itself.
		List<VisualCanvas> left = new ArrayList<VisualCanvas>(Arrays.asList(all));
		for (DocumentNode n : nodes)
			if (n instanceof VisualCanvasGroup)
				left.removeAll(Arrays.asList(((VisualCanvasGroup) n).getAllCanvases()));
			else
				left.remove(n);
		// Removing nothing, or every frame, is refused, so at least one frame always remains.
		if (nodes.length == 0 || left.isEmpty()) {
			beep();
			return;
		}
		DocumentNode next = window.getCanvas();
		// When canvases go, the next selection is the first remaining canvas after the last
		// removed one, else the last remaining. With A B C D and B, C removed, the loop keeps D,
		// stops at C, and selects D. Removing D alone gives C from the start value.
		if (left.size() < all.length) {
			next = left.get(left.size() - 1);
			for (int i = all.length - 1; i >= 0; i--)
				if (!left.contains(all[i]))
					break;
				else
					next = all[i];
		}
		RemoveAction a = new RemoveAction(ctx(), nodes);
		a.setSelectionAfterAction(new DocumentNode[] { next });
		am().perform(a);
	}

	/**
	 * Puts the selection on the clipboard: selected objects as a snippet, selected frames and
	 * scenes as an animation document.
	 *
	 * @return whether anything was copied.
	 */
	private boolean copy() throws IOException {
		DocumentNode[] nodes = removable();
		DocumentNode root;
		// A selection led by a member becomes a VisualGroup marked with CLIPBOARD_KEY; otherwise
		// an empty animation's canvas group receives the frames and scenes.
		if (nodes.length > 0 && nodes[0] instanceof VisualMember) {
			root = new VisualGroup();
			root.setValue(CLIPBOARD_KEY, Boolean.TRUE);
		} else {
			root = new VisualTreeAnimation(0);
		}
		DocumentNode parent = root instanceof VisualGroup ? root : ((VisualTreeAnimation) root).getVisualCanvasGroup();
		for (DocumentNode n : nodes)
			if (root instanceof VisualGroup ? n instanceof VisualMember : n instanceof VisualCanvas || n instanceof VisualCanvasGroup)
				parent.add(n.cloneNode());
		if (parent.getChildCount() == 0) {
			beep();
			return false;
		}
		// The clipboard receives a written temporary file whose suffix names the kind, not the
		// nodes themselves.
		File file = FileManager.createTempFile(-1, null, "copy", root instanceof VisualGroup ? "snippet" : "frames", true);
		new DocumentWriter().write(file, null, root, false);
		ClipboardManager.postClipboardContents(file);
		return true;
	}

	/**
	 * Pastes the clipboard: animations as frames after the selection, anything else as objects on
	 * the frame shown, or with paste multiple, on each selected frame.
	 */
	private void paste(boolean multiple) throws Exception {
		Object o = ClipboardManager.getClipboardContents();
		// A clipboard list whose first file is an animation is added as frames; other contents
		// fall through to the member factory.
		if (o instanceof List && !((List<?>) o).isEmpty() && isAnimation((File) ((List<?>) o).get(0))) {
			addFrameFiles(((List<?>) o).toArray(new File[0]));
			return;
		}
		if (o == null || window.getCanvas() == null) {
			beep();
			return;
		}
		boolean ours = false;
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (VisualMember m : VisualMemberFactory.get().create(o, new TaskDescription(), window)) {
			// If any created member carries the mark set by copy, ours is true and no member is
			// refitted. Marked groups are unpacked into their members, which keep their positions.
			ours |= Boolean.TRUE.equals(m.getValue(CLIPBOARD_KEY));
			list.addAll(Arrays.asList(Boolean.TRUE.equals(m.getValue(CLIPBOARD_KEY)) ? ((VisualGroup) m).getMembers()
					: new VisualMember[] { m }));
		}
		// Paste multiple targets the selected canvases, including those of selected scenes, or the
		// shown canvas when none are selected.
		List<VisualCanvas> targets = multiple ? canvases() : Collections.singletonList(window.getCanvas());
		Changes ch = new Changes();
		for (VisualCanvas c : targets)
			for (VisualMember m : list) {
				// The first target receives the created members themselves and every further
				// target gets clones, so no node sits in two canvases.
				VisualMember copy = c == targets.get(0) ? m : (VisualMember) m.cloneNode();
				if (!ours)
					copy.setTransform(fit(copy, c, true));
				ch.of(c).add(copy);
				ch.selectAfter.add(copy);
			}
		ch.perform();
	}

	//==================== selection, names, groups and scenes

	private void select(String k) {
		DocumentNode lead = window.getSelectionModel().getLeadingSelection();
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		// Select all takes the lead member's siblings, or else the top-level frames and scenes.
		if (k.equals("selectAll"))
			list = children(lead instanceof VisualMember ? lead.getParent() : window.getVisualRoot());
		else if (k.equals("selectSimilar") && lead != null && lead.getParent() != null)
			for (DocumentNode n : lead.getParent().getChildArray())
				if (n.getClass() == lead.getClass())
					list.add(n);
		// Unselect with a member leading selects its canvas; otherwise the list stays empty and
		// the selection is cleared.
		if (k.equals("unselect") && lead instanceof VisualMember)
			list.add(lead.getAncestor(VisualCanvas.class));
		window.getSelectionModel().setSelection(DocumentNodeUtils.toDocumentNodeArray(list));
	}

	private void rename() throws LockedException {
		DocumentNode[] nodes = removable();
		if (nodes.length == 0)
			return;
		String name = window.askText("FRWindow.renameQuestion", nodes[0].getName());
		// A blank or cancelled answer renames nothing. Otherwise the trimmed name goes to every
		// removable selected node in one action, and the first node's name is offered.
		if (name != null && name.trim().length() > 0)
			am().perform(new SetValueAction(ctx(), nodes, DocumentNode.NAME_KEY, name.trim(), null));
	}

	/** Groups the selected objects of a frame, or takes the selected groups apart. */
	private void group(boolean group) throws LockedException {
		DocumentNode[] nodes = removable();
		Changes ch = new Changes();
		// canGroup vets the selection. The parent's entry is made before the group's, so
		// SetChildrenAction places the group before giving it children.
		if (group && window.frameTree.groupEditor.canGroup(nodes)) {
			VisualGroup g = new VisualGroup();
			List<DocumentNode> children = ch.of(nodes[0].getParent());
			children.set(children.indexOf(nodes[0]), g);
			// nodes[0] was already replaced by the group, so this drops only the other grouped
			// nodes.
			children.removeAll(Arrays.asList(nodes));
			ch.put(g, Arrays.asList(nodes));
			ch.selectAfter.add(g);
		}
		for (DocumentNode n : nodes)
			if (!group && n instanceof VisualGroup && !((VisualGroup) n).isClipArt()) {
				List<DocumentNode> children = ch.of(n.getParent());
				int i = children.indexOf(n);
				children.remove(i);
				for (VisualMember m : ((VisualGroup) n).getMembers()) {
					VisualMember copy = (VisualMember) m.cloneNode();
					copy.transform(((VisualGroup) n).getTransform());
					children.add(i++, copy);
					ch.selectAfter.add(copy);
				}
			}
		ch.perform();
	}

	/**
	 * Makes a scene of the selected frames (where it leaves no sound partly in the scene), or
	 * takes the selected scenes (or those of selected frames) apart.
	 */
	private void scene(boolean make) throws LockedException {
		VisualCanvasGroup root = window.getVisualRoot();
		Changes ch = new Changes();
		List<DocumentNode> children = ch.of(root);
		// Taking the root's entry first keeps it ahead of the new scene in the map, as grouping
		// does; the scene replaces the first chosen frame.
		if (make && window.canCreateScene()) {
			List<DocumentNode> canvases = Arrays.asList(removable());
			VisualCanvasGroup scene = newScene(Collections.<DocumentNode> emptyList());
			children.set(children.indexOf(canvases.get(0)), scene);
			children.removeAll(canvases);
			ch.put(scene, canvases);
			ch.selectAfter.add(scene);
			// start and end become the scene's time span, from the summed durations of the root's
			// children in their new order. With a 2 s frame before a scene of 3 s + 1 s, the frame
			// gives 0..2 and the scene gives start 2, end 6.
			double start = 0, end = 0;
			for (DocumentNode n : children) {
				start = end;
				for (DocumentNode c : n == scene ? canvases : Collections.singletonList(n))
					end += c instanceof VisualCanvas ? ((VisualCanvas) c).getDuration() : ((VisualCanvasGroup) c).getDuration();
				if (n == scene)
					break;
			}
			VisualTreeAnimation anim = window.getDocumentNodeRoot();
			// Only the first two audio tracks are checked. A sound there crossing the scene's edge
			// cancels the scene with a reported conflict, and nothing changes.
			for (int t = 0; t < Math.min(2, anim.getAudioTrackCount()); t++)
				for (int i = 0; i < anim.getAudioTrack(t).getAudioEntryCount(); i++) {
					AudioEntry a = anim.getAudioTrack(t).getAudioEntry(i);
					if (partlyIn(a.getStartTime(), a.getStartTime() + a.getDuration(), start, end)) {
						BasicAnimationRules.getDefault().relayExceptions(window, Collections.singletonList(new PlanException(start,
								null, new LocalizedString.Basic("AnimationRules.oneSceneOneAudioConflict", scene.getName(), a.getName()))));
						return;
					}
				}
		} else if (!make) {
			// A selected frame stands for its scene. A scene directly under the root is replaced
			// in place by its canvases and its own list is emptied; containsKey stops a scene from
			// being handled twice.
			for (DocumentNode n : selection()) {
				DocumentNode scene = n instanceof VisualCanvas ? n.getParent() : n;
				if (scene instanceof VisualCanvasGroup && scene.getParent() == root && !ch.containsKey(scene)) {
					List<DocumentNode> canvases = children(scene);
					int i = children.indexOf(scene);
					children.remove(i);
					children.addAll(i, canvases);
					ch.put(scene, new ArrayList<DocumentNode>());
					ch.selectAfter.addAll(canvases);
				}
			}
		}
		// When canCreateScene refuses, nothing is set to be selected, so perform only beeps.
		ch.perform();
	}

	/** Whether the time span s..e lies partly (not wholly) in a..b. */
	private static boolean partlyIn(double s, double e, double a, double b) {
		double eps = 1e-9;
		// True when the spans overlap and s..e sticks out on either side, with a 1e-9 tolerance.
		// 1..3 in 2..5 is true; 2..4 in 2..5 is false (wholly in); 5..6 in 2..5 is false (only
		// touching).
		return s < b - eps && e > a + eps && (s < a - eps || e > b + eps);
	}

	//==================== objects

	private VisualShape newShape() {
		Dimension d = window.getDefaultDimension();
		// A rectangle a third of the default frame size, with integer division (640 gives 213), at
		// the origin; addMembers then centers it.
		VisualShape s = new VisualShape(new Rectangle2D.Double(0, 0, d.width / 3, d.height / 3));
		s.setFill(new Color(0x80b0ff));
		return s;
	}

	private void addImages(File[] files) throws Exception {
		if (files != null)
			addMembers(true, VisualMemberFactory.get().create(files, new TaskDescription(), window));
	}

	/**
	 * Adds objects on top of the frame shown, and selects them.
	 *
	 * @param center whether they are centered (and shrunk to fit) on the frame.
	 */
	private void addMembers(boolean center, VisualMember... members) throws LockedException {
		VisualCanvas c = window.getCanvas();
		Changes ch = new Changes();
		// With no canvas shown, the loop adds nothing and perform only beeps.
		for (int i = 0; c != null && i < members.length; i++) {
			if (center)
				members[i].setTransform(fit(members[i], c, true));
			ch.of(c).add(members[i]);
			ch.selectAfter.add(members[i]);
		}
		ch.perform();
	}

	/**
	 * The transform that centers a member on a canvas, scaled to fit it.
	 *
	 * @param shrinkOnly whether a member that fits keeps its size.
	 */
	private static AffineTransform fit(VisualMember m, VisualCanvas c, boolean shrinkOnly) {
		Rectangle2D r = m.getBounds(true, false);
		// s scales the bounds to fill the canvas along the tighter side; empty bounds use 1. A
		// 400×300 member on an 800×400 canvas gives s = min(2, 1.33) = 1.33; with shrinkOnly it
		// stays 1.
		double s = r.isEmpty() ? 1 : Math.min(c.getWidth() / r.getWidth(), c.getHeight() / r.getHeight());
		AffineTransform t = AffineTransform.getTranslateInstance(c.getWidth() / 2.0, c.getHeight() / 2.0);
		t.scale(shrinkOnly ? Math.min(1, s) : s, shrinkOnly ? Math.min(1, s) : s);
		t.translate(-r.getCenterX(), -r.getCenterY());
		AffineTransform result = m.getTransform();
		// t runs after the member's current transform: it moves the bounds' center to the origin,
		// scales, then moves to the canvas center.
		result.preConcatenate(t);
		return result;
	}

	/**
	 * Resizes the selected objects (or all of the frame shown) to fill the frame, or keys out of
	 * their pictures the colour of the top left corner (chroma key).
	 */
	private void changeMembers(boolean resize) throws Exception {
		Map<DocumentNode, Object[]> values = new LinkedHashMap<DocumentNode, Object[]>();
		for (VisualMember m : members())
			if (resize)
				values.put(m, new Object[] { fit(m, m.getAncestor(VisualCanvas.class), false) });
			else if (m instanceof VisualImage && ((VisualImage) m).getImage() != null)
				values.put(m, new Object[] { chromaKey(((VisualImage) m).getImage()) });
		if (values.isEmpty())
			beep();
		else
			am().perform(setValues(ctx(), new String[] { resize ? VisualMember.TRANSFORM_KEY : VisualImage.IMAGE_FILE_KEY }, values));
	}

	/** A PNG file of the image with the pixels near the colour of its top left corner made clear. */
	private static File chromaKey(BufferedImage src) throws IOException {
		BufferedImage bi = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int key = src.getRGB(0, 0);
		for (int y = 0; y < bi.getHeight(); y++)
			for (int x = 0; x < bi.getWidth(); x++) {
				int p = src.getRGB(x, y), d = 0;
				// d sums the absolute differences of the blue, green and red bytes (shifts 0, 8
				// and 16), ignoring alpha. Below 90 the pixel becomes 0, fully clear: key
				// (10,200,10) and pixel (30,180,20) give 20+20+10 = 50, so it is cleared.
				for (int shift = 0; shift < 24; shift += 8)
					d += Math.abs(((p >> shift) & 0xff) - ((key >> shift) & 0xff));
				bi.setRGB(x, y, d < 90 ? 0 : p);
			}
		File f = FileManager.createTempFile(-1, null, "chromakey", "png", true);
		PngImageToolkit.exportPNG(bi, f);
		return f;
	}

	/** Sets values of nodes, each node its own; undoing puts the old values back. */
	private static Action setValues(Action.InitiatingActionContext ctx, final String[] keys, Map<DocumentNode, Object[]> values)
			throws LockedException {
		// Values are looked up by node ID, because apply gets the node rather than its index. Each
		// node has its own array with one value per key.
		final HashMap<Long, Object[]> byID = new HashMap<Long, Object[]>();
		for (Map.Entry<DocumentNode, Object[]> e : values.entrySet())
			byID.put(e.getKey().getID(), e.getValue());
		// Each node's values come from byID in apply, not from the array of nulls given to the
		// constructor.
		return new SetValueAction(ctx, values.keySet().toArray(new DocumentNode[values.size()]), keys, new Object[keys.length], null) {
			private static final long serialVersionUID = 1L;

			protected void apply(DocumentNode n) {
				for (int i = 0; i < keys.length; i++)
					n.setValue(keys[i], byID.get(n.getID())[i]);
				restored(n);
			}

			// apply calls this after setting values, so images redo their cache.
			protected void restored(DocumentNode n) {
				if (n instanceof VisualImage)
					((VisualImage) n).doCache();
			}
		};
	}

	//==================== the pointer and the drawing tools

	/**
	 * Selects the topmost member under a point (else the frame), as a right click does, and
	 * starts moving the selected members of the frame.
	 */
	private void press(Point2D p) {
		VisualCanvas c = preview.getCanvas();
		DocumentNode clicked = c;
		// The loop keeps the last child that contains the point, the topmost in child order.
		for (DocumentNode n : c.getChildArray())
			if (n instanceof VisualMember && ((VisualMember) n).contains(p))
				clicked = n;
		// Pressing inside the present selection keeps it, so several selected members move
		// together.
		if (!window.getSelectionModel().contains(clicked))
			window.getSelectionModel().setSelection(new DocumentNode[] { clicked });
		dragged.clear();
		// Only selected nodes directly on this canvas are dragged; a selected canvas or another
		// canvas's members are not.
		for (DocumentNode n : selection())
			if (n.getParent() == c)
				dragged.put(n, ((VisualMember) n).getTransform());
		dragStart = p;
	}

	/**
	 * Moves the dragged members as far as the pointer has gone; on release they go back and move
	 * again as one undoable change.
	 */
	private void drag(Point2D p, boolean release) {
		Map<DocumentNode, Object[]> values = new LinkedHashMap<DocumentNode, Object[]>();
		for (Map.Entry<DocumentNode, AffineTransform> e : dragged.entrySet()) {
			// Each move offsets the press-time transform by the total distance. A press at (10,10)
			// with the pointer now at (25,5) moves every member 15 right and 5 up from where it
			// started.
			AffineTransform t = AffineTransform.getTranslateInstance(p.getX() - dragStart.getX(), p.getY() - dragStart.getY());
			t.concatenate(e.getValue());
			((VisualMember) e.getKey()).setTransform(release ? e.getValue() : t);
			values.put(e.getKey(), new Object[] { t });
		}
		preview.repaint();
		try {
			// No action is made when nothing was dragged or the pointer ended where it started, so
			// a plain click changes nothing.
			if (release && !values.isEmpty() && !p.equals(dragStart))
				am().perform(setValues(ctx(), new String[] { VisualMember.TRANSFORM_KEY }, values));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
		if (release)
			dragStart = null;
	}

	/** Asks again for the words of the text box selected alone, and sets them as one undoable change. */
	private void editText() {
		DocumentNode[] nodes = selection();
		if (nodes.length != 1 || !(nodes[0] instanceof VisualTextBox))
			return;
		// Ends the drag begun by this press, so the release after the question moves nothing.
		dragStart = null;
		VisualTextBox box = (VisualTextBox) nodes[0];
		String words = window.askText("FRWindow.textQuestion", box.getText());
		if (words == null)
			return;
		// A clone takes the new words and supplies both the text and bounds values; the box itself
		// changes only through the action.
		VisualTextBox changed = (VisualTextBox) box.cloneNode();
		changed.setText(words);
		String[] keys = { VisualTextBox.TEXT_KEY, VisualMember.BOUNDS_KEY };
		try {
			am().perform(setValues(ctx(), keys, Collections.singletonMap((DocumentNode) box,
					new Object[] { changed.getValue(keys[0]), changed.getValue(keys[1]) })));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	private void setTool(String k) {
		// Switching tools drops any unfinished line.
		drawing = null;
		preview.setMode(k.equals("pencilTool") ? VisualCanvasPanel.FREEHAND_MODE : k.equals("penTool") ? VisualCanvasPanel.POLYGON_MODE
				: VisualCanvasPanel.DEFAULT_MODE);
		// Of the three tool actions, only the one chosen shows as selected.
		window.actions.arrowTool.putValue(javax.swing.Action.SELECTED_KEY, k.equals("arrowTool"));
		window.actions.pencilTool.putValue(javax.swing.Action.SELECTED_KEY, k.equals("pencilTool"));
		window.actions.penTool.putValue(javax.swing.Action.SELECTED_KEY, k.equals("penTool"));
	}

	/** A point of the preview on the canvas, snapped to a guide near it if snapping is on. */
	private Point2D toCanvas(MouseEvent e) {
		Point2D p = unsnapped(e);
		if (isOn(window.actions.snapGuides)) {
			// The snap radius is 6 screen pixels in canvas units, so at scale 2 a point within 3
			// units of a guide moves onto it.
			double r = 6 / preview.getScale();
			p.setLocation(snap(p.getX(), xGuides, r), snap(p.getY(), yGuides, r));
		}
		return p;
	}

	private Point2D unsnapped(MouseEvent e) {
		try {
			return preview.getScreenTransform().inverseTransform(e.getPoint(), null);
		} catch (NoninvertibleTransformException ex) {
			// A transform that can't be inverted gives the origin.
			return new Point2D.Double();
		}
	}

	private static double snap(double v, List<Double> guides, double r) {
		// The first guide in list order within r wins, which may not be the nearest one.
		for (double g : guides)
			if (Math.abs(g - v) <= r)
				return g;
		return v;
	}

	/** Adds the line drawn as a shape of the frame shown. */
	private void finishDrawing(boolean close) {
		Path2D.Double path = drawing;
		drawing = null;
		if (close)
			path.closePath();
		Rectangle2D b = path.getBounds2D();
		// A line whose width and height add up to less than 2 units, such as a click without a
		// stroke, adds nothing.
		if (b.getWidth() + b.getHeight() < 2)
			return;
		VisualShape s = new VisualShape(path);
		s.setFillActive(false);
		s.setStroke(new BasicStroke(3));
		try {
			// Not centered, so the shape stays where it was drawn.
			addMembers(false, s);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	//==================== view choices

	private static boolean isOn(javax.swing.Action a) {
		return Boolean.TRUE.equals(a.getValue(javax.swing.Action.SELECTED_KEY));
	}

	/** Turns a view choice on or off (kept as the selected state of its action). */
	private void toggle(String k) throws Exception {
		// The key names a public field of FRActions, read by reflection. A key without such a
		// field throws, and perform logs it and beeps.
		javax.swing.Action a = (javax.swing.Action) FRActions.class.getField(k).get(window.actions);
		a.putValue(javax.swing.Action.SELECTED_KEY, !isOn(a));
		JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, preview);
		// The rulers become the scroll pane's headers; other choices only repaint.
		if (k.equals("showRulers") && scroll != null) {
			scroll.setColumnHeaderView(isOn(a) ? hRuler : null);
			scroll.setRowHeaderView(isOn(a) ? vRuler : null);
			scroll.revalidate();
		}
		preview.repaint();
	}

	private void clearGuides() {
		// Locked guides can't be cleared.
		if (isOn(window.actions.lockGuides))
			return;
		xGuides.clear();
		yGuides.clear();
		preview.repaint();
		repaintRulers();
	}

	/** Crops every frame to the rectangle between the outermost guides. */
	private void cropToGuides() throws LockedException {
		Dimension d = window.getDefaultDimension();
		// An axis with fewer than two guides keeps the default frame's full range. X guides 100
		// and 500 with no y guides on a 640×480 default crop to 400×480 and move everything 100
		// left.
		double x0 = xGuides.size() > 1 ? Collections.min(xGuides) : 0, x1 = xGuides.size() > 1 ? Collections.max(xGuides) : d.width;
		double y0 = yGuides.size() > 1 ? Collections.min(yGuides) : 0, y1 = yGuides.size() > 1 ? Collections.max(yGuides) : d.height;
		if (xGuides.size() < 2 && yGuides.size() < 2 || x1 - x0 < 1 || y1 - y0 < 1) {
			beep();
			return;
		}
		AffineTransform t = AffineTransform.getTranslateInstance(-x0, -y0);
		Map<DocumentNode, Object[]> values = new LinkedHashMap<DocumentNode, Object[]>();
		for (VisualCanvas c : window.getVisualRoot().getAllCanvases()) {
			// Every canvas gets the same new size, whatever its own size was.
			values.put(c, new Object[] { (int) Math.round(x1 - x0), (int) Math.round(y1 - y0), null });
			for (DocumentNode n : c.getChildArray()) {
				AffineTransform m = ((VisualMember) n).getTransform();
				// Members move by the crop's offset, so they stay over the same part of the
				// picture.
				m.preConcatenate(t);
				values.put(n, new Object[] { null, null, m });
			}
		}
		am().perform(setValues(ctx(), new String[] { VisualCanvas.WIDTH_KEY, VisualCanvas.HEIGHT_KEY, VisualMember.TRANSFORM_KEY },
				values));
		// The guides shift by the same offset, so the outermost ones now lie on the new edges.
		for (int i = 0; i < xGuides.size(); i++)
			xGuides.set(i, xGuides.get(i) - x0);
		for (int i = 0; i < yGuides.size(); i++)
			yGuides.set(i, yGuides.get(i) - y0);
	}

	/** Paints the grid, the guides and the line being drawn over the canvas. */
	public void paint(Graphics2D g, VisualCanvasPanel panel) {
		VisualCanvas c = panel.getCanvas();
		// A stroke of 1/scale canvas units stays one screen pixel wide at any zoom.
		g.setStroke(new BasicStroke((float) (1 / panel.getScale())));
		g.setColor(new Color(0, 0, 0, 60));
		// At each multiple of GRID below the larger canvas side, the loop draws one vertical and
		// one horizontal line.
		for (int x = GRID; isOn(window.actions.showGrid) && x < Math.max(c.getWidth(), c.getHeight()); x += GRID) {
			g.draw(new Line2D.Double(x, 0, x, c.getHeight()));
			g.draw(new Line2D.Double(0, x, c.getWidth(), x));
		}
		g.setColor(Color.cyan);
		// Indexes run over the x guides, drawn as vertical lines, then the y guides, drawn as
		// horizontal lines across the canvas.
		for (int i = 0; isOn(window.actions.showGuides) && i < xGuides.size() + yGuides.size(); i++) {
			double v = i < xGuides.size() ? xGuides.get(i) : yGuides.get(i - xGuides.size());
			g.draw(i < xGuides.size() ? new Line2D.Double(v, 0, v, c.getHeight()) : new Line2D.Double(0, v, c.getWidth(), v));
		}
		g.setColor(Color.black);
		if (drawing != null)
			g.draw(drawing);
	}

	private void repaintRulers() {
		hRuler.revalidate();
		vRuler.revalidate();
		hRuler.repaint();
		vRuler.repaint();
	}

	/**
	 * A ruler along the preview, in the canvas's units. Clicking it adds a guide there; the mark of
	 * a guide can be dragged along it, or off its end to remove the guide (unless guides are locked).
	 */
	class Ruler extends JComponent {
		private static final long serialVersionUID = 1L;

		final boolean horizontal;
		/**
		 * The index in guides() of the guide being dragged, or -1.
		 */
		private int dragged = -1;

		Ruler(boolean horizontal) {
			this.horizontal = horizontal;
			MouseInputAdapter l = new MouseInputAdapter() {
				public void mousePressed(MouseEvent e) {
					if (isOn(window.actions.lockGuides) || preview.getCanvas() == null)
						return;
					dragged = -1;
					// A press within 3 pixels of a guide's mark grabs it (the last such guide).
					// Otherwise a new guide is added there, grabbed, and guides are shown.
					for (int i = 0; i < guides().size(); i++)
						if (Math.abs(toScreen(guides().get(i)) - at(e)) <= 3)
							dragged = i;
					if (dragged == -1) {
						guides().add(toCanvas(at(e)));
						dragged = guides().size() - 1;
						window.actions.showGuides.putValue(javax.swing.Action.SELECTED_KEY, true);
					}
					changed();
				}

				public void mouseDragged(MouseEvent e) {
					if (dragged >= 0)
						guides().set(dragged, toCanvas(at(e)));
					changed();
				}

				public void mouseReleased(MouseEvent e) {
					// Releasing past either end of the ruler removes the guide.
					if (dragged >= 0 && (at(e) < 0 || at(e) > (Ruler.this.horizontal ? getWidth() : getHeight())))
						guides().remove(dragged);
					dragged = -1;
					changed();
				}
			};
			addMouseListener(l);
			addMouseMotionListener(l);
		}

		private void changed() {
			repaint();
			preview.repaint();
		}

		private int at(MouseEvent e) {
			return horizontal ? e.getX() : e.getY();
		}

		List<Double> guides() {
			return horizontal ? xGuides : yGuides;
		}

		private int toScreen(double v) {
			// Only the coordinate along the ruler is used, so a point with v on both axes serves
			// both rulers.
			Point2D p = preview.transformToScreen(new Point2D.Double(v, v));
			return (int) Math.round(horizontal ? p.getX() : p.getY());
		}

		private double toCanvas(int v) {
			AffineTransform t = preview.getScreenTransform();
			// Only the translation and scale of the transform are used: translateX 20, scaleX 2
			// and pixel 220 give 100.
			return horizontal ? (v - t.getTranslateX()) / t.getScaleX() : (v - t.getTranslateY()) / t.getScaleY();
		}

		public Dimension getPreferredSize() {
			return horizontal ? new Dimension(preview.getWidth(), 18) : new Dimension(18, preview.getHeight());
		}

		protected void paintComponent(Graphics g) {
			g.setColor(new Color(0xeeeeee));
			g.fillRect(0, 0, getWidth(), getHeight());
			VisualCanvas c = preview.getCanvas();
			if (c == null)
				return;
			g.setColor(Color.darkGray);
			double scale = preview.getScale();
			// Ticks spread out as the view shrinks: every 10 units at scale 0.5 or more, every 50
			// down to 0.1, else every 100.
			int step = scale >= 0.5 ? 10 : scale >= 0.1 ? 50 : 100;
			for (int v = 0; v <= (horizontal ? c.getWidth() : c.getHeight()); v += step) {
				// Ticks are 18 high and labelled every tenth step, 9 high every fifth, else 4.
				// With step 10, 100 is labelled, 50 gets 9 and 30 gets 4.
				int p = toScreen(v), tick = v % (10 * step) == 0 ? 18 : v % (5 * step) == 0 ? 9 : 4;
				if (horizontal)
					g.drawLine(p, 18 - tick, p, 18);
				else
					g.drawLine(18 - tick, p, 18, p);
				if (tick == 18)
					g.drawString(String.valueOf(v), horizontal ? p + 2 : 1, horizontal ? 10 : p + 11);
			}
			g.setColor(Color.blue);
			for (double v : guides())
				if (horizontal)
					g.fillRect(toScreen(v) - 1, 0, 3, 18);
				else
					g.fillRect(0, toScreen(v) - 1, 18, 3);
		}
	}

	/** Opens every row of the document's tree, or closes them all. */
	private void expandTree(boolean expand) {
		JTree t = window.frameTree;
		for (int i = 0; expand && i < t.getRowCount(); i++)
			t.expandRow(i);
		// Collapsing runs from the last row up, because collapsing a row removes the rows below
		// it. Expanding reads the row count again on each pass, so rows revealed by an expansion
		// are expanded too.
		for (int i = t.getRowCount() - 1; !expand && i >= 0; i--)
			t.collapseRow(i);
	}

	//==================== sound

	private void addAudioFiles(File[] files) throws LockedException {
		double t = window.timeline.getSelectedTime();
		// Sounds go one after another from the timeline's selected time, each starting where the
		// last added one ends. A refused sound adds 0, so the next one takes its place.
		for (int i = 0; files != null && i < files.length; i++)
			t += addAudio(files[i], t);
	}

	/**
	 * Adds a sound at a time, on the first track where it overlaps no other sound and no scene
	 * only in part; the user is told if it fits on none or cannot be read.
	 *
	 * @return its duration, or 0 if it was not added.
	 */
	private double addAudio(File file, double start) throws LockedException {
		AudioEntry entry = new AudioEntry(file, start, 0);
		double end = start + entry.getDuration();
		// A duration of zero or less marks the file as unreadable.
		if (entry.getDuration() <= 0) {
			MessageDialog.showErrorDialog(window, Strings.Get("FRWindow.audioFileError", file.getName()));
			return 0;
		}
		VisualTreeAnimation anim = window.getDocumentNodeRoot();
		VisualCanvasGroup root = anim.getVisualCanvasGroup();
		tracks: for (int t = 0; t < anim.getAudioTrackCount(); t++) {
			AudioTrack track = anim.getAudioTrack(t);
			for (int i = 0; i < track.getAudioEntryCount(); i++) {
				AudioEntry a = track.getAudioEntry(i);
				// Overlap means the other sound starts before the new end and ends after the new
				// start; touching ends don't count.
				if (a.getStartTime() < end && a.getStartTime() + a.getDuration() > start)
					continue tracks;
			}
			for (DocumentNode n : root.getChildArray())
				if (t < 2 && n instanceof VisualCanvasGroup) {
					double a = root.getStartTimeOfGroup((VisualCanvasGroup) n);
					if (partlyIn(start, end, a, a + ((VisualCanvasGroup) n).getDuration()))
						continue tracks;
				}
			// The first track that passes both tests receives the sound as its own undoable step.
			Changes ch = new Changes();
			ch.of(track).add(entry);
			ch.selectAfter.add(entry);
			ch.perform();
			return entry.getDuration();
		}
		BasicAnimationRules.getDefault().relayExceptions(window, Collections.singletonList(new PlanException(start, null,
				"AnimationRules.audioPlacementConflict")));
		return 0;
	}

	/**
	 * Records sound from the microphone from the playhead on, while the animation runs, until the
	 * user stops; where no microphone can be had, the user is told so.
	 */
	private void recordAudio() throws Exception {
		boolean high = AudioUtilities.VALUE_QUALITY_HIGH.equals(SoundRecordingOption.DEFAULT_QUALITY);
		// High quality is 44.1 kHz stereo, otherwise 22.05 kHz mono; both are 16-bit, signed and
		// little-endian.
		AudioFormat format = new AudioFormat(high ? 44100 : 22050, 16, high ? 2 : 1, true, false);
		final TargetDataLine line;
		try {
			line = AudioSystem.getTargetDataLine(format);
			line.open(format);
		} catch (Exception e) {
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(window, Strings.Get("FRWindow.recordingError"));
			return;
		}
		final File file = FileManager.createTempFile(-1, null, "recording", "wav", false);
		double start = window.timeline.getSelectedTime();
		line.start();
		// A separate thread writes the line's data to a WAV file while the message dialog below
		// holds this thread until the user closes it.
		Thread writer = new Thread("FRWindow: recording") {
			public void run() {
				try {
					AudioSystem.write(new AudioInputStream(line), AudioFileFormat.Type.WAVE, file);
				} catch (IOException e) {
					ErrorManager.println(e);
				}
			}
		};
		writer.start();
		window.controller.startSoundRecordingPreview();
		JOptionPane.showMessageDialog(window, Strings.Get("FRWindow.recording"), Strings.Get("Frames.addAudioRecord"),
				JOptionPane.INFORMATION_MESSAGE);
		line.stop();
		line.close();
		// join waits for the writer, so the file is complete before addAudio reads it.
		writer.join();
		window.controller.stop();
		// The recording is placed at the time the playhead had when recording began.
		addAudio(file, start);
	}
}
