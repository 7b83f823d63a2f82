/*
 * Builds and runs the main editing window for one animation: a toolbar, a central card panel
 * holding the canvas preview or the camera, an inspector with a tool row on the right, and a
 * storyboard or timeline track view below. Every action reports to one listener, and handleAction
 * routes each command by its localization key: playback, view and zoom are handled here, project
 * keys go to handleProjectAction, import keys to handleImportAction, and everything else to
 * handleEditingAction. The selection model, the timeline's selected time and the preview are kept
 * in step through listeners. The adjusting counter stops those listeners from triggering each
 * other in a loop. The unsaved flag, set by the document manager's listener, decides whether
 * askToSave prompts before the window opens, replaces, closes or exits.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.RecentDocumentList;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.editor.Editor;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.gui.BasicFlipEditor;
import com.t4l.editor.gui.BasicFrameBasedAnimationEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRObjectAnimationSequenceEditor;
import com.t4l.frames.editor.FRSelectionToolEditor;
import com.t4l.frames.editor.FramesGradientFillEditor;
import com.t4l.frames.editor.FramesTransitionEditor;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.CollaborationLibraryPanel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.AddNodesPlan;
import com.t4l.visual.animation.BasicAnimationRules;
import com.t4l.visual.animation.FramesAnimationRules;
import com.t4l.visual.animation.PlanException;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import example.vendor.collaboration.CollaborationServer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The main window of Frames: the toolbar, the preview of the canvas, the inspector beside it,
 * and the storyboard or the timeline under them, on one animation. It plays the animation
 * through its {@link FRController}, keeps the preview, the selection and the playhead of both
 * track views in step, and handles the keys of its {@link FRActions}: playback, views and zoom,
 * new and open here; the editing keys go to {@link #handleEditingAction(String, ActionEvent)}
 * and the project menu's keys to {@link #handleProjectAction(String, ActionEvent)}.
 */
public class FRWindow extends ApplicationFrame<VisualTreeAnimation> {
	private static final long serialVersionUID = 1L;

	static {
		// Runs once per class load, before any window exists, so every
		// BasicAnimationRules.getDefault() call below (importing, add plans, relaying plan
		// problems) uses these rules.
		BasicAnimationRules.setDefault(new FramesAnimationRules());
	}

	/** How the animations of a cloned canvas are left: at their start or at their end. */
	public enum ClonedAnimationPosition {
		/**
		 * stillAnimations maps FINAL to time 1 and INITIAL to time 0 on each animated member.
		 */
		INITIAL, FINAL
	}

	/** Tells whether selected members can be grouped or ungrouped. */
	public static class GroupEditor {
		/** Whether the nodes are two or more members of one canvas or group. */
		public boolean canGroup(DocumentNode[] selection) {
			// A single node or an empty selection cannot be grouped, so with fewer than two nodes
			// the answer is false at once.
			if (selection.length < 2)
				return false;
			// Each node must be a VisualMember with the same parent as the first node; one stray
			// canvas, or a member from another group, makes the whole selection ungroupable.
			for (DocumentNode n : selection)
				if (!(n instanceof VisualMember) || n.getParent() != selection[0].getParent())
					return false;
			return true;
		}

		/** Whether a group (not clip art, which counts as one picture) is among the nodes. */
		public boolean canUngroup(DocumentNode[] selection) {
			// A single non-clip-art group anywhere in the selection is enough; an empty selection
			// returns false.
			for (DocumentNode n : selection)
				if (n instanceof VisualGroup && !((VisualGroup) n).isClipArt())
					return true;
			return false;
		}
	}

	/** The tree of the document: its scenes, canvases, members and audio. */
	public class FrameTree extends JTree {
		private static final long serialVersionUID = 1L;

		/**
		 * Shared by callers that ask whether the tree's selection can be grouped; it holds no
		 * state.
		 */
		public final GroupEditor groupEditor = new GroupEditor();

		FrameTree() {
			// Starts with an empty placeholder root so the model is never rootless before reload
			// runs.
			super(new DefaultTreeModel(new DefaultMutableTreeNode()));
		}

		/** Shows the document as it is now. */
		public void reload() {
			// Rebuilds the whole mirror tree on every call; when no document is loaded, it shows
			// an empty placeholder node instead.
			VisualTreeAnimation root = getDocumentNodeRoot();
			((DefaultTreeModel) getModel()).setRoot(root == null ? new DefaultMutableTreeNode() : build(root));
		}

		/**
		 * Copies the document tree recursively into Swing nodes whose user objects are the
		 * DocumentNodes. It is a snapshot, so later edits to the document appear only after the
		 * next reload.
		 */
		private DefaultMutableTreeNode build(DocumentNode n) {
			DefaultMutableTreeNode t = new DefaultMutableTreeNode(n);
			for (DocumentNode child : n.getChildArray())
				t.add(build(child));
			return t;
		}
	}

	/** The inspector of the window: the editors of the selection, or the library. */
	public class FRInspector extends Inspector {
		private static final long serialVersionUID = 1L;

		/**
		 * Card names for the two sheets; handleAction passes them to showSheet when the inspector
		 * view commands run.
		 */
		public static final String EDITORS = "editors", LIBRARY = "library";

		/**
		 * All of these editors are built with a reference to the enclosing window. The inspector
		 * itself is created in the constructor after the controller, so they can reach it.
		 */
		public final FREditorInspectorSheet sheet = new FREditorInspectorSheet(FRWindow.this, this);
		public final LibraryPanel library = new LibraryPanel(FRWindow.this);
		private final FRCanvasDurationEditor canvasDurationEditor = new FRCanvasDurationEditor(FRWindow.this);
		public final FramesTransitionEditor transitionEditor = new FramesTransitionEditor(FRWindow.this);
		public final FramesGradientFillEditor gradientFillEditor = new FramesGradientFillEditor(FRWindow.this);
		public final BasicFlipEditor flipEditor = new BasicFlipEditor(FRWindow.this);
		public final FRObjectAnimationSequenceEditor objectAnimationEditor = new FRObjectAnimationSequenceEditor(FRWindow.this);
		public final BasicFrameBasedAnimationEditor frameBasedAnimationEditor = new BasicFrameBasedAnimationEditor(FRWindow.this);
		public final FRSelectionToolEditor selectionToolEditor = new FRSelectionToolEditor(FRWindow.this);
		public final ExportVisualMemberEditor exportEditor = new ExportVisualMemberEditor(FRWindow.this, "FRWindow.exportObject");
		/** The editors of the selection, in the order of their rows and their menu items. */
		public final Editor[] editors = { transitionEditor, canvasDurationEditor, gradientFillEditor, flipEditor,
				objectAnimationEditor, frameBasedAnimationEditor, selectionToolEditor, exportEditor };

		FRInspector() {
			// Editors join the sheet in the order of the editors array, which fixes their row
			// order.
			for (Editor e : editors)
				sheet.addEditor(e);
			// Only the editors sheet scrolls; the library panel is added as it is.
			addSheet(EDITORS, new JScrollPane(sheet));
			addSheet(LIBRARY, library);
			setPreferredSize(new Dimension(400, 400));
		}

		public FRCanvasDurationEditor getCanvasDurationEditor() {
			return canvasDurationEditor;
		}

		/**
		 * The object menu of the selection: the contextual items of the editors for a clicked
		 * node (may be null) at a point of the canvas, then their object menu items.
		 */
		public JMenu createObjectMenu(DocumentNode clicked, Point2D p) {
			// Uses two passes over the same editors: every visible editor first adds its
			// contextual items for the clicked node to the popup, then each one refreshes its
			// components and appends its object-menu items. As a result, all contextual items come
			// before all object items.
			JMenu menu = new JMenu(Strings.Get("FRWindow.objectMenu"));
			for (Editor e : editors)
				if (e.shouldShow())
					e.updateContextualMenu(menu.getPopupMenu(), clicked, p);
			for (Editor e : editors)
				if (e.shouldShow()) {
					e.updateComponents();
					e.updateObjectMenu(menu);
				}
			return menu;
		}
	}

	/** Selects the member under a right-click in the preview (else its canvas) and shows the object menu there. */
	private void showObjectMenu(MouseEvent e) {
		// Called on both press and release because, in Swing, the popup trigger comes on press on
		// some platforms and on release on others. Nothing happens while playback runs or when the
		// preview has no canvas.
		VisualCanvas canvas = preview.getCanvas();
		if (!e.isPopupTrigger() || canvas == null || controller.isPlaying())
			return;
		Point2D p = new Point2D.Double();
		try {
			// Maps the screen point into canvas coordinates for the hit test; if the transform
			// cannot be inverted, no menu is shown.
			preview.getScreenTransform().inverseTransform(e.getPoint(), p);
		} catch (java.awt.geom.NoninvertibleTransformException ex) {
			return;
		}
		// Falls back to the canvas itself; when several members contain the point, the last one in
		// child order wins.
		DocumentNode clicked = canvas;
		for (DocumentNode n : canvas.getChildArray())
			if (n instanceof VisualMember && ((VisualMember) n).contains(p))
				clicked = n;
		// Right-clicking an already selected node keeps a multi-selection intact; any other node
		// replaces the selection.
		if (!getSelectionModel().contains(clicked))
			getSelectionModel().setSelection(new DocumentNode[] { clicked });
		JMenu menu = inspector.createObjectMenu(clicked, p);
		// Editors that add nothing leave the menu empty, and then no popup appears.
		if (menu.getItemCount() > 0)
			menu.getPopupMenu().show(preview, e.getX(), e.getY());
	}

	/** The keys of the project menu's commands. */
	private static final Set<String> PROJECT_KEYS = new HashSet<String>(Arrays.asList("Frames.project",
			"Frames.saveAnimation", "Frames.saveAnimationAs", "Frames.saveCopyAs", "Frames.saveAsTemplate",
			"Frames.exportAsAnimationSnippet", "Frames.revertAnimation", "Frames.closeAnimation", "Frames.make",
			"Frames.printMenu", "Frames.preferences", "Frames.showTeam", "Frames.resyncCollaborationGroup",
			"Frames.chooseCollaborationGroup", "Frames.publishCollaborationGroup",
			"Frames.disconnectCollaborationGroup", "Frames.unpublishCollaborationGroup", "Frames.myK12ShareMenuItem"));

	/**
	 * Card names in the tracks panel; the storyboard is added first, so CardLayout shows it first.
	 */
	private static final String STORYBOARD = "storyboard", TIMELINE = "timeline";

	/** The listener all the actions of this window report to. */
	public final ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			handleAction(e);
		}
	};

	/**
	 * Field initializers run in textual order before the constructor body, so actions, preview,
	 * both track views, frameTree and editing exist before the constructor uses them.
	 */
	public final FRActions actions = new FRActions(actionListener);
	private final FRPreview preview = new FRPreview();
	public final VisualTreeAnimationComponent storyboard = new VisualTreeAnimationComponent();
	public final VisualTreeAnimationComponent timeline = new VisualTreeAnimationComponent();
	public final FRController controller;
	public final FRInspector inspector;
	public final FrameTree frameTree = new FrameTree();
	/** The editing commands and view choices of this window. */
	private final FREditActions editing = new FREditActions(this);
	public final FRToolbar toolbar;
	/** The project menu, which the toolbar's project button opens. */
	public final FramesProjectMenu projectMenu;
	/** Whether the animation changed since it was opened or saved. */
	private volatile boolean unsaved;

	/**
	 * Switches the south area between the storyboard and timeline cards; the tracks panel is
	 * hidden outright for page view and camera mode.
	 */
	private final CardLayout trackCards = new CardLayout();
	private final JPanel tracks = new JPanel(trackCards);
	/**
	 * Notified in setDoingTimeLapse through an array copy, so a listener can add or remove
	 * listeners while being notified.
	 */
	private final Vector<ChangeListener> timeLapseListeners = new Vector<ChangeListener>();
	private boolean doingTimeLapse = false;
	private JDialog treeDialog;
	/** Non-zero while this window moves the playhead or the selection itself. */
	private int adjusting = 0;

	private final SelectionListener selectionListener = new SelectionListener() {
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			// When the user changes the selection, the preview and playhead move to the lead
			// node's canvas; changes made by syncSelectionToTime or syncPlaybackToTime skip this
			// step.
			if (adjusting == 0)
				followSelection(selectionModel.getLeadingSelection());
			storyboard.repaint();
			timeline.repaint();
			updateControls();
		}
	};

	/**
	 * @param animation the animation to show, or null for a new one.
	 * @param file the file the animation was read from, or null.
	 */
	public FRWindow(VisualTreeAnimation animation, File file) {
		// Closing is left entirely to the windowClosing handler below, so the user can cancel at
		// the save prompt.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		if (Tech4Learning.frameIconImage != null)
			setIconImage(Tech4Learning.frameIconImage);
		preview.setBackground(Application.workspaceBackground);
		// The controller is created before the track UIs, the inspector and the toolbar, which
		// take this window in their constructors.
		controller = new FRController(this);
		storyboard.setUI(new FRStoryboardUI(this));
		timeline.setUI(new FRTimelineUI(this));
		inspector = new FRInspector();
		toolbar = new FRToolbar(this);
		// Both press and release are sent to showObjectMenu, which acts only on the one that is
		// the platform's popup trigger.
		preview.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showObjectMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				showObjectMenu(e);
			}
		});

		// The timeline owns the playhead. The storyboard is brought to the same time; during
		// playback only the previewed frame moves, and otherwise the canvas at that time is
		// selected, unless the window itself is moving the playhead.
		timeline.addPropertyChangeListener("treeAnimation.selectedTime", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				double t = timeline.getSelectedTime();
				storyboard.setSelectedTime(t);
				if (controller.isRunning())
					showPlaybackFrame(t);
				else if (adjusting == 0)
					syncSelectionToTime(t);
			}
		});
		// The storyboard only forwards its time to the timeline, whose listener then does the real
		// work.
		storyboard.addPropertyChangeListener("treeAnimation.selectedTime", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				timeline.setSelectedTime(storyboard.getSelectedTime());
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// A cancelled save prompt, or a failed save, keeps the window open.
				if (!askToSave())
					return;
				// If another visible Frames window remains, only this one is disposed. Otherwise
				// the exit action runs; because askToSave has just cleared unsaved or saved, it
				// does not ask this window again.
				for (Frame f : getFrames())
					if (f != FRWindow.this && f instanceof FRWindow && f.isVisible()) {
						dispose();
						return;
					}
				getExitAction().actionPerformed(new ActionEvent(FRWindow.this, ActionEvent.ACTION_PERFORMED, "exit"));
			}
		});

		tracks.add(new JScrollPane(storyboard), STORYBOARD);
		tracks.add(new JScrollPane(timeline), TIMELINE);
		tracks.setPreferredSize(new Dimension(800, 170));
		JScrollPane previewScroll = new JScrollPane(preview);
		previewScroll.setBorder(null);
		JPanel content = new JPanel(new BorderLayout());
		content.add(toolbar, BorderLayout.NORTH);
		// center and centerCards are declared further down, but as instance fields they are
		// already initialized at this point.
		center.add(previewScroll, PREVIEW);
		content.add(center, BorderLayout.CENTER);
		JPanel side = new JPanel(new BorderLayout());
		side.add(createToolRow(), BorderLayout.NORTH);
		side.add(inspector, BorderLayout.CENTER);
		content.add(side, BorderLayout.EAST);
		content.add(tracks, BorderLayout.SOUTH);
		setContentPane(content);

		// With no animation, the new document gets the preferences' default size, since a null
		// command matches no size kind. Its askToSave passes because unsaved is still false.
		if (animation == null)
			createNewFRDocument(getNewDocumentSize(null));
		else
			setAnimation(animation, file);
		// Any action performed through the document manager marks the animation as changed.
		getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				unsaved = true;
			}
		});
		// Must follow the toolbar, whose project button the menu is attached to. updateControls
		// checks for a null projectMenu because setAnimation above fires selection events before
		// this line.
		projectMenu = new FramesProjectMenu(this, toolbar.projectButton);
		actions.setUsingMenuIcons(false);
		setJMenuBar(createMenuBar());
		// the plain Delete key too (the menu's shortcuts take the menu shortcut key)
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "Frames.delete");
		// The plain Delete key runs the same delete action as the menu's shortcut.
		getRootPane().getActionMap().put("Frames.delete", actions.delete);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Caps the window at 1180 by 800 and keeps it 40 pixels shorter than the screen; for
		// example, on a 1366 by 768 screen it becomes 1180 by 728.
		setSize(Math.min(screen.width, 1180), Math.min(screen.height - 40, 800));
		setLocationRelativeTo(null);
	}

	/** Whether a file is a VideoBlender 2 document (a zip holding "main.dat"), which is converted. */
	public static boolean isVB2Doc(File file) {
		// Any IOException, such as a file that is not a zip or cannot be read, gives false. The
		// entry name is compared without regard to case, and the zip is closed on every path.
		try {
			ZipFile zip = new ZipFile(file);
			try {
				for (ZipEntry e : Collections.list(zip.entries()))
					if (e.getName().equalsIgnoreCase("main.dat"))
						return true;
				return false;
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	//==================== the document

	/** Shows an animation (which becomes this window's document). */
	public void setAnimation(VisualTreeAnimation animation, File file) {
		// Stops playback first, so the controller does not keep running against the animation
		// being replaced.
		controller.stop();
		// The title comes from the file name without suffix, else the animation's own name, else
		// the localized "untitled" string.
		String name = file != null ? MiscIO.getFileNameWithoutSuffix(file) : animation.getName() != null ? animation
				.getName() : Strings.Get("FRWindow.untitled");
		DocumentEditor editor = new DocumentEditor(animation, name, this);
		editor.getSelectionModel().addSelectionListener(selectionListener);
		// Both track views and the preview share the new editor's selection model, so a selection
		// made in any one of them shows in all three.
		storyboard.setVisualTreeAnimation(animation, editor.getSelectionModel());
		timeline.setVisualTreeAnimation(animation, editor.getSelectionModel());
		preview.setSelectionModel(editor.getSelectionModel());
		setDocumentEditor(editor, file);
		// Cleared after the editor is installed, so a freshly shown animation never starts as
		// changed.
		unsaved = false;
		((FRStoryboardUI) storyboard.getUI()).updateThumbnailSize();
		frameTree.reload();
		// Starts on the canvas at time 0, selecting it and showing it in the preview.
		syncSelectionToTime(0);
	}

	/** Shows a new animation of one blank canvas of the given size, with two audio tracks. */
	public void createNewFRDocument(Dimension d) {
		// If the user cancels the save prompt, the current animation stays and no document is
		// created.
		if (!askToSave())
			return;
		VisualTreeAnimation animation = new VisualTreeAnimation(2);
		VisualCanvas canvas = new VisualCanvas(Color.white, d.width, d.height);
		canvas.setName(Strings.Get("FRWindow.firstFrameName"));
		animation.getVisualCanvasGroup().add(canvas);
		setAnimation(animation, null);
	}

	/** The size a new document gets: the preferences' size of the kind the command names, else of their default kind. */
	private static Dimension getNewDocumentSize(String command) {
		// The preferences' default kind wins unless the command string equals some kind's
		// toString. Only STANDARD gives the standard size; any other kind gives the widescreen
		// size.
		MoviePreference.DocumentSize kind = MoviePreference.getDefaultDocumentSize();
		for (MoviePreference.DocumentSize size : MoviePreference.DocumentSize.values())
			if (size.toString().equals(command))
				kind = size;
		return kind == MoviePreference.DocumentSize.STANDARD ? MoviePreference.getStandardDocumentSize() : MoviePreference.getWidescreenDocumentSize();
	}

	public DocumentParser getDocumentParser() {
		return new FramesDocumentParser();
	}

	protected void documentOpened(DocumentNode root, File file) throws IOException {
		// Rejects any parsed root that is not an animation, naming the file in the IOException's
		// message.
		if (!(root instanceof VisualTreeAnimation))
			throw new IOException("\"" + file.getName() + "\" is not an animation.");
		// The animation passes through the default rules' import before it is shown, just as
		// addFRFile does for merged animations.
		BasicAnimationRules.getDefault().importAnimation((VisualTreeAnimation) root);
		setAnimation((VisualTreeAnimation) root, file);
		// Temporary files are opened but kept out of the recent-documents list.
		if (!FileManager.isTempFile(file))
			RecentDocumentList.get().documentOpened(file);
	}

	/** Opens a document in this window, once the changes of the one shown are saved or dropped. */
	public void open(File file) {
		// The superclass open runs only after the current changes are saved or dropped.
		if (askToSave())
			super.open(file);
	}

	/**
	 * Asks whether to save the changes of the animation, if it has unsaved ones.
	 *
	 * @return false if the user cancelled (or the animation could not be saved).
	 */
	public boolean askToSave() {
		if (!unsaved)
			return true;
		// The buttons are index 0 Save, 1 Don't Save and 2 Cancel; Escape counts as Cancel, and
		// any other answer also means cancel.
		int answer = QDialog.showDialog(this, getTitle(), QDialog.WARNING_MESSAGE, QDialog.createContentPanel(
				Strings.Get("FRWindow.saveQuestion", getTitle()), null, null, true), null, new String[] {
				Strings.Get("Frames.saveAnimation"), Strings.Get("FRWindow.dontSave"), Strings.Get("Cancel") }, 0, true,
				null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		// Dropping the changes clears the flag, so later prompts, such as the exit action's loop,
		// pass straight through.
		if (answer == 1)
			unsaved = false;
		// Save counts only if it succeeds; Cancel, or a failed or cancelled save, returns false
		// and halts the caller.
		return answer == 1 || (answer == 0 && save());
	}

	/** Saves the animation to its file, or to one the user picks if it has no Frames file of its own. */
	private boolean save() {
		File f = getFile();
		// The existing file is reused only when it is not temporary and ends in "frames". For
		// example, a document opened from a .snippet file or a temporary file asks for a new place
		// through Save As.
		boolean own = f != null && !FileManager.isTempFile(f) && "frames".equalsIgnoreCase(MiscIO.getSuffix(f));
		return saveTo(own ? f : null, "Frames.saveAnimationAs", null, "frames", true);
	}

	/**
	 * Writes the animation.
	 *
	 * @param dest the file, or null to ask for one (in a dialog titled by the key, starting in the folder).
	 * @param becomesDocument whether the window's document is that file from now on (else a copy is written).
	 * @return whether the animation was written.
	 */
	private boolean saveTo(File dest, String titleKey, File folder, String suffix, boolean becomesDocument) {
		// With no destination, a save dialog opens; closing it gives null, and then nothing is
		// written.
		if (dest == null)
			dest = MiscFileDialog.saveFileDialog(folder, this, Strings.Get(titleKey), getTitle(), suffix);
		if (dest == null)
			return false;
		try {
			// A write error is logged and shown to the user, and the file, title and unsaved flag
			// are left as they were.
			new DocumentWriter().write(dest, null, getDocumentNodeRoot(), true);
		} catch (IOException e) {
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, Strings.Get("FRWindow.saveError", dest.getName()));
			return false;
		}
		// Copies, templates and snippets leave the window's file, title and unsaved flag
		// unchanged; only a real save rebinds the document and adds it to the recent list.
		if (becomesDocument) {
			if (!dest.equals(getFile())) {
				setFile(dest);
				setTitle(MiscIO.getFileNameWithoutSuffix(dest));
			}
			unsaved = false;
			RecentDocumentList.get().documentOpened(dest);
		}
		return true;
	}

	/** The top group of canvases of the animation, or null. */
	public VisualCanvasGroup getVisualRoot() {
		VisualTreeAnimation root = getDocumentNodeRoot();
		return root == null ? null : root.getVisualCanvasGroup();
	}

	/** The size of the animation's canvases, or of new documents when it has none. */
	public Dimension getDefaultDimension() {
		VisualCanvasGroup root = getVisualRoot();
		// An animation with canvases gives its root group's size; an empty or missing one falls
		// back to the preferences' default dimension.
		if (root != null && root.getCanvasCount() > 0)
			return new Dimension(root.getWidth(), root.getHeight());
		return MoviePreference.getDefaultDocumentDimension();
	}

	/** Scales and centers a canvas's members into the animation's size, which the canvas takes. */
	public void resizeCanvas(VisualCanvas canvas) {
		Dimension d = getDefaultDimension();
		// Zero-sized canvases are skipped to avoid dividing by zero, and canvases already at the
		// target size are skipped as well.
		if (canvas.getWidth() <= 0 || canvas.getHeight() <= 0 || (canvas.getWidth() == d.width && canvas.getHeight() == d.height))
			return;
		// Uses a uniform fit-inside scale centred in the target. For example, a 400 by 300 canvas
		// going into 800 by 450 gets a scale of min(2, 1.5) = 1.5, so its content becomes 600 by
		// 450 and is offset by (100, 0).
		double scale = Math.min(d.width / (double) canvas.getWidth(), d.height / (double) canvas.getHeight());
		AffineTransform t = AffineTransform.getTranslateInstance((d.width - canvas.getWidth() * scale) / 2,
				(d.height - canvas.getHeight() * scale) / 2);
		t.scale(scale, scale);
		// Only the canvas's direct member children are transformed.
		for (DocumentNode child : canvas.getChildArray())
			if (child instanceof VisualMember)
				((VisualMember) child).transform(t);
		canvas.setSize(d.width, d.height);
	}

	/**
	 * Adds canvases or scenes after the selected one (at the end when none is selected), as the
	 * animation rules plan it; a plan that breaks the rules is reported instead.
	 *
	 * @param resize whether the canvases are first resized to the animation's size.
	 */
	public void addFramesOrGroups(DocumentNode[] nodes, AddAction.AddType type, boolean resize) {
		// A scene's nested canvases are resized one by one, not just the top node.
		if (resize)
			for (DocumentNode n : nodes)
				for (VisualCanvas c : n instanceof VisualCanvas ? Collections.singletonList((VisualCanvas) n) : n
						.getDescendants(VisualCanvas.class))
					resizeCanvas(c);
		VisualCanvasGroup root = getVisualRoot();
		// Climbs from the lead selection to the child of the root that contains it.
		DocumentNode top = getSelectionModel().getLeadingSelection();
		while (top != null && top.getParent() != root)
			top = top.getParent();
		// The nodes go after that child, or at the end when nothing is selected. For example, with
		// three top-level children and a selection inside the second, index 2 places them before
		// the third; a selection inside the third gives index 3 and a null reference node, which
		// means the end.
		int index = top == null ? root.getChildCount() : root.indexOf(top) + 1;
		TreePosition position = new TreePosition(root, index < root.getChildCount() ? root.getChildAt(index) : null);
		AddNodesPlan plan = BasicAnimationRules.getDefault().createAddVisualElementsPlan(nodes, position, type);
		// Every violation found by the rules is reported, and nothing is added if there is any.
		List<PlanException> problems = plan.getValidationExceptions(root.getDocument());
		if (!problems.isEmpty()) {
			BasicAnimationRules.getDefault().relayExceptions(this, problems);
			return;
		}
		try {
			// The add runs through the action manager, so it fires the document manager's
			// listeners and marks the document unsaved. If the manager is locked, the add is only
			// logged.
			getActionManager().perform(new AddAction(getActionManager().newActionContext(), plan));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Adds the canvases and scenes of another animation (not its sound), resized to this one. */
	public void addFRFile(VisualTreeAnimation other) {
		// Imports the other animation under the default rules, then detaches its top-level
		// canvases and scenes from its group so they can take their new parent. Its audio is not
		// carried over.
		BasicAnimationRules.getDefault().importAnimation(other);
		DocumentNode[] nodes = other.getVisualCanvasGroup().getChildArray();
		for (DocumentNode n : nodes)
			n.removeFromParent();
		addFramesOrGroups(nodes, AddAction.AddType.NORMAL, true);
	}

	//==================== preview, selection and playhead

	public VisualCanvasPanel getVisualCanvasPanel() {
		return preview;
	}

	/** Listens to the preview's mode, zoom and canvas. */
	public void addVCPPropertyChangeListener(PropertyChangeListener l) {
		// One listener is registered for the preview's mode, zoom and canvas properties.
		preview.addPropertyChangeListener("mode", l);
		preview.addPropertyChangeListener("zoom", l);
		preview.addPropertyChangeListener("canvas", l);
	}

	/** Previews the canvas of the selection and moves the playhead into it if it is elsewhere. */
	private void followSelection(DocumentNode lead) {
		// A canvas is used directly, a scene yields its first canvas, and any other node yields
		// its canvas ancestor. An empty scene, or a node outside any canvas, leaves everything as
		// it is.
		VisualCanvas canvas = null;
		if (lead instanceof VisualCanvas)
			canvas = (VisualCanvas) lead;
		else if (lead instanceof VisualCanvasGroup && ((VisualCanvasGroup) lead).getCanvasCount() > 0)
			canvas = ((VisualCanvasGroup) lead).getCanvas(0);
		else if (lead != null)
			canvas = lead.getAncestor(VisualCanvas.class);
		VisualCanvasGroup root = getVisualRoot();
		if (canvas == null || root == null)
			return;
		if (preview.getCanvas() != canvas)
			preview.setCanvas(canvas);
		double start = root.getStartTimeOfCanvas(canvas);
		double t = timeline.getSelectedTime();
		// The playhead moves only when it lies outside the range from the canvas's start up to,
		// but not including, its end. For example, with start 4 and duration 2, a playhead at 5.9
		// stays and one at 6 jumps to 4.
		if (t < start || t >= start + canvas.getDuration()) {
			// Guards the timeline's listener, which would otherwise reselect the whole canvas and
			// replace a member selection.
			adjusting++;
			try {
				timeline.setSelectedTime(start);
			} finally {
				adjusting--;
			}
		}
	}

	/** Selects and previews the canvas shown at a time. */
	public void syncSelectionToTime(double time) {
		VisualCanvasGroup root = getVisualRoot();
		// A time with no canvas, or no document, changes nothing.
		VisualCanvas canvas = root == null ? null : root.getCanvasAtTime(time);
		if (canvas == null)
			return;
		// Without this guard, the selection listener would run followSelection and could pull the
		// playhead back to the canvas's start.
		adjusting++;
		try {
			getSelectionModel().setSelection(new DocumentNode[] { canvas });
		} finally {
			adjusting--;
		}
		preview.setCanvas(canvas);
	}

	/**
	 * Readies playback from a time: the canvas there is selected, and the playhead and the
	 * preview go there, without telling the preview's listeners (which would stop playback).
	 */
	public void syncPlaybackToTime(double time) {
		// The selection and the playhead both change under the guard, so neither listener steps
		// in. The preview is then updated through setPlaybackFrame rather than setCanvas.
		VisualCanvasGroup root = getVisualRoot();
		VisualCanvas canvas = root == null ? null : root.getCanvasAtTime(time);
		adjusting++;
		try {
			if (canvas != null)
				getSelectionModel().setSelection(new DocumentNode[] { canvas });
			timeline.setSelectedTime(time);
		} finally {
			adjusting--;
		}
		showPlaybackFrame(time);
	}

	/** Shows in the preview the canvas at a time at its tick (how far into it the time is). */
	private void showPlaybackFrame(double time) {
		VisualCanvasGroup root = getVisualRoot();
		VisualCanvas canvas = root == null ? null : root.getCanvasAtTime(time);
		if (canvas == null)
			return;
		// The tick is the fraction of the canvas's duration already passed, scaled to MAX_TICK and
		// clamped between MIN_TICK and MAX_TICK; a canvas with no duration shows its last tick.
		// For example, a canvas starting at 3 with duration 2, at time 4, is halfway through, so
		// it shows half of MAX_TICK.
		double d = canvas.getDuration();
		double into = time - root.getStartTimeOfCanvas(canvas);
		float tick = d <= 0 ? VisualComponent.MAX_TICK : (float) Math.min(VisualComponent.MAX_TICK, Math.max(
				VisualComponent.MIN_TICK, into / d * VisualComponent.MAX_TICK));
		preview.setPlaybackFrame(canvas, tick);
	}

	/** Moves the playhead to the start of the next (1) or previous (-1) canvas. */
	private void step(int direction) {
		VisualCanvasGroup root = getVisualRoot();
		if (root == null || root.getCanvasCount() == 0)
			return;
		VisualCanvas[] canvases = root.getAllCanvases();
		// indexOf gives -1 when the playhead is on no canvas, and the clamp then lands on the
		// first canvas in either direction. Stepping past either end stays on the first or the
		// last canvas.
		int i = Arrays.asList(canvases).indexOf(root.getCanvasAtTime(timeline.getSelectedTime()));
		i = Math.max(0, Math.min(canvases.length - 1, i + direction));
		// Goes through the controller rather than setting the timeline time directly.
		controller.goToTime(root.getStartTimeOfCanvas(canvases[i]));
	}

	//==================== scenes, time lapse, onion skins and clones

	/** Whether the selection is canvases at the top of the visual track, which can become a scene. */
	public boolean canCreateScene() {
		SelectionModel sm = getSelectionModel();
		VisualCanvasGroup root = getVisualRoot();
		// With no selection model, the selection counts as empty, so no scene can be made.
		DocumentNode[] selection = sm == null ? new DocumentNode[0] : sm.getSelection();
		if (selection.length == 0)
			return false;
		// Every selected node must be a canvas directly under the root, since a canvas already in
		// a scene cannot join a new one.
		for (DocumentNode n : selection)
			if (!(n instanceof VisualCanvas) || n.getParent() != root)
				return false;
		return true;
	}

	/** Whether a scene, or a canvas in a scene, is selected. */
	public boolean canBreakScene() {
		SelectionModel sm = getSelectionModel();
		VisualCanvasGroup root = getVisualRoot();
		if (sm == null)
			return false;
		// A single scene other than the root, or a single canvas nested below the root, is enough
		// to allow breaking scenes.
		for (DocumentNode n : sm.getSelection())
			if ((n instanceof VisualCanvasGroup && n != root) || (n instanceof VisualCanvas && n.getParent() != root))
				return true;
		return false;
	}

	public void addTimeLapseListener(ChangeListener l) {
		timeLapseListeners.add(l);
	}

	/** Whether the camera is taking a picture at intervals. */
	public boolean isDoingTimeLapse() {
		return doingTimeLapse;
	}

	public void setDoingTimeLapse(boolean b) {
		if (b == doingTimeLapse)
			return;
		doingTimeLapse = b;
		updateTimeLapse();
		// Listeners are notified only when the value actually changes, and only after
		// updateTimeLapse has started or stopped the timer.
		for (ChangeListener l : timeLapseListeners.toArray(new ChangeListener[0]))
			l.stateChanged(new ChangeEvent(this));
	}

	/** How many earlier canvases show faintly under the camera's picture. */
	public int getOnionSkinDepth() {
		// Reads the roaming preference, defaulting to 1; a depth of 0 turns the onion skin off in
		// the capture panel.
		return PreferenceManager.roaming.getInt("Frames.onionSkinDepth", 1);
	}

	/**
	 * How animated members of cloned canvases are left: null if the canvases have none; else
	 * as the user prefers (asked now if askUser).
	 */
	public ClonedAnimationPosition getClonedAnimationPosition(Collection<VisualCanvas> canvases, boolean askUser) {
		boolean animated = false;
		// The question is skipped when none of the canvases holds an animated member.
		for (VisualCanvas c : canvases)
			animated |= !c.getDescendants(VisualAnimationMember.class).isEmpty();
		if (!animated)
			return null;
		String key = "Frames.clonedAnimationPosition";
		// The stored choice is kept by enum name and defaults to FINAL.
		ClonedAnimationPosition p = ClonedAnimationPosition.valueOf(PreferenceManager.roaming.getString(key,
				ClonedAnimationPosition.FINAL.name()));
		if (askUser) {
			int answer = JOptionPane.showConfirmDialog(this, Strings.Get("FRWindow.clonedAnimationQuestion"),
					getTitle(), JOptionPane.YES_NO_OPTION);
			// Only No gives INITIAL; Yes or closing the dialog gives FINAL. The answer is saved,
			// so later calls that do not ask reuse it.
			p = answer == JOptionPane.NO_OPTION ? ClonedAnimationPosition.INITIAL : ClonedAnimationPosition.FINAL;
			PreferenceManager.roaming.setString(key, p.name());
		}
		return p;
	}

	/** Stops the animated members of the canvases at their start or their end. */
	public void stillAnimations(List<VisualCanvas> canvases, ClonedAnimationPosition position) {
		for (VisualCanvas c : canvases)
			for (VisualAnimationMember m : c.getDescendants(VisualAnimationMember.class)) {
				// Each member is stopped, set not to loop, and then placed at time 1 (end) or 0
				// (start).
				m.stop();
				m.setLooping(false);
				m.setTime(position == ClonedAnimationPosition.FINAL ? 1f : 0f);
			}
	}

	//==================== camera mode

	private static final String PREVIEW = "preview", CAMERA = "camera";
	/** The centre of the window: the preview, or the camera in camera mode. */
	private final CardLayout centerCards = new CardLayout();
	/**
	 * The preview card is added in the constructor; the camera card is added lazily by
	 * setCaptureMode.
	 */
	private final JPanel center = new JPanel(centerCards);
	/**
	 * Created the first time camera mode is turned on, and kept afterwards, so the time-lapse
	 * timer and updateTimeLapse use it only while cameraOn is true.
	 */
	private FRCapturePanel capturePanel;
	/** cameraOn: whether this window started the camera (and has not stopped it). */
	private boolean captureMode, cameraOn, tracksShown = true;
	private final javax.swing.JCheckBox timeLapseBox = new javax.swing.JCheckBox(Strings.Get("FRWindow.timeLapse"));
	/**
	 * The interval in seconds, from 1 to 3600 and 10 by default; updateTimeLapse converts it to
	 * milliseconds.
	 */
	private final javax.swing.JSpinner timeLapseSeconds = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(10, 1, 3600, 1));
	/** Takes a picture at each tick of a time lapse (none while the animation plays). */
	private final javax.swing.Timer timeLapseTimer = new javax.swing.Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// A tick takes a picture only while this window's camera is on and capturing, and
			// skips it during playback.
			if (cameraOn && capturePanel.isCapturing() && !controller.isPlaying())
				capturePanel.doSnapshot();
		}
	});

	/**
	 * The camera of camera mode. A picture it takes (in its mask shape) becomes a canvas after the
	 * one shown, which then shows; the canvases up to the one shown show faintly under the camera.
	 */
	public class FRCapturePanel extends com.t4l.animation.DVCapturePanel {
		private static final long serialVersionUID = 1L;

		FRCapturePanel() {
			super(FRWindow.this, getDefaultDimension());
		}

		public void doSnapshot() {
			// The picture is loaded from the capture file, and only the first member the factory
			// creates is used.
			File file = getCaptureFile(true);
			try {
				VisualMember m = com.t4l.visual.VisualMemberFactory.get().create(file, null, null)[0];
				// The canvas is sized so the member sits centred on it. For example, bounds at x
				// 20 with width 600 give a width of 2*20+600 = 640, and the same rule applies to
				// height.
				java.awt.geom.Rectangle2D b = m.getBounds();
				// the member lies centred on the camera's picture
				VisualCanvas canvas = new VisualCanvas(Color.white, (int) Math.round(2 * b.getX() + b.getWidth()),
						(int) Math.round(2 * b.getY() + b.getHeight()));
				canvas.add(m);
				// The canvas goes in after the selected canvas and is resized into the animation's
				// size, exactly like any other added canvas.
				addFramesOrGroups(new DocumentNode[] { canvas }, AddAction.AddType.NORMAL, true);
			} catch (Exception e) {
				// Any failure to load or add the picture is logged and signalled with a beep, and
				// no canvas is added.
				ErrorManager.println(e);
				Toolkit.getDefaultToolkit().beep();
			}
		}

		protected boolean shouldPaintOnionSkin() {
			// Onion skins are painted only when the preference depth is above zero.
			return getOnionSkinDepth() > 0;
		}
	}

	public boolean isCaptureMode() {
		return captureMode;
	}

	/** The camera of camera mode, made the first time the mode is on; else null. */
	public FRCapturePanel getCapturePanel() {
		return capturePanel;
	}

	/**
	 * Shows the camera (started) with its time-lapse controls in place of the preview, or the
	 * preview again. The camera goes on while a time lapse runs; the toolbar's camera button
	 * pulses meanwhile.
	 */
	public void setCaptureMode(boolean b) {
		// Repeated calls with the current state do nothing.
		if (b == captureMode)
			return;
		captureMode = b;
		// The camera card and its control row are built only once; later toggles just switch
		// cards.
		if (capturePanel == null) {
			capturePanel = new FRCapturePanel();
			// the zoom and settings controls join the time-lapse ones under the camera, leaving it room
			JPanel row = new JPanel();
			row.add(capturePanel.sizeToolbar);
			row.add(capturePanel.changeSettingsButton);
			row.add(timeLapseBox);
			row.add(timeLapseSeconds);
			row.add(new javax.swing.JLabel(Strings.Get("FRWindow.timeLapseSeconds")));
			// One listener serves both the checkbox and the spinner. A change of interval alone
			// leaves doingTimeLapse as it is, so updateTimeLapse applies the new delay.
			ChangeListener l = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					setDoingTimeLapse(timeLapseBox.isSelected());
					updateTimeLapse();
				}
			};
			timeLapseBox.addChangeListener(l);
			timeLapseSeconds.addChangeListener(l);
			// a time lapse can start only while the camera shows
			capturePanel.addPropertyChangeListener("mode change", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					// The checkbox stays enabled during a running time lapse so it can still be
					// switched off when the camera leaves its capture view.
					timeLapseBox.setEnabled(e.getNewValue() == com.t4l.animation.DVCapturePanel.CAPTURE_PANEL || doingTimeLapse);
				}
			});
			// Stays disabled until the capture panel reports its first mode change.
			timeLapseBox.setEnabled(false);
			JPanel card = new JPanel(new BorderLayout());
			card.add(capturePanel, BorderLayout.CENTER);
			card.add(row, BorderLayout.SOUTH);
			center.add(card, CAMERA);
		}
		// The camera starts only if it is not already on, for example from a time lapse still
		// running; it is then given the animation's current size.
		if (b && !cameraOn) {
			capturePanel.setCaptureDimension(getDefaultDimension());
			capturePanel.startPreviewing();
			cameraOn = true;
		}
		centerCards.show(center, b ? CAMERA : PREVIEW);
		// the camera and its controls take the tracks' room too, as in page view
		if (b)
			tracksShown = tracks.isVisible();
		// Leaving camera mode shows the tracks again only if they were visible before.
		tracks.setVisible(!b && tracksShown);
		updateTimeLapse();
		updateControls();
	}

	/** Starts or stops the pictures of a time lapse; stops the camera if nothing needs it. */
	private void updateTimeLapse() {
		timeLapseBox.setSelected(doingTimeLapse);
		// Converts seconds to milliseconds; for example, 10 in the spinner gives a delay of 10000
		// ms, used both before the first tick and between ticks.
		timeLapseTimer.setInitialDelay(1000 * ((Number) timeLapseSeconds.getValue()).intValue());
		timeLapseTimer.setDelay(timeLapseTimer.getInitialDelay());
		// The timer starts only when it is not already running, so a new delay set while it runs
		// takes effect without a restart.
		if (doingTimeLapse && !timeLapseTimer.isRunning())
			timeLapseTimer.start();
		else if (!doingTimeLapse)
			timeLapseTimer.stop();
		// The camera stays on while a time lapse runs outside camera mode; it stops only when
		// neither camera mode nor a time lapse needs it.
		if (cameraOn && !captureMode && !doingTimeLapse) {
			capturePanel.stopPreviewing(true);
			cameraOn = false;
		}
	}

	/** Stops the camera and the time lapse, then closes the window. */
	public void dispose() {
		// The time lapse is stopped first, so that the camera-mode change then finds nothing
		// keeping the camera on and stops it before the window goes away.
		setDoingTimeLapse(false);
		setCaptureMode(false);
		super.dispose();
	}

	//==================== actions

	/** The action that ends the application, once each window's changes are saved or dropped. */
	public Action getExitAction() {
		// A new action is built on each call; it checks every open Frames window, not just this
		// one.
		return new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Hidden windows that are still displayable are asked too; one cancelled prompt
				// stops the whole exit.
				for (Frame f : getFrames())
					if (f instanceof FRWindow && f.isDisplayable() && !((FRWindow) f).askToSave())
						return;
				ExitManager.addExitHandler().actionPerformed(e);
			}
		};
	}

	public void updateControls() {
		// Returns early during construction, when selection events fire before the toolbar exists.
		if (toolbar == null)
			return;
		toolbar.updateControls();
		// The project button shows as pressed only while the project menu is visible.
		toolbar.projectButton.setSelected(projectMenu != null && projectMenu.isVisible());
		inspector.sheet.updateEditors(false);
		storyboard.repaint();
		timeline.repaint();
	}

	private void handleAction(ActionEvent e) {
		// The event source must be an Action carrying a localization key, since the command is
		// chosen by that key and not by the action command.
		String key = (String) ((Action) e.getSource()).getValue(ActionList.LOCALIZATION_KEY);
		if ("Frames.play".equals(key)) {
			// Playback leaves camera mode first, so the preview is what plays.
			setCaptureMode(false);
			controller.start();
		} else if ("Frames.stop".equals(key)) {
			controller.stop();
		} else if ("Frames.rewind".equals(key)) {
			controller.goToStart();
		} else if ("Frames.stepNext".equals(key) || "Frames.stepPrev".equals(key)) {
			step("Frames.stepNext".equals(key) ? 1 : -1);
		} else if ("Frames.storyboardView".equals(key) || "Frames.timelineView".equals(key)) {
			// Choosing either track view also brings the tracks back if page view had hidden them.
			tracks.setVisible(true);
			trackCards.show(tracks, "Frames.storyboardView".equals(key) ? STORYBOARD : TIMELINE);
			getContentPane().validate();
		} else if ("Frames.pageView".equals(key)) {
			// Page view toggles the tracks, hiding them to give the preview their space.
			tracks.setVisible(!tracks.isVisible());
			getContentPane().validate();
		} else if ("Frames.zoomIn".equals(key) || "Frames.zoomOut".equals(key)) {
			zoom("Frames.zoomIn".equals(key));
		} else if ("Frames.zoomToFit".equals(key)) {
			preview.setZoomToFit(true);
		} else if ("Frames.zoomToActual".equals(key)) {
			preview.setZoom(1);
		} else if ("Frames.libraryInspectorView".equals(key) || "Frames.defaultInspectorView".equals(key)) {
			boolean library = "Frames.libraryInspectorView".equals(key);
			inspector.showSheet(library ? FRInspector.LIBRARY : FRInspector.EDITORS);
			// The two view actions are kept mutually exclusive, so their tool-row buttons follow
			// through the SELECTED_KEY listeners.
			actions.libraryInspectorView.putValue(Action.SELECTED_KEY, library);
			actions.defaultInspectorView.putValue(Action.SELECTED_KEY, !library);
		} else if ("Frames.showTree".equals(key)) {
			showTree();
		} else if ("Frames.newAnimation".equals(key)) {
			// The action command names the size kind for the new document, as getNewDocumentSize
			// matches it.
			createNewFRDocument(getNewDocumentSize(e.getActionCommand()));
		} else if ("Frames.openAnimation".equals(key)) {
			openLocal();
		} else if ("Frames.cameraMode".equals(key)) {
			setCaptureMode(!captureMode);
		} else if ("Frames.exit".equals(key)) {
			getExitAction().actionPerformed(e);
		} else if (PROJECT_KEYS.contains(key)) {
			handleProjectAction(key, e);
		} else if (key != null && key.startsWith("Frames.import")) {
			handleImportAction(key, e);
		} else {
			handleEditingAction(key, e);
		}
	}

	/** The keys whose commands ask for something first: their menu items end in the dialog suffix. */
	private static final Set<String> DIALOG_KEYS = new HashSet<String>(Arrays.asList("Frames.openAnimation",
			"Frames.myK12ShareMenuItem", "Frames.saveAnimationAs", "Frames.saveCopyAs", "Frames.saveAsTemplate",
			"Frames.exportAsAnimationSnippet", "Frames.printMenu", "Frames.preferences", "Frames.rename", "Frames.addFrameFile",
			"Frames.addFrameFolder", "Frames.addImageFromFile", "Frames.addAudioFile", "Frames.showTeam"));

	/**
	 * The menu bar: the commands that no toolbar button or project menu page offers, and the usual
	 * ones that have a shortcut (the "Shortcut" strings of their keys).
	 */
	private JMenuBar createMenuBar() {
		FRActions a = actions;
		JMenuBar bar = new JMenuBar();
		// Each null in an argument list becomes a separator in that menu.
		bar.add(createMenu("FRWindow.fileMenu", a.newAnimation, a.openAnimation, a.myK12ShareItem, a.closeAnimation, null,
				a.saveAnimation, a.saveAnimationAs, a.saveCopyAs, a.saveAsTemplate, a.exportAsAnimatedSnippet, a.revertAnimation,
				null, a.printMenu, null, a.preferences));
		bar.add(createMenu("FRWindow.editMenu", a.undo, a.redo, null, a.cut, a.copy, a.paste, a.pasteMultiple, a.delete,
				a.duplicate, null, a.selectAll, a.selectSimilar, a.unselect, null, a.rename, a.resize, a.doChromakeying,
				a.cropToGuides));
		bar.add(createMenu("FRWindow.viewMenu", a.pageView, a.storyboardView, a.timelineView, null, a.zoomIn, a.zoomOut,
				a.zoomToFit, a.zoomToActual, null, a.showRulers, a.showGuides, a.snapGuides, a.lockGuides, a.clearGuides,
				a.showGrid, null, a.showTree, a.collapse, a.expand));
		bar.add(createMenu("FRWindow.framesMenu", a.play, a.stepNext, a.stepPrev, null, a.newGroup, a.addFrameFile,
				a.addFrameFolder, null, a.addImage, a.addAudioFile));
		bar.add(createMenu("FRWindow.teamMenu", a.showTeam, a.resyncCollaborationGroup, a.unpublishCollaborationGroup,
				a.disconnectCollaborationGroup));
		return bar;
	}

	/** A menu of actions; a null stands for a separator. */
	private JMenu createMenu(String key, AbstractAction... items) {
		JMenu menu = new JMenu(Strings.Get(key));
		// A null item becomes a separator. The boolean tells makeMenuItem whether the item's key
		// is in DIALOG_KEYS, which gives it the dialog suffix.
		for (AbstractAction a : items)
			if (a == null)
				menu.addSeparator();
			else
				menu.add(actions.makeMenuItem(a, DIALOG_KEYS.contains(a.getValue(ActionList.LOCALIZATION_KEY))));
		return menu;
	}

	/**
	 * The tool row over the inspector: the drawing tools, text, shapes and recording, then the
	 * switch between the inspector's tools and its library. A button shows selected while its
	 * action is.
	 */
	private JComponent createToolRow() {
		Box row = Box.createHorizontalBox();
		// The null entry becomes glue, which pushes the two inspector-view buttons to the far end
		// of the row.
		for (AbstractAction a : new AbstractAction[] { actions.arrowTool, actions.pencilTool, actions.penTool, actions.addText,
				actions.addShape, actions.addAudioRecord, null, actions.defaultInspectorView, actions.libraryInspectorView }) {
			if (a == null) {
				row.add(Box.createHorizontalGlue());
				continue;
			}
			final ToolbarButton b = actions.makeToolbarButton(a, true, false, true);
			// Keeps each button's pressed look in step with its action's SELECTED_KEY, wherever
			// that value gets changed.
			a.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (Action.SELECTED_KEY.equals(e.getPropertyName()))
						b.setSelected(Boolean.TRUE.equals(e.getNewValue()));
				}
			});
			row.add(b);
		}
		// Sets the starting state of the tool row: the arrow tool and the editors sheet are
		// selected.
		actions.arrowTool.putValue(Action.SELECTED_KEY, true);
		actions.defaultInspectorView.putValue(Action.SELECTED_KEY, true);
		return row;
	}

	/**
	 * Imports pages: from files (in the camera's or Google Drive's folder for those keys), K12Share
	 * or a team project; Pics4Learning opens in the browser.
	 */
	private void handleImportAction(String key, ActionEvent e) {
		if ("Frames.importPics4Learning".equals(key)) {
			com.t4l.swing.library.Pics4Learning.browse();
		} else if ("Frames.importK12Share".equals(key) || "Frames.importCollaboration".equals(key)) {
			com.t4l.swing.library.ImportPagesMinimalLibraryPanel.showDialog(this, "Frames.importK12Share".equals(key));
		} else {
			// The folder comes from the action's camera-folder property. The drive import replaces
			// it with the configured drive folder when one is set; the value is passed to the
			// importer as it is.
			Object folder = ((Action) e.getSource()).getValue(FRActions.IMPORT_DCIM_CAMERA_ACTION_PROPERTY);
			if ("Frames.importGoogleDrive".equals(key) && com.t4l.SystemConfiguration.googledrive != null)
				folder = new File(com.t4l.SystemConfiguration.googledrive);
			new com.t4l.frames.importFiles.FramesPageImporter(this).importFiles((File) folder);
		}
	}

	/** Zooms the timeline when it shows, else the preview. */
	private void zoom(boolean in) {
		// The timeline zooms only while the tracks are visible and the timeline card is actually
		// showing.
		if (tracks.isVisible() && timeline.isShowing()) {
			FRTimelineUI ui = (FRTimelineUI) timeline.getUI();
			// Timeline zoom moves in steps of 0.05 within 0 to 1; for example, 0.98 zoomed in
			// gives 1.
			ui.setZoom(Math.max(0, Math.min(1, ui.getZoom() + (in ? 0.05f : -0.05f))));
		} else {
			// In zoom-to-fit, the current fitted scale is the base, so zooming continues from what
			// is on screen. For example, a fitted scale of 0.8 zoomed in gives 1.0.
			float z = preview.isZoomToFit() ? (float) preview.getScale() : preview.getZoom();
			preview.setZoom(in ? z * 1.25f : z / 1.25f);
		}
	}

	private void showTree() {
		// The tree dialog is built once. Each command reloads the tree and then toggles the
		// dialog's visibility.
		if (treeDialog == null) {
			treeDialog = new JDialog(this, Strings.Get("Frames.showTree"));
			treeDialog.getContentPane().add(new JScrollPane(frameTree));
			treeDialog.setSize(300, 400);
		}
		frameTree.reload();
		treeDialog.setVisible(!treeDialog.isVisible());
	}

	/** Carries out an editing command (see {@link FREditActions}), or reports it as not available. */
	protected void handleEditingAction(String key, ActionEvent e) {
		// A command the editing set does not carry out gets a beep and a line on standard error.
		if (!editing.perform(key))
			unavailable(key);
	}

	/**
	 * Asks for files, or a folder.
	 *
	 * @param titleKey the key of the dialog's title.
	 * @return the files chosen, or null.
	 */
	protected File[] chooseFiles(String titleKey, boolean folder) {
		javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
		fc.setDialogTitle(Strings.Get(titleKey));
		// Several files can be chosen, but only one folder, which is wrapped in a one-element
		// array.
		fc.setMultiSelectionEnabled(!folder);
		fc.setFileSelectionMode(folder ? javax.swing.JFileChooser.DIRECTORIES_ONLY : javax.swing.JFileChooser.FILES_ONLY);
		if (fc.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION)
			return null;
		return folder ? new File[] { fc.getSelectedFile() } : fc.getSelectedFiles();
	}

	/** Asks for a line of text; null if the user cancels. */
	protected String askText(String messageKey, String initialText) {
		return (String) JOptionPane.showInputDialog(this, Strings.Get(messageKey), getTitle(), JOptionPane.QUESTION_MESSAGE,
				null, null, initialText);
	}

	/** Carries out a command of the project menu. */
	protected void handleProjectAction(String key, ActionEvent e) {
		if ("Frames.project".equals(key)) {
			// The menu's items are refreshed before it opens, and the same command closes it when
			// it is already visible.
			projectMenu.updateMenuItems();
			projectMenu.setVisible(!projectMenu.isVisible());
		} else if ("Frames.saveAnimation".equals(key)) {
			save();
		} else if ("Frames.saveAnimationAs".equals(key) || "Frames.saveCopyAs".equals(key)) {
			// Save As rebinds the window to the new file; Save a Copy writes the file but keeps
			// the current one.
			saveTo(null, key, null, "frames", "Frames.saveAnimationAs".equals(key));
		} else if ("Frames.saveAsTemplate".equals(key)) {
			// Templates go in a Templates folder under the application folder, created if needed.
			// Without an application folder, the dialog starts in its own default folder.
			File app = FileManager.getApplicationFolder(), templates = app == null ? null : new File(app, "Templates");
			if (templates != null)
				templates.mkdirs();
			saveTo(null, key, templates, "frames", false);
		} else if ("Frames.exportAsAnimationSnippet".equals(key)) {
			saveTo(null, key, null, "snippet", false);
		} else if ("Frames.revertAnimation".equals(key)) {
			// Revert needs an existing file and a confirmation. Clearing unsaved first stops
			// open's askToSave from prompting again.
			if (getFile() != null && MessageDialog.showWarningDialog(this, Strings.Get("FRWindow.revertQuestion", getTitle()), true)) {
				unsaved = false;
				open(getFile());
			}
		} else if ("Frames.closeAnimation".equals(key)) {
			// Closing sends a window-closing event, so it goes through the same save prompt and
			// exit logic as the window's close box.
			dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		} else if ("Frames.preferences".equals(key)) {
			Preference.showDialog(this, new Preference[] { new MoviePreference() });
		} else if ("Frames.make".equals(key) || "Frames.printMenu".equals(key) || "Frames.chooseCollaborationGroup".equals(key)) {
			// Make, print and join each open the project menu on their own page.
			showProjectPage("Frames.make".equals(key) ? projectMenu.makeMenuItem : "Frames.printMenu".equals(key)
					? projectMenu.printMenuItem : projectMenu.joinMenuItem, e);
		} else if ("Frames.myK12ShareMenuItem".equals(key)) {
			// The share page opens in the browser only after authentication succeeds.
			if (IOLocationFactory.authenticateIfNecessary(this) != null)
				OSTricks.openURL(K12SharePreference.getServerURL());
		} else {
			try {
				// Every remaining project key is a team command, and any exception it throws is
				// logged and reported with the command's name.
				handleTeamAction(key);
			} catch (Exception ex) {
				teamActionFailed(key, ex);
			}
		}
	}

	/** Opens the project menu on the page of one of its items. */
	private void showProjectPage(javax.swing.JMenuItem item, ActionEvent e) {
		// Clicking the item right away selects its page; the menu is then opened only if it was
		// closed, so it does not toggle shut.
		item.doClick(0);
		if (!projectMenu.isVisible())
			handleProjectAction("Frames.project", e);
	}

	/**
	 * The team project keys, on the collaboration server: share the animation as a team project
	 * (named by the user the first time), show its members, take its latest state, leave it or
	 * stop sharing it.
	 */
	private void handleTeamAction(final String key) throws Exception {
		CollaborationServer server = CollaborationLibraryPanel.getServer();
		final String project = CollaborationLibraryPanel.getProject(this);
		if ("Frames.publishCollaborationGroup".equals(key)) {
			// An already shared project keeps its name; otherwise the user is asked, with the
			// title offered. A blank name or a cancel stops here.
			String name = project != null ? project : askText("FRWindow.teamProjectName", getTitle());
			if (name == null || name.trim().length() == 0)
				return;
			// The animation is written to a temporary file, published, and the file deleted. The
			// project name is recorded for this window only after the publish succeeds.
			File f = FileManager.createTempFile(-1, null, "team", "frames", true);
			new DocumentWriter().write(f, null, getDocumentNodeRoot(), true);
			server.publish(name, f, CollaborationLibraryPanel.getUser());
			f.delete();
			CollaborationLibraryPanel.setProject(this, name);
		} else if (project == null) {
			MessageDialog.showErrorDialog(this, Strings.Get("FRWindow.noTeamProject"));
		} else if ("Frames.showTeam".equals(key)) {
			JOptionPane.showMessageDialog(this, new JScrollPane(new javax.swing.JList<String>(server.getMembers(project))), project,
					JOptionPane.PLAIN_MESSAGE);
		} else if ("Frames.resyncCollaborationGroup".equals(key)) {
			// Resyncing runs on its own thread, so its failures are reported from there through
			// teamActionFailed and not to handleProjectAction.
			new Thread("Resync team project") {
				public void run() {
					try {
						CollaborationLibraryPanel.join(FRWindow.this, project, Application.getCurrentVersionPredicate());
					} catch (Exception ex) {
						teamActionFailed(key, ex);
					}
				}
			}.start();
		} else {
			// Unpublish and leave both end with this window having no project.
			if ("Frames.unpublishCollaborationGroup".equals(key))
				server.unpublish(project);
			else
				server.leave(project, CollaborationLibraryPanel.getUser());
			CollaborationLibraryPanel.setProject(this, null);
		}
	}

	private void teamActionFailed(String key, Exception e) {
		ErrorManager.println(e);
		// The error dialog names the command by its localized label.
		MessageDialog.showErrorDialog(this, Strings.Get("FRWindow.teamError", Strings.Get(key)));
	}

	private void unavailable(String key) {
		Toolkit.getDefaultToolkit().beep();
		// The key is printed as is, including a null.
		System.err.println("FRWindow: the command \"" + key + "\" is not available.");
	}
}
