/*
 * Abstract Swing panel that puts the action buttons of getActionButtons in a grid, with a bold
 * header above and optional controls below. showDialog rebuilds the panel each time and shows it
 * in a modal QDialog with a DialogFooter. Every action button also gets closeListener, so pressing
 * one hides the dialog. When the dialog closes, the panel is detached from it so it can be shown
 * again.
 */
package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel of large buttons laid out in a grid, each starting an action (for example an export),
 * under a header and above optional controls. {@link #showDialog(Frame)} shows it in a dialog
 * that closes when one of the action buttons is pressed.
 */
public abstract class ButtonGrid extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Closes the window of the grid: an action button was pressed. */
	private final ActionListener closeListener = new ActionListener() {
		// Only hides the window; showDialog is blocked in setVisible and disposes of the dialog
		// once that call returns.
		public void actionPerformed(ActionEvent e) {
			Window w = SwingUtilities.getWindowAncestor(ButtonGrid.this);
			if (w != null)
				w.setVisible(false);
		}
	};

	public ButtonGrid() {
		super(new BorderLayout(0, 10));
	}

	/** @return the title of the grid. */
	public abstract LocalizedString getHeader();

	/** @return the controls beside the dialog's close button (none: an empty array). */
	public abstract JComponent[] getFooterControls();

	/** @return more controls shown under the buttons, or null. */
	public abstract JComponent getControls();

	/** @return the action buttons by row; null cells stay empty (columns of nulls only are left out). */
	public abstract AbstractButton[][] getActionButtons();

	/** Brings the controls up to date before the grid is shown. */
	public abstract void updateControls();

	/** Adds a listener to every action button. */
	public void addActionButtonActionListener(ActionListener l) {
		for (AbstractButton[] row : getActionButtons()) {
			for (AbstractButton b : row) {
				// Null cells hold no button and are skipped.
				if (b != null)
					b.addActionListener(l);
			}
		}
	}

	/** Shows the grid in a modal dialog over the frame. */
	public void showDialog(Frame owner) {
		// Clears the previous build, so repeated calls do not stack headers or grids.
		removeAll();
		AbstractButton[][] rows = getActionButtons();
		// Columns come from the rightmost non-null cell in any row, at least 1; for example, rows
		// {a, null, b} and {c, null} give 3, since a trailing null does not count.
		int columns = 1;
		for (AbstractButton[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				if (row[i] != null)
					columns = Math.max(columns, i + 1);
			}
		}
		JPanel grid = new JPanel(new GridLayout(0, columns, 8, 8));
		grid.setOpaque(false);
		for (AbstractButton[] row : rows) {
			for (int i = 0; i < columns; i++) {
				// GridLayout fills row by row, so short rows are padded with empty labels to keep
				// every row aligned to the columns.
				AbstractButton b = i < row.length ? row[i] : null;
				if (b == null) {
					grid.add(new JLabel());
				} else {
					// Removing first keeps closeListener from being added twice when the dialog is
					// shown again.
					b.removeActionListener(closeListener);
					b.addActionListener(closeListener);
					grid.add(b);
				}
			}
		}
		JLabel header = new JLabel(getHeader().getLocalizedText());
		header.setFont(header.getFont().deriveFont(java.awt.Font.BOLD));
		add(header, BorderLayout.NORTH);
		add(grid, BorderLayout.CENTER);
		if (getControls() != null)
			add(getControls(), BorderLayout.SOUTH);
		// Runs after the controls are added, so subclasses update the components that are shown.
		updateControls();
		LocalizedButton close = new LocalizedButton("Close");
		DialogFooter footer = new DialogFooter(getFooterControls(), new JComponent[] { close }, true, close);
		QDialog dialog = new QDialog(owner, getHeader().getLocalizedText(), null, this, footer, true);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// Modal: this call returns only after the dialog is hidden, by closeListener or by the
		// footer.
		dialog.setVisible(true);
		// Detaches the grid before dispose, so the same panel can go into the next dialog.
		dialog.getContentPane().remove(this);
		dialog.dispose();
	}
}
