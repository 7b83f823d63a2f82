/*
 * Drives the inspector's editors and object menu in a real window and checks each change, then
 * undoes a counted number of actions to confirm all of them were recorded. Covered are the
 * canvas-duration controls, a scene's duration dialog, the transition editor, a shape's fill,
 * flip, drop-fillable and animation editors, and a GIF member's frame-based animation dialog.
 * Exporting an object is also tested, as is ExportTool, which runs in a separate JVM over a folder
 * of saved shapes. settle() flushes the event queue, waits for the action manager and flushes
 * again, and dialogs are found by searching showing JDialogs for a component of a given class.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.editor.gui.BasicObjectAnimationSequenceEditor;
import com.t4l.swing.ColorWell;
import com.t4l.swing.LocalizedFloatPanel;
import com.t4l.transition.BricTransitionRenderer;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LinearGradientPaint;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The inspector's editors of the window change the document through undoable actions. */
public class FREditorsTest {
	FRWindow w;

	@After
	public void close() {
		if (w != null)
			w.dispose();
	}

	static void onEDT(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits until the event queue has run what is queued (a dialog's save), the actions are done and the queue has run what they queued. */
	void settle() throws Exception {
		Runnable nothing = new Runnable() {
			public void run() {
			}
		};
		// The first flush lets work queued by a dialog run and register its actions before pending
		// actions are counted; the second runs what those actions queued.
		onEDT(nothing);
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.getActionManager().getPendingActionCount() == 0;
			}
		});
		onEDT(nothing);
	}

	void undo(int times) throws Exception {
		// Undo is started from the test thread the given number of times, and settle() then waits
		// for the results.
		for (int i = 0; i < times; i++)
			w.getActionManager().undo();
		settle();
	}

	/** Shows an animation (unless null) and selects a node. */
	void show(final VisualTreeAnimation anim, final DocumentNode selected) throws Exception {
		onEDT(new Runnable() {
			public void run() {
				// A null animation keeps the one already shown; only the selection changes.
				if (anim != null)
					w.setAnimation(anim, null);
				w.getSelectionModel().setSelection(new DocumentNode[] { selected });
			}
		});
	}

	/** The first component of a class inside a component (the component itself included). */
	static <T> T find(Component c, Class<T> type) {
		// Depth-first search. A JMenu's items live in its popup menu, so getMenuComponents is used
		// to reach them.
		if (type.isInstance(c))
			return type.cast(c);
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
				: c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			T t = find(child, type);
			if (t != null)
				return t;
		}
		return null;
	}

	/** The showing dialog that holds a component of a class. */
	static <T> T findInDialog(final Class<T> type) throws Exception {
		final Object[] found = new Object[1];
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls all windows; if several showing dialogs match, the last one in the list is
				// used.
				for (Window win : Window.getWindows())
					if (win instanceof JDialog && win.isShowing() && find(win, type) != null)
						found[0] = find(win, type);
				return found[0] != null;
			}
		});
		return type.cast(found[0]);
	}

	/**
	 * Matches the item text against the localized string for the key and fails the test if no item
	 * has it.
	 */
	static AbstractButton item(JMenu menu, String key) {
		for (Component c : menu.getMenuComponents())
			if (c instanceof AbstractButton && Strings.Get(key).equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		throw new AssertionError("no item " + key);
	}

	@Test
	public void testDurationEditorKeepsScenesAndSoundValid() throws Exception {
		w = FRWindowTest.open();
		VisualTreeAnimation anim = new VisualTreeAnimation(2);
		final VisualCanvas a = new VisualCanvas(Color.red, 64, 48), b = new VisualCanvas(Color.blue, 64, 48);
		anim.addCanvas(a);
		final VisualCanvasGroup scene = new VisualCanvasGroup(false);
		scene.add(b);
		scene.add(new VisualCanvas(Color.green, 64, 48));
		anim.getVisualCanvasGroup().add(scene);
		AudioEntry sound = new AudioEntry(new File("sound.wav"), 2, 1);
		anim.getAudioTrack(0).add(sound);
		show(anim, a);
		JComponent controls = w.inspector.getCanvasDurationEditor().getComponents()[0][1];
		final JSlider slider = find(controls, JSlider.class);
		final JTextField field = find(controls, JTextField.class);
		onEDT(new Runnable() {
			public void run() {
				// The slider value 30 is expected to set a duration of 3 seconds. The sound, which
				// began at a's end at 2 s, then moves to 3 s.
				slider.setValue(30);
			}
		});
		settle();
		assertEquals(3, a.getDuration(), .01);
		assertEquals(3, sound.getStartTime(), .01);
		onEDT(new Runnable() {
			public void run() {
				// Entering 4 in the text field and firing its action sets the duration to 4, and
				// the sound follows to 4.
				field.setText("4");
				field.postActionEvent();
			}
		});
		settle();
		assertEquals(4, a.getDuration(), .01);
		assertEquals(4, sound.getStartTime(), .01);

		show(null, scene);
		final JMenu menu = w.inspector.createObjectMenu(scene, null);
		// Clicked with invokeLater because the menu item opens a dialog that the test must then
		// find and fill in.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item(menu, "durationMenuItem").doClick();
			}
		});
		final JTextField dialogField = find(findInDialog(LocalizedFloatPanel.class), JTextField.class);
		onEDT(new Runnable() {
			public void run() {
				dialogField.setText("8");
				// The dialog's default button confirms the new scene duration.
				dialogField.getRootPane().getDefaultButton().doClick();
			}
		});
		settle();
		// Doubling the scene from 4 to 8 seconds doubles each of its two canvases from 2 to 4. The
		// sound, at the scene's start, stays at 4.
		assertEquals(4, b.getDuration(), .01);
		assertEquals(8, scene.getDuration(), .01);
		assertEquals(4, sound.getStartTime(), .01);
		// Three undos (scene duration, field, slider) restore a to 2 s, the scene to 4 s and the
		// sound to 2 s.
		undo(3);
		assertEquals(2, a.getDuration(), .01);
		assertEquals(4, scene.getDuration(), .01);
		assertEquals(2, sound.getStartTime(), .01);
	}

	@Test
	public void testTransitionEditorSetsTransitionOptionAndBackground() throws Exception {
		w = FRWindowTest.open();
		VisualTreeAnimation anim = new VisualTreeAnimation(2);
		anim.addCanvas(new VisualCanvas(Color.red, 64, 48));
		final TransitionCanvas tc = new TransitionCanvas(BricTransitionRenderer.BLEND, null, 64, 48);
		anim.getVisualCanvasGroup().add(tc);
		anim.addCanvas(new VisualCanvas(Color.blue, 64, 48));
		show(anim, tc);
		final JComponent[][] rows = w.inspector.transitionEditor.getComponents();
		onEDT(new Runnable() {
			public void run() {
				((JList<?>) ((JScrollPane) rows[0][0]).getViewport().getView()).setSelectedValue(BricTransitionRenderer.WIPE, false);
			}
		});
		settle();
		assertSame(BricTransitionRenderer.WIPE, tc.getTransition());
		// Choosing WIPE in the list also sets the transition option to LEFT.
		assertEquals(TransitionOption.LEFT, tc.getTransitionOption());
		onEDT(new Runnable() {
			public void run() {
				((JComboBox<?>) rows[1][1]).setSelectedItem(TransitionOption.UP);
				((ColorWell) rows[2][1]).setColor(Color.green);
			}
		});
		settle();
		onEDT(new Runnable() {
			public void run() {
				((AbstractButton) rows[2][0]).doClick();
			}
		});
		// Clicking rows[2][0] turns the background fill off, as the next assertions show.
		settle();
		assertEquals(TransitionOption.UP, tc.getTransitionOption());
		assertEquals(Color.green, tc.getBackgroundFill());
		assertTrue(!tc.isBackgroundFillActive());
		// Four undos reverse the toggle, the colour, the option and the transition choice.
		undo(4);
		assertSame(BricTransitionRenderer.BLEND, tc.getTransition());
		assertEquals(Color.white, tc.getBackgroundFill());
		assertTrue(tc.isBackgroundFillActive());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void testMemberEditorsFillFlipDropFillableAndAnimate() throws Exception {
		w = FRWindowTest.open();
		VisualTreeAnimation anim = new VisualTreeAnimation(2);
		VisualCanvas canvas = new VisualCanvas(Color.white, 64, 48);
		final VisualShape s = new VisualShape(new Rectangle2D.Double(10, 10, 20, 10));
		s.setFill(Color.red);
		canvas.add(s);
		anim.addCanvas(canvas);
		show(anim, s);
		final FRWindow.FRInspector in = w.inspector;
		final JComponent[][] fill = in.gradientFillEditor.getComponents();
		onEDT(new Runnable() {
			public void run() {
				((JComboBox<Object>) fill[0][1]).setSelectedItem(SetFillAction.PAINT_TYPE_LINEAR_GRADIENT);
			}
		});
		settle();
		assertTrue(s.getFill() instanceof LinearGradientPaint);
		onEDT(new Runnable() {
			public void run() {
				((ColorWell) fill[2][1].getComponent(0)).setColor(Color.blue);
				item(in.createObjectMenu(s, null), "FRSelectionToolEditor.dropFillable.menuItem").doClick();
				in.flipEditor.getFlipHorizontalButton().doClick();
				in.flipEditor.getFlipVerticalButton().doClick();
				((JComboBox<Object>) in.objectAnimationEditor.getComponents()[0][1]).setSelectedItem("fadeIn");
			}
		});
		settle();
		// The first colour well in the third row sets the gradient's first colour.
		assertEquals(Color.blue, ((LinearGradientPaint) s.getFill()).getColors()[0]);
		assertEquals(Boolean.TRUE, s.getValue("drop fillable"));
		assertEquals(-1, s.getTransform().getScaleX(), 1e-9);
		assertEquals(-1, s.getTransform().getScaleY(), 1e-9);
		Hashtable<String, Object> seq = (Hashtable<String, Object>) s.getValue(BasicObjectAnimationSequenceEditor.SEQUENCE_KEY);
		assertEquals("fadeIn", seq.get("effect"));
		// The editor also sets relativeTime to true and the duration to 1 second along with the
		// effect.
		assertEquals(Boolean.TRUE, seq.get("relativeTime"));
		assertEquals(1f, seq.get("duration"));
		// Six undos reverse the gradient type, the colour, drop fillable, both flips and the
		// animation, leaving the red fill and an identity transform.
		undo(6);
		assertEquals(Color.red, s.getFill());
		assertNull(s.getValue("drop fillable"));
		assertTrue(s.getTransform().isIdentity());
		assertNull(s.getValue(BasicObjectAnimationSequenceEditor.SEQUENCE_KEY));
	}

	@Test
	public void testFrameBasedAnimationDelayRateAndLooping() throws Exception {
		w = FRWindowTest.open();
		File gif = File.createTempFile("anim", ".gif");
		gif.deleteOnExit();
		// A single-frame GIF is enough to get a frame-based animation member.
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "gif", gif);
		final VisualGIFAnimationMember m = new VisualGIFAnimationMember(null, gif, null);
		VisualTreeAnimation anim = new VisualTreeAnimation(2);
		VisualCanvas canvas = new VisualCanvas(Color.white, 64, 48);
		canvas.add(m);
		anim.addCanvas(canvas);
		show(anim, m);
		onEDT(new Runnable() {
			public void run() {
				((AbstractButton) w.inspector.frameBasedAnimationEditor.getComponents()[0][1]).doClick();
			}
		});
		final JSpinner delay = findInDialog(JSpinner.class);
		final JSlider rate = findInDialog(JSlider.class);
		final AbstractButton looping = findInDialog(javax.swing.JCheckBox.class);
		final boolean wasLooping = m.isLooping();
		onEDT(new Runnable() {
			public void run() {
				delay.setValue(2.0);
				rate.setValue(100);
				looping.doClick();
			}
		});
		settle();
		assertEquals(2, m.getPlaybackDelay(), 1e-6);
		// The rate slider value 100 is expected to give a rate multiplier of 4.
		assertEquals(4, m.getRateMultiplier(), 1e-6);
		assertEquals(!wasLooping, m.isLooping());
		// Three undos reverse the delay, the rate and the looping toggle.
		undo(3);
		assertEquals(1, m.getRateMultiplier(), 1e-6);
		assertEquals(wasLooping, m.isLooping());
	}

	/**
	 * Saves an orange 20 by 10 shape on its own as a document file with the given name.
	 */
	static File shapeFile(File dir, String name) throws Exception {
		VisualShape s = new VisualShape(new Rectangle2D.Double(0, 0, 20, 10));
		s.setFill(Color.orange);
		File f = new File(dir, name);
		new DocumentWriter().write(f, null, s, false);
		return f;
	}

	@Test
	public void testExportsTheSelectionAndReexportsAFolder() throws Exception {
		final File dir = File.createTempFile("shapes", "");
		dir.delete();
		dir.mkdirs();
		w = FRWindowTest.open();
		VisualTreeAnimation anim = new VisualTreeAnimation(2);
		VisualCanvas canvas = new VisualCanvas(Color.white, 64, 48);
		final VisualShape s = new VisualShape(new Rectangle2D.Double(10, 10, 20, 10));
		canvas.add(s);
		anim.addCanvas(canvas);
		show(anim, s);
		final JMenu menu = w.inspector.createObjectMenu(s, null);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// invokeLater because the export item opens a file chooser that the test fills in
				// afterwards.
				item(menu, "FRWindow.exportObject").doClick();
			}
		});
		final JFileChooser chooser = findInDialog(JFileChooser.class);
		final File out = new File(dir, "exported.snippet");
		onEDT(new Runnable() {
			public void run() {
				chooser.setSelectedFile(out);
				chooser.approveSelection();
			}
		});
		// read() returns null until the exported file can be parsed, so the loop keeps polling
		// while it is written.
		FRWindowTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return read(out) instanceof VisualShape;
			}
		});

		final File folder = new File(dir, "batch");
		folder.mkdirs();
		shapeFile(folder, "a.snippet");
		shapeFile(folder, "b.button");
		File log = new File(dir, "tool.log");
		// Runs ExportTool in a new JVM using the same Java home and class path. t4l.home points at
		// the temporary directory, and the output goes to the log.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dt4l.home=" + dir,
				"-cp", System.getProperty("java.class.path"), ExportTool.class.getName(), folder.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		// Allows up to 60 s. The process is destroyed in any case, and on a nonzero exit the log
		// text becomes the failure message.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroy();
		assertTrue(ended);
		assertEquals(new String(Files.readAllBytes(log.toPath())), 0, p.exitValue());
		// Both files must end up as .button files holding a group flagged as a button. The
		// .snippet source must be gone, while b.button is replaced in place.
		for (String name : new String[] { "a.button", "b.button" }) {
			VisualMember m = read(new File(folder, name));
			assertTrue(m instanceof VisualGroup && Boolean.TRUE.equals(m.getValue("button")));
		}
		assertTrue(!new File(folder, "a.snippet").exists());
	}

	/** Runs ExportVisualMemberEditor.main on the folder args[0], answering its dialogs; exits 1 on an uncaught throwable. */
	public static class ExportTool {
		/**
		 * A helper thread answers the dialogs ExportVisualMemberEditor.main raises on the main
		 * thread. Any uncaught throwable halts the JVM with exit code 1, so a failed answer fails
		 * the outer test.
		 */
		public static void main(final String[] args) throws Exception {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					e.printStackTrace();
					Runtime.getRuntime().halt(1);
				}
			});
			new Thread() {
				public void run() {
					try {
						// Picks the folder in the first file chooser.
						final JFileChooser chooser = findInDialog(JFileChooser.class);
						onEDT(new Runnable() {
							public void run() {
								chooser.setSelectedFile(new File(args[0]));
								chooser.approveSelection();
							}
						});
						JOptionPane ask = findInDialog(JOptionPane.class), done;
						// Answers yes to the first question; the loop then waits until a different
						// option pane appears.
						ask.setValue(JOptionPane.YES_OPTION);
						while ((done = findInDialog(JOptionPane.class)) == ask)
							Thread.sleep(50);
						for (Thread t : Thread.getAllStackTraces().keySet())
							if (t.getClass().getName().startsWith(ExportVisualMemberEditor.class.getName()))
								t.join(); // the writing threads
						done.setValue(JOptionPane.OK_OPTION);
					} catch (Exception e) {
						// Wrapping the checked exception lets it reach the uncaught handler, which
						// ends the process with code 1.
						throw new RuntimeException(e);
					}
				}
			}.start();
			ExportVisualMemberEditor.main(args);
		}
	}

	/** The member a file holds, or null if it cannot be read (yet). */
	static VisualMember read(File f) {
		// Any exception while reading becomes null, which lets callers poll a file that is still
		// being written.
		try {
			return VisualMemberFactory.get().create(f, null, null)[0];
		} catch (Exception e) {
			return null;
		}
	}
}
