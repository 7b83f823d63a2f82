/*
 * Drives the camera mode of the animation window through its own actions and buttons. Each test
 * opens an FRWindow through a small Application subclass, toggles camera mode on the event thread,
 * and polls with waitFor until the panel's "mode change" client property holds the expected card.
 * Tests that need a camera are in the nested class Jobs. testJobsWithTheStandInWebcam runs them
 * with JUnitCore in a child JVM started with a native agent library, and passes only if that JVM
 * exits with 0. The static fields w and panel hold the current test's window and panel.
 */
package com.t4l.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.t4l.Application;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.frames.FRWindow;
import com.t4l.image.GlowingIcon;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMemberFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Camera mode of the animation editor. Without a camera the panel shows its error card; the jobs
 * with a camera run in a JVM given the webcam stand-in (target/native/libWinJNI.so, see README).
 */
public class DVCapturePanelTest {
	/** Starts the window past the registration check, as Application.initialize does. */
	static class App extends Application {
		protected void makeFrame() {
			frame = new FRWindow(null, null);
		}

		/**
		 * Returns the frame that makeFrame created during openWindow.
		 */
		FRWindow start() {
			openWindow(new String[0], true);
			return (FRWindow) frame;
		}
	}

	/**
	 * Static so the helpers and the nested Jobs class share them. Each test overwrites them.
	 */
	static FRWindow w;
	static DVCapturePanel panel;

	@After
	public void close() {
		// w is null when no test in this JVM has opened a window yet.
		if (w != null)
			w.dispose();
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Polls every 50 ms and fails with "timed out" after 15 seconds. c.call runs on the test
		// thread, not the event thread.
		for (long end = System.currentTimeMillis() + 15000; !c.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static void onEDT(final Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Opens a window and turns camera mode on with its toolbar button's action; waits for the card. */
	static void openCameraMode(final String card) throws Exception {
		// An empty in-memory preference set, so settings do not carry over between tests.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		w = new App().start();
		toggleCameraMode();
		panel = w.getCapturePanel();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compared by identity: the property must hold the very constant passed in.
				return panel.getClientProperty("mode change") == card;
			}
		});
	}

	static void toggleCameraMode() throws Exception {
		onEDT(new Runnable() {
			public void run() {
				// The action is called directly with a null event, as its toolbar button would
				// call it.
				w.actions.cameraMode.actionPerformed(null);
			}
		});
	}

	static void click(final AbstractButton b) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** The picture the camera panel shows now (without its mask), as taken. */
	static BufferedImage capture() throws Exception {
		final BufferedImage[] bi = new BufferedImage[1];
		onEDT(new Runnable() {
			public void run() {
				bi[0] = panel.getCaptureImage(true);
			}
		});
		return bi[0];
	}

	static int red(BufferedImage bi, int x, int y) {
		// Takes bits 16 to 23 of the ARGB value. For example, 0xFFC08040 gives 0xC0 = 192.
		return (bi.getRGB(x, y) >> 16) & 255;
	}

	static int blue(BufferedImage bi, int x, int y) {
		// Takes the low 8 bits. For 0xFFC08040 that is 0x40 = 64.
		return bi.getRGB(x, y) & 255;
	}

	/** The first component of a type inside a container, or the first showing text t (when t is not null). */
	static <T extends Component> T find(Container c, Class<T> type, String t) {
		for (Component child : c.getComponents()) {
			// A child is checked before its own children. When t is given, matches are cast to
			// AbstractButton to read their text, so t works only for button types.
			if (type.isInstance(child) && (t == null || t.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, t) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void testWithoutACameraTheErrorCardShows() throws Exception {
		openCameraMode(DVCapturePanel.ERROR_PANEL);
		// Camera mode shows the capture panel in place of the canvas panel.
		assertTrue(w.isCaptureMode() && panel.isShowing() && !w.getVisualCanvasPanel().isShowing());
		assertFalse(panel.isCapturing());
		// retry looks for a camera again and comes back to the error card
		onEDT(new Runnable() {
			public void run() {
				// Cleared first, so the wait below sees the error card set again by the retry and
				// not the value left from before.
				panel.putClientProperty("mode change", null);
				panel.retryButton.doClick();
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return panel.getClientProperty("mode change") == DVCapturePanel.ERROR_PANEL;
			}
		});
	}

	@Test
	public void testJobsWithTheStandInWebcam() throws Exception {
		File lib = new File("target/native/libWinJNI.so").getAbsoluteFile();
		// The child JVM cannot start its agent without this file.
		assertTrue(lib + " is built by the build (pom.xml)", lib.isFile());
		// The child JVM uses the same java executable and class path, and inheritIO puts its
		// output in this test's log. JUnitCore exits with 0 only when every Jobs test passes.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-agentpath:" + lib,
				"-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Jobs.class.getName()).inheritIO()
				.start();
		assertEquals(0, p.waitFor());
	}

	/** Run by the test above in a JVM given the webcam stand-in. */
	public static class Jobs {
		@After
		public void close() {
			w.dispose();
		}

		@Test
		public void testCameraModeOpensTheCapturePanel() throws Exception {
			openCameraMode(DVCapturePanel.CAPTURE_PANEL);
			assertTrue(w.isCaptureMode() && panel.isShowing() && !w.getVisualCanvasPanel().isShowing());
			BufferedImage bi = capture();
			// The captured picture has the width of the window's default dimension.
			assertEquals(w.getDefaultDimension().width, bi.getWidth());
			toggleCameraMode();
			assertTrue(!w.isCaptureMode() && w.getVisualCanvasPanel().isShowing());
			// Capturing stops asynchronously after camera mode ends, so it is polled.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !panel.isCapturing();
				}
			});
		}

		@Test
		public void testPreviewShapesZoomMirrorFreezeAndPlay() throws Exception {
			openCameraMode(DVCapturePanel.CAPTURE_PANEL);
			AbstractButton[] shapes = { panel.circleShapeButton, panel.ovalShapeButton, panel.starShapeButton,
					panel.heartShapeButton, panel.squareShapeButton };
			for (AbstractButton b : shapes) {
				click(b);
				// alpha[0] is the corner pixel (1,1) and alpha[1] is the centre. Both are read on
				// the event thread.
				final int[] alpha = new int[2];
				onEDT(new Runnable() {
					public void run() {
						// Called for its effect on playbackImage, which is read right after; the
						// returned image is not used.
						panel.getCaptureImage(true);
						BufferedImage masked = panel.playbackPanel.playbackImage;
						// The unsigned shift gives the alpha byte as 0 to 255, with no sign.
						alpha[0] = masked.getRGB(1, 1) >>> 24;
						alpha[1] = masked.getRGB(masked.getWidth() / 2, masked.getHeight() / 2) >>> 24;
					}
				});
				// the corner is masked out by every shape but the rectangle
				assertEquals(b.getToolTipText(), b == panel.squareShapeButton, alpha[0] > 0);
				assertEquals(255, alpha[1]);
			}
			// mirrored at first: the stand-in's red side shows on the right
			BufferedImage bi = capture();
			// Column 0, row 10: while mirrored, blue outweighs red at the left edge.
			assertTrue(blue(bi, 0, 10) > red(bi, 0, 10));
			click(panel.mirrorItem);
			bi = capture();
			// With mirroring off, the red side is at the left.
			assertTrue(red(bi, 0, 10) > 240);
			click(panel.embiggenButton);
			// One click of embiggen is expected to bring the zoom slider to 2.
			assertEquals(2f, panel.getZoomSlider().getFloatValue(), 0.01f);
			bi = capture();
			// Zoomed in, the left edge no longer shows the full red and stays below 210.
			assertTrue(red(bi, 0, 10) < 210);
			click(panel.emsmallenButton);
			// The zoom is undone before freezing.
			click(panel.freezeButton);
			bi = capture();
			// All pixels are copied into one int array so two captures can be compared exactly.
			int[] frozen = bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
			// 200 ms gives a live feed time to change. While frozen, the picture must stay
			// identical.
			Thread.sleep(200);
			bi = capture();
			assertTrue(java.util.Arrays.equals(frozen, bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth())));
			click(panel.freezeButton);
			Thread.sleep(200);
			bi = capture();
			// After unfreezing, the same wait must produce a different picture, which shows the
			// feed moving again.
			assertFalse(java.util.Arrays.equals(frozen, bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth())));
		}

		/**
		 * Paints the camera as it shows now (over the onion skin) and reads its red at the left, the
		 * less of two rows: a picture taken (a JPEG) reddens the row of the stand-in's one green edge.
		 */
		static int shownRedAtLeft() throws Exception {
			final BufferedImage bi = new BufferedImage(panel.playbackPanel.getWidth(), panel.playbackPanel.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			onEDT(new Runnable() {
				public void run() {
					panel.playbackPanel.paint(bi.createGraphics());
				}
			});
			// Samples column 2 at a third and two thirds of the height. For example, a height of
			// 300 gives rows 100 and 200.
			return Math.min(red(bi, 2, bi.getHeight() / 3), red(bi, 2, bi.getHeight() * 2 / 3));
		}

		@Test
		public void testSnapshotAddsACanvasOverAnOnionSkin() throws Exception {
			openCameraMode(DVCapturePanel.CAPTURE_PANEL);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Waits until the panel is laid out wider than 100 pixels, so the sampled
					// points fall inside the picture.
					return panel.playbackPanel.getWidth() > 100;
				}
			});
			final int before = shownRedAtLeft();
			click(panel.snapshotButton);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Waits both for the second canvas to exist and for it to become the current
					// one.
					return w.getVisualRoot().getCanvasCount() == 2 && w.getCanvas() == w.getVisualRoot().getCanvas(1);
				}
			});
			VisualCanvas canvas = w.getVisualRoot().getCanvas(1);
			assertTrue(canvas.getChildAt(0) instanceof VisualImage);
			assertEquals(w.getDefaultDimension().width, canvas.getWidth());
			// the onion skin now shows the picture taken (blue at the left, mirrored) in place of white
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// Polled because the onion skin updates asynchronously. The red at the left
					// must drop by more than 30.
					return before - shownRedAtLeft() > 30;
				}
			});
		}

		@Test
		public void testCopyCapturePutsItOnTheClipboard() throws Exception {
			openCameraMode(DVCapturePanel.CAPTURE_PANEL);
			click(panel.copyItem);
			// The clipboard holds a list of files. Its first file must be a .snippet that
			// VisualMemberFactory turns into a VisualImage.
			File file = (File) ((List<?>) ClipboardManager.getClipboardContents()).get(0);
			assertTrue(file.getName().endsWith(".snippet"));
			assertTrue(VisualMemberFactory.get().create(file, null, null)[0] instanceof VisualImage);
		}

		@Test
		public void testChangeSettingsShowsTheCamerasDialog() throws Exception {
			openCameraMode(DVCapturePanel.CAPTURE_PANEL);
			chooseInVideoSource("Black and white");
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					int rgb = capture().getRGB(5, 5);
					// In black and white, red equals blue at pixel (5,5).
					return ((rgb >> 16) & 255) == (rgb & 255);
				}
			});
			chooseInVideoSource("Colour");
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					int rgb = capture().getRGB(5, 5);
					// In colour, red and blue at pixel (5,5) differ again.
					return ((rgb >> 16) & 255) != (rgb & 255);
				}
			});
		}

		/** Clicks Camera Settings and a choice of the stand-in camera's dialog. */
		static void chooseInVideoSource(String choice) throws Exception {
			// invokeLater rather than onEDT, so the test thread is free to find the dialog even if
			// the click does not return until the dialog closes.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					panel.changeSettingsButton.doClick();
				}
			});
			final JDialog[] dialog = new JDialog[1];
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Each poll scans all windows for a showing JDialog titled "Video Source".
					for (Window win : Window.getWindows())
						if (win instanceof JDialog && win.isShowing() && "Video Source".equals(((JDialog) win).getTitle()))
							dialog[0] = (JDialog) win;
					return dialog[0] != null;
				}
			});
			click(find(dialog[0], AbstractButton.class, choice));
		}

		@Test
		public void testTimeLapseTakesPicturesWhileTheToolbarPulses() throws Exception {
			openCameraMode(DVCapturePanel.CAPTURE_PANEL);
			Container card = panel.getParent();
			// The first checkbox and the first spinner in the card around the panel; the spinner
			// is set to 1.
			final JCheckBox box = find(card, JCheckBox.class, null);
			find(card, JSpinner.class, null).setValue(1);
			click(box);
			GlowingIcon icon = (GlowingIcon) w.actions.cameraMode.getValue(Action.SMALL_ICON);
			// Starting time lapse must set the window's flag and make the camera mode toolbar icon
			// pulse.
			assertTrue(w.isDoingTimeLapse() && icon.isPulsing());
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// At least 3 canvases: the first one plus two pictures.
					return w.getVisualRoot().getCanvasCount() >= 3;
				}
			});
			// out of camera mode, the pictures go on
			toggleCameraMode();
			// Counted after leaving camera mode. The count must still grow.
			final int n = w.getVisualRoot().getCanvasCount();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return w.getVisualRoot().getCanvasCount() > n;
				}
			});
			// Camera mode is entered again so the checkbox can be clicked off.
			toggleCameraMode();
			click(box);
			assertFalse(w.isDoingTimeLapse() || icon.isPulsing());
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Waits until the window is no longer busy, so a picture already in progress
					// is finished before counting.
					return !w.isReallyBusy();
				}
			});
			int m = w.getVisualRoot().getCanvasCount();
			// If no canvas is added in 1.5 seconds, time lapse has stopped.
			Thread.sleep(1500);
			assertEquals(m, w.getVisualRoot().getCanvasCount());
		}
	}
}
