/*
 * Keeps a list of every transition from TransitionManager, and a combo box of the chosen
 * transition's options, in step with a transition that subclasses read and write through the
 * abstract methods. A user pick in either control calls setPageTransition or
 * setPageTransitionOption. updateComponents, also run by transitionActionRunnable, rebuilds both
 * controls from getTransition and getTransitionOption while the adjusting counter is raised, so
 * the listeners those changes fire do nothing.
 */
package com.t4l.editor.gui;

import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.transition.TransitionOption;
import com.t4l.visual.action.ChangeTransitionAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits a page transition: a list of the transitions to pick from, and the options of the one
 * picked. Subclasses say where the transition is kept and how it changes.
 */
public abstract class BasicTransitionEditor extends Editor {
	/** Shows transitions and options by their localized names. */
	private static final DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// Any value that is neither a Transition nor a TransitionOption, such as the null a
			// combo box renders when nothing is selected, shows as empty text.
			String name = value instanceof Transition ? ((Transition) value).getLocalizedName()
					: value instanceof TransitionOption ? ((TransitionOption) value).getLocalizedName() : "";
			return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		}
	};

	/**
	 * The transitions are fetched once, when the editor is built.
	 */
	protected final JList<Transition> transitionList = new JList<Transition>(TransitionManager.getTransitions());
	protected final JScrollPane transitionScrollPane = new JScrollPane(transitionList);
	protected final LocalizedLabel optionsLabel = new LocalizedLabel("BasicTransitionEditor.options");
	protected final JComboBox<TransitionOption> options = new JComboBox<TransitionOption>();
	/** Run after a transition action is done: shows the new transition and its options. */
	protected final Runnable transitionActionRunnable = new Runnable() {
		public void run() {
			updateComponents();
		}
	};
	private int adjusting = 0;

	public BasicTransitionEditor(ApplicationFrame<?> f) {
		super(f);
		transitionList.setCellRenderer(renderer);
		transitionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		transitionList.setVisibleRowCount(6);
		options.setRenderer(renderer);
		transitionList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Transition t = transitionList.getSelectedValue();
				// Ignores refreshes, drags still in progress, a cleared selection and picking
				// again the transition already in place.
				if (adjusting > 0 || e.getValueIsAdjusting() || t == null || t.equals(getTransition()))
					return;
				TransitionOption o = getTransitionOption();
				// Keeps the current option when the new transition has one with the same key;
				// otherwise the new transition's default option is used.
				if (o == null || t.getOption(o.getKey()) == null)
					o = t.getDefaultOption();
				// Keeps the current duration, turned from seconds into whole milliseconds: 0.75 s
				// gives 750.
				setPageTransition(t, o, (int) Math.round(getTransitionDuration() * 1000));
			}
		});
		options.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TransitionOption o = (TransitionOption) options.getSelectedItem();
				// Writes only for user picks that differ from the current option, not for the
				// items updateComponents adds or selects.
				if (adjusting == 0 && o != null && !o.equals(getTransitionOption()))
					setPageTransitionOption(o);
			}
		});
	}

	public UpdateModel createUpdateModel() {
		// Unlike the value-keyed editors, this update model is built from these two action
		// classes.
		return new DefaultUpdateModel(this, new Class[] { ChangeTransitionAction.class, SetBackgroundFillAction.class });
	}

	/** Shows the transition and its option; the options offered are those of the transition. */
	public void updateComponents() {
		adjusting++;
		try {
			Transition t = getTransition();
			boolean active = isTransitionActive();
			// An inactive page still shows its transition, but the list is disabled.
			transitionList.setEnabled(active);
			if (t == null)
				transitionList.clearSelection();
			else
				transitionList.setSelectedValue(t, true);
			// The options are rebuilt for the shown transition each time; removing and adding
			// items fires the combo box's action listener, which the adjusting counter silences.
			options.removeAllItems();
			if (t != null)
				for (TransitionOption o : t.getOptions())
					options.addItem(o);
			TransitionOption o = getTransitionOption();
			// With no stored option the transition's default is shown; with no transition nothing
			// is selected.
			options.setSelectedItem(o != null ? o : t == null ? null : t.getDefaultOption());
			// Disabled when the transition is inactive or has no options, and the label follows.
			options.setEnabled(active && options.getItemCount() > 0);
			optionsLabel.setEnabled(options.isEnabled());
		} finally {
			adjusting--;
		}
	}

	/** The transition shown, or null. */
	protected abstract Transition getTransition();

	/** The option of the transition shown, or null. */
	protected abstract TransitionOption getTransitionOption();

	/** Whether the page has a transition at all (else the controls are disabled). */
	protected abstract boolean isTransitionActive();

	/** The duration of the transition in seconds. */
	protected abstract double getTransitionDuration();

	public abstract void setPageTransitionDuration(double duration);

	public abstract void setPageTransitionOption(TransitionOption option);

	/** @param duration the duration in ms. */
	public abstract void setPageTransition(Transition transition, TransitionOption option, int duration);

	public abstract void setTransitionActive(boolean b);
}
