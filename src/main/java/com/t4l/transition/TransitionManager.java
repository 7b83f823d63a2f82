/*
 * Holds the offered transitions in a static list that is filled on first use, and is the entry
 * point for painting a transition. paintTransition sets up the origin, resolves a null option and
 * clamps the progress before the renderer draws. The nested Legacy class finds transitions and
 * options by stored names, old forms included.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of transitions the application offers, and the painting of a transition between two
 * pictures.
 */
public class TransitionManager {
	private static final List<Transition> transitions = new ArrayList<Transition>();

	/** Fills the list of transitions; calling it again does nothing. */
	public static synchronized void initialize() {
		// The emptiness check makes repeated calls fill the list only once; synchronization keeps
		// two threads from filling it twice.
		if (transitions.isEmpty()) {
			for (Transition t : BricTransitionRenderer.TRANSITIONS)
				transitions.add(t);
		}
	}

	/** All the transitions, in the order they are offered. */
	public static synchronized Transition[] getTransitions() {
		initialize();
		// A new array is returned each time, so callers cannot change the shared list.
		return transitions.toArray(new Transition[transitions.size()]);
	}

	/**
	 * Paints a transition from one picture to another.
	 *
	 * @param option null for the transition's default option
	 * @param progress from 0 (only <code>from</code> shows) to 1 (only <code>to</code> shows)
	 * @param topleft true to paint with the top-left corner at (0,0), false centered on (0,0)
	 */
	public static void paintTransition(Graphics2D g, Paintable from, Paintable to, Transition transition,
			TransitionOption option, float progress, boolean topleft) {
		Graphics2D g2 = (Graphics2D) g.create();
		// Centering uses integer division, so a width of 801 shifts by -400.
		if (!topleft)
			g2.translate(-from.getWidth() / 2, -from.getHeight() / 2);
		if (option == null)
			option = transition.getDefaultOption();
		// Progress is clamped, so 1.2 paints as 1 and -0.1 paints as 0.
		BricTransitionRenderer.paint(g2, from, to, transition, option, Math.max(0f, Math.min(1f, progress)));
		g2.dispose();
	}

	/** Finds transitions and options by the names documents store, old ones included. */
	public static class Legacy {
		/** The transition with this key, or else this last key part or English name; null if none. */
		public static Transition getTransitionByName(String name) {
			if (name == null)
				return null;
			Transition[] all = getTransitions();
			// An exact key match is searched for across all transitions first, so it wins over any
			// short-name or display-name match.
			for (Transition t : all) {
				if (t.getKey().equals(name))
					return t;
			}
			for (Transition t : all) {
				String shortName = t.getKey().substring(t.getKey().lastIndexOf('.') + 1);
				// The loose match trims the given name and ignores case; it compares it with the
				// last key part and with the display name in the current language.
				if (shortName.equalsIgnoreCase(name.trim()) || t.getLocalizedName().equalsIgnoreCase(name.trim()))
					return t;
			}
			return null;
		}

		/** The option of the named transition with the given name, or null. */
		public static TransitionOption getTransitionOptionByNames(String transitionName, String optionName) {
			Transition t = getTransitionByName(transitionName);
			// An unknown transition name gives null, as does an option the transition does not
			// have.
			return t == null ? null : t.getOption(optionName);
		}
	}
}
