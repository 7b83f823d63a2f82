package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.pm.PowerMenuOpenPanelTest;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.Test;

public class FramesNewDocumentSubpanelTest {
	@Test
	public void testOffersStandardWidescreenAndCustomSizes() {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		final FramesNewDocumentSubpanel panel = new FramesNewDocumentSubpanel();
		final List<String> made = new ArrayList<String>();
		panel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				made.add(panel.isStandardSelected() ? "standard" : panel.isWidescreenSelected() ? "widescreen"
						: panel.getDocumentWidth() + "x" + panel.getDocumentHeight());
			}
		});
		List<IntegerPanel> size = PowerMenuOpenPanelTest.find(panel, IntegerPanel.class);
		assertEquals(1280, size.get(0).getInt()); // the default size: widescreen
		size.get(0).setInt(640);
		size.get(1).setInt(480);
		for (String key : new String[] { "FramesProjectMenu.NewProject.Landscape", "FramesProjectMenu.NewProject.Widescreen", "NewDocumentSubpanel.create" })
			for (JButton b : PowerMenuOpenPanelTest.find(panel, JButton.class))
				if (Strings.Get(key).equals(b.getText()))
					b.doClick();
		assertEquals(Arrays.asList("standard", "widescreen", "640x480"), made);
	}
}
