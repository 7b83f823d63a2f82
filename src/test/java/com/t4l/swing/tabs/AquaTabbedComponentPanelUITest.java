/*
 * Renders a two-tab TabbedComponentPanel with the aqua tab UI into an image and checks the colors
 * of chosen pixels against each tab's bounds. The bounds come from the panel's JTab children after
 * layout, so the checks follow wherever the UI places the tabs.
 */
package com.t4l.swing.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.swing.TabbedComponentPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.Test;

public class AquaTabbedComponentPanelUITest {

	@Test
	public void testPaintsTheTabs() {
		TabbedComponentPanel panel = new TabbedComponentPanel(new AquaTabbedComponentPanelUI());
		panel.addTab("Canvas", new JLabel("one"));
		panel.addTab("Scene", new JLabel("two"));
		panel.setSelectedIndex(1);
		panel.setSize(300, 120);
		// No window shows the panel, so layout is run by hand before printAll paints it into the
		// 300 by 120 image.
		panel.doLayout();
		BufferedImage image = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.printAll(g);
		g.dispose();

		List<Rectangle> tabs = new ArrayList<Rectangle>();
		for (Component c : panel.getComponents()) {
			if (c instanceof JTab)
				tabs.add(c.getBounds());
		}
		Rectangle canvas = tabs.get(0), scene = tabs.get(1);
		// Five pixels down each tab's left edge: gray for the unselected Canvas tab, blue for the
		// selected Scene tab.
		assertEquals(new Color(140, 140, 140).getRGB(), image.getRGB(canvas.x, canvas.y + 5));
		assertEquals(new Color(30, 93, 178).getRGB(), image.getRGB(scene.x, scene.y + 5));
		// Three pixels in, the selected fill must lean blue by more than 30 while the other stays
		// neutral within 5; x 150 below is the panel's middle.
		Color selectedFill = new Color(image.getRGB(scene.x + 3, scene.y + 3));
		Color otherFill = new Color(image.getRGB(canvas.x + 3, canvas.y + 3));
		assertTrue(selectedFill.getBlue() > selectedFill.getRed() + 30);
		assertTrue(Math.abs(otherFill.getBlue() - otherFill.getRed()) < 5);
		// the first band under the shown component
		assertEquals(new Color(163, 220, 255).getRGB(), image.getRGB(150, canvas.y - 4));
	}
}
