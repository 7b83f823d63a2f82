/*
 * install builds a cluster that stamps each button with client properties, and RoundRectButtonUI
 * reads these to choose which corners to square. One ComponentListener shared by every button
 * recomputes all positions whenever any button is shown or hidden, and each recompute repaints
 * every button.
 */
package com.t4l.plaf;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractButton;
import javax.swing.plaf.ButtonUI;

/**
 * A row (or column) of buttons that look joined together: they share one button UI, and each
 * button knows where in the cluster it sits (first, middle, last, or the only visible one), so
 * that the UI rounds only the outer corners of the cluster. Hidden buttons don't count: the
 * positions are updated when a button is shown or hidden.
 */
public class ButtonCluster {

	/** The client property that holds a button's {@link Position} in its cluster. */
	public static final String POSITION_KEY = ButtonCluster.class.getName() + ".position";

	/** The client property that holds Boolean.TRUE when a button's cluster is vertical. */
	public static final String VERTICAL_KEY = ButtonCluster.class.getName() + ".vertical";

	/** Where a button sits in its cluster. */
	public static enum Position {
		FIRST, MIDDLE, LAST, ONLY
	}

	/**
	 * Makes the buttons a cluster.
	 *
	 * @param buttons the buttons, left to right (or top to bottom).
	 * @param ui the UI every button of the cluster gets.
	 * @param vertical true if the buttons are stacked top to bottom, false if they sit in a row.
	 * @return the cluster.
	 */
	public static ButtonCluster install(AbstractButton[] buttons, ButtonUI ui, boolean vertical) {
		return new ButtonCluster(buttons, ui, vertical);
	}

	private final AbstractButton[] buttons;

	private ButtonCluster(AbstractButton[] buttons, ButtonUI ui, boolean vertical) {
		// A copy, so changing the caller's array afterwards does not change the cluster.
		this.buttons = buttons.clone();
		ComponentAdapter visibilityListener = new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				updatePositions();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				updatePositions();
			}
		};
		for (AbstractButton b : this.buttons) {
			b.putClientProperty(VERTICAL_KEY, Boolean.valueOf(vertical));
			b.setUI(ui);
			b.addComponentListener(visibilityListener);
		}
		// Positions are set once here, before any button has been shown or hidden.
		updatePositions();
	}

	/**
	 * Gives each visible button its position among the visible buttons.
	 */
	protected void updatePositions() {
		// Both stay -1 when no button is visible, and then every button gets ONLY.
		int first = -1, last = -1;
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].isVisible()) {
				if (first == -1)
					first = i;
				last = i;
			}
		}
		for (int i = 0; i < buttons.length; i++) {
			Position p;
			// Example: with A hidden and B, C, D visible, first is 1 and last is 3, so A gets
			// ONLY, B FIRST, C MIDDLE and D LAST. A hidden button between visible ones still gets
			// MIDDLE.
			if (i == first && i == last)
				p = Position.ONLY;
			else if (i == first)
				p = Position.FIRST;
			else if (i == last)
				p = Position.LAST;
			else if (first < i && i < last)
				p = Position.MIDDLE;
			else
				p = Position.ONLY; // a hidden button outside the visible run
			buttons[i].putClientProperty(POSITION_KEY, p);
			// Repaint so that the UI redraws the corners for the new position.
			buttons[i].repaint();
		}
	}
}
