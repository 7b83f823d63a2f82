/*
 * Checks that OpenWindowListLocation lists a shown frame as a WindowLocation named by its title,
 * gives a thumbnail within the asked size, and drops the window once it is disposed. The test is
 * skipped without a display, since a frame can't be shown headless.
 */
package com.t4l.io.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

import org.junit.Assume;
import org.junit.Test;

public class OpenWindowListLocationTest {

	@Test
	public void testListsOpenWindows() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		JFrame frame = new JFrame("Story.frames");
		frame.setSize(300, 200);
		frame.setVisible(true);
		try {
			ObservableList<IOLocation> children = new ObservableList<IOLocation>();
			new OpenWindowListLocation().listChildren(children, null);
			OpenWindowListLocation.WindowLocation found = null;
			// Other windows may be open, so the entry is found by comparing frames rather than by
			// position.
			for (IOLocation l : children) {
				if (((OpenWindowListLocation.WindowLocation) l).getFrame() == frame)
					found = (OpenWindowListLocation.WindowLocation) l;
			}
			assertSame(frame, found.getFrame());
			assertEquals("Story.frames", found.getName());
			// The thumbnail fits a 64 × 64 box; a 300 × 200 frame scaled down is at most 64 wide.
			assertTrue(found.getThumbnail(new Dimension(64, 64), null).getWidth() <= 64);
			frame.dispose();
			children.clear();
			new OpenWindowListLocation().listChildren(children, null);
			assertTrue(!children.contains(found));
		} finally {
			// Disposing again is harmless and closes the frame when an assertion failed before the
			// earlier dispose.
			frame.dispose();
		}
	}
}
