/*
 * Shows one sheet at a time through a card layout, and each sheet is found again by the name it
 * was added under. The standardize method walks a component tree and clears the opacity of panels,
 * labels, sliders and of buttons that paint no content area.
 */
package com.t4l.doc.swing;

import com.t4l.Application;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The inspector of a window: a panel beside the document that shows one of its sheets at a
 * time (for example the editors of the selection, or a library).
 */
public class Inspector extends JPanel {
	private static final long serialVersionUID = 1L;

	private final CardLayout cards = new CardLayout();

	public Inspector() {
		setLayout(cards);
		// Keeps the panel's default background when the application sets none.
		if (Application.inspectorBackground != null)
			setBackground(Application.inspectorBackground);
	}

	/** Adds a sheet; the first one added is shown. */
	public void addSheet(String name, JComponent sheet) {
		add(sheet, name);
	}

	public void showSheet(String name) {
		// CardLayout ignores a name that no sheet was added under, so an unknown name leaves the
		// current sheet showing.
		cards.show(this, name);
	}

	/**
	 * Gives a component and those inside it the inspector's look: panels, labels, buttons and
	 * sliders let the inspector's background show through.
	 */
	public static void standardize(JComponent c) {
		if (c instanceof JPanel || c instanceof JLabel || c instanceof JSlider
				|| (c instanceof AbstractButton && !((AbstractButton) c).isContentAreaFilled()))
			c.setOpaque(false);
		for (Component child : c.getComponents())
			if (child instanceof JComponent)
				standardize((JComponent) child);
	}
}
