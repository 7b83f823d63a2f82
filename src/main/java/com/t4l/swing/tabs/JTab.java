/*
 * A focusable tab component whose look is split between the owning panel's UI and itself.
 * paintComponent first asks the panel's tab UI to paint the tab shape, then draws the name
 * centered on top. Selection is held here and set from outside, and both a selection change and a
 * focus change trigger a repaint, so the UI can paint the current state.
 */
package com.t4l.swing.tabs;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * One tab of a TabbedComponentPanel: the panel's TabbedComponentPanelUI paints it, then its name is
 * drawn in the middle.
 */
public class JTab extends JComponent {
	private static final long serialVersionUID = 1L;

	private final TabbedComponentPanel panel;
	private final String text;
	private boolean selected;

	public JTab(TabbedComponentPanel panel, String text) {
		this.panel = panel;
		this.text = text;
		// The tab takes the look-and-feel label font, and both the preferred size and the name
		// drawing are measured with it.
		setFont(UIManager.getFont("Label.font"));
		setFocusable(true);
		// Gaining or losing focus repaints, so a focus-dependent look from the tab UI is redrawn.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
				repaint();
			}
		});
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		// The name gets 10 pixels of padding on each side and 3 above and below; a name 40 pixels
		// wide in a 16-pixel-high font gives 60 x 22.
		return new Dimension(fm.stringWidth(text) + 20, fm.getHeight() + 6);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The UI paints on a copy, so any colour, font or clip it sets does not affect the name
		// drawn afterwards.
		Graphics tabGraphics = g.create();
		panel.getTabUI().paintTab(tabGraphics, this, panel);
		tabGraphics.dispose();
		FontMetrics fm = g.getFontMetrics(getFont());
		g.setFont(getFont());
		g.setColor(isEnabled() ? Color.black : Color.gray);
		// This centers the text box vertically and then adds the ascent to get the baseline:
		// height 22, font height 16 and ascent 12 put the baseline at 3 + 12 = 15.
		g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
	}
}
