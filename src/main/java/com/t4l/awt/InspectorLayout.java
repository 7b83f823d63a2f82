package com.t4l.awt;

import javax.swing.JComponent;

/**
 * Lays out the rows of an inspector: each row is a label and a control (and maybe an accessory
 * after the control), or a single component across the row.
 */
public interface InspectorLayout {
	/**
	 * @param label the label, right-aligned in the first column; may be null.
	 * @param control the control in the second column; may be null.
	 * @param stretch whether the control fills the width of its column.
	 */
	public void addRow(JComponent label, JComponent control, boolean stretch);

	/** Adds a row with an accessory (for example a button) after the control. */
	public void addRow(JComponent label, JComponent control, boolean stretch, JComponent accessory);

	/**
	 * Adds a component across the row.
	 *
	 * @param alignment a SwingConstants value: LEFT, CENTER or RIGHT.
	 */
	public void addRow(JComponent component, int alignment, boolean stretch);
}
