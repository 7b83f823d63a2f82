/*
 * Edits the transition settings of the TransitionCanvas nodes selected in an FRWindow. Reads go
 * through getTransitionCanvas, which takes the first selected canvas, so the inspector shows that
 * canvas's transition, option, duration and background fill. Writes build a
 * SetBackgroundFillAction or ChangeTransitionAction over every selected canvas and hand it to the
 * window's action manager. The adjusting counter is shared by updateComponents and the background
 * listener, so pushing model values into the controls does not send actions back into the
 * document. The duration and active-state setters throw UnsupportedOperationException.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.editor.gui.BasicTransitionEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.swing.ColorWell;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.action.ChangeTransitionAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 *  Frames window Transition editor panel
 */

public class FramesTransitionEditor extends BasicTransitionEditor {

	/**
	 * Window whose selection model and action managers back every read and write in this editor.
	 */
	FRWindow													w;

	LocalizedCheckBox	backgroundButton	= new LocalizedCheckBox("TransitionsBackgroundButton");

	ColorWell	background	= new ColorWell(Color.black);
	/**
	 * Depth of programmatic control updates; while it is above zero the background listener
	 * ignores events.
	 */
	int				adjusting				= 0;

	public FramesTransitionEditor(FRWindow w) {
		super(w);
		this.w = w;
		TransitionManager.initialize();

		// One listener serves both controls, and the event source decides whether a colour change
		// or an on/off change is applied.
		ActionListener backgroundListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Events raised while updateComponents sets the controls are dropped; otherwise
				// just showing a canvas's values would record a new action.
				if (adjusting > 0)
					return;
				if (e.getSource() == background) {
					setTransitionBackground(background.getColor());
				}
				else {
					setTransitionBackgroundActive(backgroundButton.isSelected());
				}
			}
		};
		background.addActionListener(backgroundListener);
		backgroundButton.addActionListener(backgroundListener);

		installEventKeyListeners(background);
	}

	public void setTransitionBackground(Color color) {
		// With no transition canvas selected, nothing is built or performed.
		TransitionCanvas[] tcs = getSelectedCanvases();
		if (tcs == null || tcs.length == 0)
			return;

		try {
			// The action context comes from the document editor's action manager, but the action
			// is performed through the window's manager.
			Action action = new SetBackgroundFillAction(w.getDocumentEditor().getActionManager()
				.newActionContext(), tcs, color, eventKey);
			action.setSelectionAfterAction(getSelection());
			w.getActionManager().perform(action);
		}

		catch (Exception e) {
			// Exceptions are logged and swallowed, so callers get no signal that the change did
			// not happen.
			ErrorManager.println(e);
		}

	}

	public void setTransitionBackgroundActive(boolean b) {
		TransitionCanvas[] tcs = getSelectedCanvases();
		if (tcs == null || tcs.length == 0)
			return;

		try {
			Action action = new SetBackgroundFillAction(w.getDocumentEditor().getActionManager()
				.newActionContext(), tcs, b);
			action.setSelectionAfterAction(getSelection());
			w.getActionManager().perform(action);
		}

		catch (Exception e) {
			ErrorManager.println(e);
		}

	}

	/**
	 * This editor accepts transition canvases.
	 * 
	 * @param obj
	 *          this is the candidate object for editing by this editor.
	 * @return true if the object is a TransitionCanvas
	 */
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof TransitionCanvas;
	}

	/**
	 * @return true if all selected objects are transition canvases and the
	 *         window is not in capture mode.
	 */
	@Override
	public boolean acceptsSelection() {
		if (w.isCaptureMode())
			return false;

		return acceptsAllInSelection(true);
	}

	@Override
	public JComponent[][] getComponents() {
		// The rows match the three rows that addToInspector lays out.
		return new JComponent[][] {
				{ transitionScrollPane },
				{ optionsLabel, options },
				{ backgroundButton, background } };
	}

	@Override
	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(transitionScrollPane, 0, true);
		layout.addRow(optionsLabel, options, true);
		layout.addRow(backgroundButton, background, false);
		return true;
	}

	/**
	 * Updates the background controls from the selected transition canvas.
	 */
	@Override
	public void updateComponents() {
		super.updateComponents();

		// The decrement sits in finally, so an exception from a getter cannot leave the listener
		// muted for good.
		adjusting++;
		try {
			Color color = getTransitionBackground();
			background.setColor(color);
			backgroundButton.setSelected(isTransitionBackgroundActive());
		}
		finally {
			adjusting--;
		}
	}

	/**
	 * Black with no selection, the same colour the well starts with.
	 */
	public Color getTransitionBackground() {
		TransitionCanvas selectedCanvas = getTransitionCanvas();
		if (selectedCanvas == null)
			return Color.black;
		return selectedCanvas.getBackgroundFill();
	}

	public boolean isTransitionBackgroundActive() {
		TransitionCanvas selectedCanvas = getTransitionCanvas();
		if (selectedCanvas == null)
			return false;
		return selectedCanvas.isBackgroundFillActive();
	}

	@Override
	protected Transition getTransition() {
		TransitionCanvas selectedCanvas = getTransitionCanvas();
		if (selectedCanvas != null) {
			return selectedCanvas.getTransition();
		}
		return null;
	}

	@Override
	protected TransitionOption getTransitionOption() {
		TransitionCanvas selectedCanvas = getTransitionCanvas();
		if (selectedCanvas != null) {
			return selectedCanvas.getTransitionOption();
		}
		return null;
	}

	/**
	 * The first selected canvas stands for the whole selection when values are shown. For example,
	 * with three canvases selected, the controls show the first one's values, but edits apply to
	 * all three.
	 */
	protected TransitionCanvas getTransitionCanvas() {
		TransitionCanvas[] selectedCanvases = getSelectedCanvases();
		if (selectedCanvases == null || selectedCanvases.length <= 0)
			return null;

		return selectedCanvases[0];
	}

	public boolean getEditingPanelVerticalFill() {
		return true;
	}

	public double getEditingPanelVerticalWeight() {
		return 3.0;
	}

	/**
	 * Canvas transitions are always reported active, and setTransitionActive cannot turn them off.
	 */
	@Override
	protected boolean isTransitionActive() {
		return true;
	}

	@Override
	protected double getTransitionDuration() {
		TransitionCanvas selectedCanvas = getTransitionCanvas();
		// Falls back to the page default when nothing is selected.
		if (selectedCanvas == null)
			return PageTransition.getDefaultDuration();
		return selectedCanvas.getDuration();
	}

	@Override
	public void setPageTransitionDuration(double duration) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPageTransitionOption(TransitionOption option) {
		TransitionCanvas[] tcs = getSelectedCanvases();
		if (tcs == null || tcs.length == 0)
			return;

		try {
		  ChangeTransitionAction setTransitionAction = new ChangeTransitionAction(w.getDocumentEditor()
				  .getActionManager().newActionContext(), tcs, option);
		  setTransitionAction.addActionHook(transitionActionRunnable);
			setTransitionAction.setSelectionAfterAction(getSelection());
			w.getActionManager().perform(setTransitionAction);
		}

		catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	@Override
	public void setPageTransition(Transition transition, TransitionOption option, int duration) {
		TransitionCanvas[] tcs = getSelectedCanvases();
		if (tcs == null || tcs.length == 0)
			return;

		try {
		  // The check box state and the colour well's value go into the action, so the new
		  // transition keeps the background shown in the inspector.
		  ChangeTransitionAction setTransitionAction = new ChangeTransitionAction(w.getDocumentEditor()
				  .getActionManager().newActionContext(), tcs, transition, option, backgroundButton
				  .isSelected(), background.getColor());
		  setTransitionAction.addActionHook(transitionActionRunnable);
			setTransitionAction.setSelectionAfterAction(getSelection());
			w.getActionManager().perform(setTransitionAction);
		}

		catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	@Override
	public void setTransitionActive(boolean b) {
		throw new UnsupportedOperationException();
	}

	private TransitionCanvas[] getSelectedCanvases() {
		DocumentNode[] selection = w.getSelectionModel().getSelection();
		// Keeps only the TransitionCanvas nodes of the window selection and returns null instead
		// of an empty array, which is why every caller checks both null and length.
		TransitionCanvas tc[] = (TransitionCanvas[]) DocumentNodeUtils.isolateInstancesOf(selection, TransitionCanvas.class);
		if (tc.length == 0)
			return null;
		return tc;
	}
}
