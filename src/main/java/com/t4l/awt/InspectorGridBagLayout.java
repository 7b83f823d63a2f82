/*
 * Adds inspector rows to a JPanel whose layout it replaces with a GridBagLayout. Each add call
 * places its components in the current row and then advances the row counter, so rows appear in
 * call order. All insets come from constraints, which reads borderInsets and rowGap when a row is
 * added. Changing either one therefore affects only the rows added afterwards.
 */
package com.t4l.awt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Lays out inspector rows in a panel with a GridBagLayout: labels in the first column, controls
 * in the second, accessories in the third. Each row has the border insets above and below it,
 * and rows after the first have the row gap above them too.
 */
public class InspectorGridBagLayout implements InspectorLayout {
	private final JPanel panel;
	/**
	 * The index of the next row, used as gridy for every component of the next add call.
	 */
	private int row = 0;
	private int rowGap = 2;
	private Insets borderInsets = new Insets(2, 6, 2, 6);

	/** Lays out rows in this panel, whose layout becomes a GridBagLayout. */
	public InspectorGridBagLayout(JPanel panel) {
		this.panel = panel;
		panel.setLayout(new GridBagLayout());
	}

	public int getRowGap() {
		return rowGap;
	}

	public void setRowGap(int rowGap) {
		this.rowGap = rowGap;
	}

	public Insets getBorderInsets() {
		return (Insets) borderInsets.clone();
	}

	public void setBorderInsets(int top, int left, int bottom, int right) {
		borderInsets = new Insets(top, left, bottom, right);
	}

	private GridBagConstraints constraints(int column, boolean last) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = column;
		c.gridy = row;
		// First columns take the border's left inset, last items take its right inset, and inner
		// edges get 3 pixels. With the defaults, the second row's control with an accessory gets
		// top 4, left 3, bottom 2 and right 3.
		c.insets = new Insets(borderInsets.top + (row > 0 ? rowGap : 0), column == 0 ? borderInsets.left : 3,
				borderInsets.bottom, last ? borderInsets.right : 3);
		return c;
	}

	public void addRow(JComponent label, JComponent control, boolean stretch) {
		addRow(label, control, stretch, null);
	}

	public void addRow(JComponent label, JComponent control, boolean stretch, JComponent accessory) {
		if (label != null) {
			GridBagConstraints c = constraints(0, false);
			c.anchor = GridBagConstraints.EAST;
			panel.add(label, c);
		}
		if (control != null) {
			// Without an accessory, the control is last in its row, spans the remaining columns
			// and takes the right border inset.
			GridBagConstraints c = constraints(1, accessory == null);
			c.anchor = GridBagConstraints.WEST;
			// A weight of 1 gives the control column the panel's extra width.
			c.weightx = 1;
			c.fill = stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
			if (accessory == null)
				c.gridwidth = GridBagConstraints.REMAINDER;
			panel.add(control, c);
		}
		if (accessory != null) {
			GridBagConstraints c = constraints(2, true);
			c.anchor = GridBagConstraints.WEST;
			panel.add(accessory, c);
		}
		row++;
	}

	public void addRow(JComponent component, int alignment, boolean stretch) {
		// A single component starts at column 0 and spans every column, so it takes both side
		// border insets.
		GridBagConstraints c = constraints(0, true);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.fill = stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		c.anchor = alignment == SwingConstants.LEFT ? GridBagConstraints.WEST
				: alignment == SwingConstants.RIGHT ? GridBagConstraints.EAST : GridBagConstraints.CENTER;
		panel.add(component, c);
		row++;
	}

	/** Adds an empty row, 10 pixels high. */
	public void addGap() {
		// Box.createVerticalStrut returns a Box.Filler, which is a JComponent. The row's insets,
		// and the gap after the first row, add to its 10 pixels.
		addRow((JComponent) Box.createVerticalStrut(10), SwingConstants.CENTER, false);
	}
}
