/*
 * Wraps a JSpinner over whole numbers that steps by one and shows no grouping separators.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.text.ParseException;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A field for a whole number within bounds, with arrows to step it.
 */
public class IntegerPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JSpinner spinner;

	/** @param min the smallest value, which the field starts with. @param max the largest value. */
	public IntegerPanel(int min, int max) {
		super(new BorderLayout());
		spinner = new JSpinner(new SpinnerNumberModel(min, min, max, 1));
		// The pattern "#" shows whole numbers without grouping separators, for example 1000 rather
		// than 1,000.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "#");
		editor.getTextField().setColumns(5);
		spinner.setEditor(editor);
		add(spinner);
		setOpaque(false);
	}

	/** @return the value, including one typed but not confirmed yet (a value out of bounds is not taken). */
	public int getInt() {
		try {
			// Without this, text typed but not yet confirmed with Enter or by leaving the field
			// would be ignored.
			spinner.commitEdit();
		} catch (ParseException e) {
			// the last valid value stays
		}
		return ((Number) spinner.getValue()).intValue();
	}

	/** Shows a value (kept within the bounds). */
	public void setInt(int i) {
		SpinnerNumberModel m = (SpinnerNumberModel) spinner.getModel();
		// Clamped against the model's own bounds; for example, with bounds 1 to 99, setInt(150)
		// shows 99 and setInt(-3) shows 1.
		spinner.setValue(Math.max(((Number) m.getMinimum()).intValue(), Math.min(((Number) m.getMaximum()).intValue(), i)));
	}
}
