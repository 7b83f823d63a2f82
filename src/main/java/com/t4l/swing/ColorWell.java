/*
 * Swatch component that paints its colour and opens a JColorChooser on click. setColor stores a
 * changed colour, repaints and fires an ActionEvent with the command "color" to the listeners kept
 * in JComponent's listenerList.
 */
package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;

/**
 * A swatch of a colour; clicking it lets the user choose another colour. The action listeners
 * are told whenever the colour changes.
 */
public class ColorWell extends JComponent {
	private static final long serialVersionUID = 1L;

	private Color color;

	public ColorWell(Color color) {
		this.color = color;
		setPreferredSize(new Dimension(40, 20));
		setBorder(BorderFactory.createLineBorder(Color.gray));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A disabled well ignores clicks.
				if (!isEnabled())
					return;
				Color c = JColorChooser.showDialog(ColorWell.this, Strings.Get("ColorWell.chooseColor"), getColor());
				// The chooser returns null when the user cancels, which keeps the current colour.
				if (c != null)
					setColor(c);
			}
		});
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		// Null-safe comparison: setting the same colour, or null again, fires no event.
		if (c == null ? color == null : c.equals(color))
			return;
		color = c;
		repaint();
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color");
		// Listeners run on the caller's thread, after the repaint is requested.
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	protected void paintComponent(Graphics g) {
		if (color != null) {
			// A disabled well paints a brighter colour; a null colour paints nothing, leaving only
			// the border.
			g.setColor(isEnabled() ? color : color.brighter());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}
}
