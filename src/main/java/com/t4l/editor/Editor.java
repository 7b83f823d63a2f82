/*
 * Base class for the inspector's editors: each subclass says which nodes it accepts, supplies rows
 * of controls and refreshes them from the selection. The constructor listens to the window's
 * document manager. On every action event it re-reads the selection model, builds the update model
 * on first use, and refreshes the controls if the model asks for it and the editor is showing.
 * Listeners installed on controls mark the user's gestures: a press can start a new event key, so
 * the actions that follow merge into one undo step, and buffering holds back refreshes until the
 * release.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Edits the selection of a window's document: it says whether it accepts the selection, lays its
 * controls out in an inspector, adds items to the object and contextual menus, and refreshes its
 * controls when an action its {@link UpdateModel} names is performed, undone or redone.
 */
public abstract class Editor {
	/** The listeners {@link Editor#installListeners(JComponent, EnumSet)} can add to a control. */
	public enum ComponentListenerType {
		/** Holds back refreshes of the controls while the user works the control. */
		ACTION_BUFFERING,
		/** Starts a new event key each time the user begins working the control. */
		EVENT_KEY
	}

	/** Tells whether an action performed, undone or redone calls for a refresh of the controls. */
	public interface UpdateModel {
		boolean isUpdateNeeded(ActionManagerEvent e);
	}

	/**
	 * Refreshes on actions of given classes, or when the values of given keys change in the
	 * editor's selection (or the selection itself changes).
	 */
	public static class DefaultUpdateModel implements UpdateModel {
		private final Editor editor;
		private final Class<?>[] actionClasses;
		private final String[] keys;
		/**
		 * The selection snapshot taken at the previous event; null until the first one.
		 */
		private List<Object> lastValues;

		public DefaultUpdateModel(Editor editor, Class<?>[] actionClasses) {
			this.editor = editor;
			this.actionClasses = actionClasses;
			this.keys = new String[0];
		}

		public DefaultUpdateModel(Editor editor, String... keys) {
			this.editor = editor;
			this.actionClasses = new Class<?>[0];
			this.keys = keys;
		}

		/**
		 * An action of a listed class triggers a refresh directly and leaves the stored snapshot
		 * untouched.
		 */
		public boolean isUpdateNeeded(ActionManagerEvent e) {
			for (Class<?> c : actionClasses)
				if (c.isInstance(e.getSourceAction()))
					return true;
			if (keys.length == 0)
				return false;
			// The snapshot lists each selected node followed by its values for the keys. Nodes A
			// and B with key k give [A, A.k, B, B.k], so a new node or a new value changes the
			// list.
			List<Object> values = new ArrayList<Object>();
			for (DocumentNode n : editor.getSelection()) {
				values.add(n);
				for (String key : keys)
					values.add(n.getValue(key));
			}
			// The first call always reports a change, because there is no earlier snapshot to
			// match.
			boolean changed = !values.equals(lastValues);
			lastValues = values;
			return changed;
		}
	}

	/** The window this editor works in. */
	protected final ApplicationFrame<?> appFrame;
	/** The selection of the window's document, or null before one is shown. */
	protected SelectionModel selectionModel;
	/** The key of the actions of the user's current gesture, so they undo as one step. */
	protected Object eventKey = new Object();
	private UpdateModel updateModel;
	private boolean updateModelMade = false;
	/**
	 * True between the press and the release of a buffering control.
	 */
	private boolean buffering = false;
	/**
	 * Set when a refresh was asked for while buffering; the release then performs it.
	 */
	private boolean updatePending = false;

	public Editor(ApplicationFrame<?> appFrame) {
		this.appFrame = appFrame;
		// Read here as well as on every event, because the window can be null or may have no
		// document editor yet.
		refreshSelectionModel();
		if (appFrame != null)
			appFrame.getDocumentManager().addActionListener(new ActionManagerListener() {
				public void actionPerformed(ActionManagerEvent e) {
					// Re-read on each event so the editor follows whichever document editor the
					// window has now.
					refreshSelectionModel();
					// Made on the first event rather than in this constructor, so a subclass's
					// createUpdateModel runs after that subclass's fields are initialized. A null
					// result is remembered as well and is never asked for again.
					if (!updateModelMade) {
						updateModel = createUpdateModel();
						updateModelMade = true;
					}
					// An editor that is not showing is not refreshed.
					if (updateModel != null && updateModel.isUpdateNeeded(e) && shouldShow())
						requestUpdate();
				}
			});
	}

	private void refreshSelectionModel() {
		DocumentEditor d = getDocumentEditor();
		selectionModel = d == null ? null : d.getSelectionModel();
	}

	/** Updates the controls now, or when the user lets go of a buffering control. */
	private void requestUpdate() {
		if (buffering)
			updatePending = true;
		else
			updateComponents();
	}

	/** The model that decides which actions refresh the controls; null for none. */
	public abstract UpdateModel createUpdateModel();

	/** The rows of controls of this editor. */
	public abstract JComponent[][] getComponents();

	/** Shows the values of the selection in the controls. */
	public abstract void updateComponents();

	public abstract boolean acceptsObject(DocumentNode obj);

	/** Whether this editor can edit the current selection. */
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/** Whether the editor belongs in the inspector now: by default, whether it accepts the selection. */
	public boolean shouldShow() {
		refreshSelectionModel();
		return acceptsSelection();
	}

	public boolean acceptsAllInSelection(boolean requireNonEmpty) {
		return acceptsAllObjects(getSelection(), requireNonEmpty);
	}

	public boolean acceptsAllObjects(DocumentNode[] nodes, boolean requireNonEmpty) {
		// Without requireNonEmpty an empty array is accepted, because no node fails the test.
		if (requireNonEmpty && nodes.length == 0)
			return false;
		for (DocumentNode n : nodes)
			if (!acceptsObject(n))
				return false;
		return true;
	}

	public DocumentEditor getDocumentEditor() {
		return appFrame == null ? null : appFrame.getDocumentEditor();
	}

	public SelectionModel getSelectionModel() {
		refreshSelectionModel();
		return selectionModel;
	}

	/** The selected nodes; empty without a document. */
	public DocumentNode[] getSelection() {
		SelectionModel m = getSelectionModel();
		return m == null ? new DocumentNode[0] : m.getSelection();
	}

	/**
	 * Adds this editor's rows to an inspector: by default each row of {@link #getComponents()}
	 * (one component across, a label and a control, or a label, control and accessory).
	 *
	 * @return whether anything was added.
	 */
	public boolean addToInspector(InspectorLayout layout) {
		boolean added = false;
		for (JComponent[] row : getComponents()) {
			// A row with no components adds nothing, and any components after the third are
			// ignored.
			if (row.length == 1)
				layout.addRow(row[0], 0, true);
			else if (row.length == 2)
				layout.addRow(row[0], row[1], true);
			else if (row.length > 2)
				layout.addRow(row[0], row[1], false, row[2]);
			added |= row.length > 0;
		}
		return added;
	}

	/** How the editing panel aligns this editor's controls (a SwingConstants value). */
	public int getEditingPanelAlignment() {
		return 0;
	}

	/** Whether this editor's rows holding one component across the editing panel stretch over their height. */
	public boolean getEditingPanelVerticalFill() {
		return false;
	}

	/** The share of the editing panel's spare height each of this editor's rows holding one component across it takes. */
	public double getEditingPanelVerticalWeight() {
		return 0;
	}

	/** Adds this editor's items to the object menu; none by default. */
	public void updateObjectMenu(JMenu objectMenu) {
	}

	/** Adds this editor's items to the contextual menu of a clicked node; none by default. */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
	}

	/** Whether a separator goes before this editor's contextual items. */
	public boolean isIncludingContextualMenuSeparator() {
		return false;
	}

	/** Shows a panel of more controls in a dialog over the window, titled by a strings key. */
	protected void showSubpanel(JComponent panel, String titleKey) {
		// The dialog is not modal, so the window stays usable while the panel is open.
		JDialog d = new JDialog(appFrame, Strings.Get(titleKey), false);
		d.getContentPane().add(panel);
		d.pack();
		d.setLocationRelativeTo(appFrame);
		d.setVisible(true);
	}

	/** Whether a component or one inside it has the keyboard focus. */
	public static boolean hasFocus(Component c) {
		Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// Descendants count too, so a composite control reports focus while any part of it holds
		// it.
		return owner != null && (owner == c || SwingUtilities.isDescendingFrom(owner, c));
	}

	protected void installEventKeyListeners(JComponent c) {
		installListeners(c, EnumSet.of(ComponentListenerType.EVENT_KEY));
	}

	protected void installActionBufferingListeners(JComponent c) {
		installListeners(c, EnumSet.of(ComponentListenerType.ACTION_BUFFERING));
	}

	/** Adds listeners of the given types to a control and the components inside it. */
	protected void installListeners(JComponent c, final EnumSet<ComponentListenerType> types) {
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				begin(types);
			}

			public void mouseReleased(MouseEvent e) {
				end(types);
			}
		};
		KeyAdapter keys = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// A consumed key, or Shift on its own, does not begin a gesture, so holding Shift
				// before a click keeps the current event key.
				if (!e.isConsumed() && e.getKeyCode() != KeyEvent.VK_SHIFT)
					begin(types);
			}

			public void keyReleased(KeyEvent e) {
				end(types);
			}
		};
		// Walks the whole tree breadth-first: the list grows as children are appended, and the
		// same two listener objects go on every component, because a press reaches only the
		// deepest component under the mouse.
		List<Component> all = new ArrayList<Component>(Arrays.asList((Component) c));
		for (int i = 0; i < all.size(); i++) {
			Component k = all.get(i);
			k.addMouseListener(mouse);
			k.addKeyListener(keys);
			if (k instanceof JComponent)
				all.addAll(Arrays.asList(((JComponent) k).getComponents()));
		}
	}

	private void begin(EnumSet<ComponentListenerType> types) {
		if (types.contains(ComponentListenerType.EVENT_KEY))
			eventKey = new Object();
		if (types.contains(ComponentListenerType.ACTION_BUFFERING))
			buffering = true;
	}

	private void end(EnumSet<ComponentListenerType> types) {
		// The release of a non-buffering control, or a second release after the first, changes
		// nothing.
		if (!types.contains(ComponentListenerType.ACTION_BUFFERING) || !buffering)
			return;
		buffering = false;
		// The refresh held back during the gesture runs once, now that the user has let go.
		if (updatePending) {
			updatePending = false;
			updateComponents();
		}
	}
}
