/*
 * Drives the movie merge window as a user would and checks the merged movie's tracks. movie writes
 * a source with one sound and one frame of the same length and patches the sound track's alternate
 * group to 1; fill selects a row, browses to a source through the file dialog, waits for the row
 * to show the file's name and types into the text fields in order. The test merges a 1 s movie at
 * time 0 with a 3 s movie started at 2 s and moved by 30, 40, then reads the output's atoms.
 */
package com.t4l.qt.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.qt.io.swing.MovMergeFrame;
import com.t4l.swing.pm.PowerMenuOpenPanelTest;

import java.awt.FileDialog;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The movie merge tool's window (run under a display). */
public class MovMergeTest {
	/**
	 * The merge window, made on the event thread by the test and used by click and fill.
	 */
	MovMergeFrame f;

	/** A movie of one frame and a sound track (in alternate group 1, as other programs write it) as long. */
	private static File movie(int millis) throws Exception {
		File f = File.createTempFile("source", ".mov"), wav = File.createTempFile("sound", ".wav");
		// 8 × millis bytes of 8-bit mono at 8000 Hz last millis ms; 1000 ms is 8000 bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8 * millis]), new AudioFormat(8000, 8, 1, true,
			false), 8 * millis), AudioFileFormat.Type.WAVE, wav);
		JPEGMovWriter w = new JPEGMovWriter();
		// Null settings leave the writer's own defaults.
		w.initialize(f, null);
		w.addAudioTrack(wav, 0, millis);
		w.addVideoTrack();
		w.addFrame(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), millis, null);
		w.close(false);
		wav.delete();
		RandomAccessFile file = new RandomAccessFile(f, "rw");
		// The sound track was added first, so it is the first trak; byte 34 of the tkhd body is
		// the alternate group, after version and flags, two times, the track id, a reserved word,
		// the duration, eight reserved bytes and the layer, the same place group reads.
		file.seek(Atom.read(f).get("moov/trak/tkhd").offset + 34);
		file.writeShort(1);
		file.close();
		return f;
	}

	/** The alternate group of a trak. */
	private static short group(Atom trak) throws Exception {
		DataInputStream tkhd = trak.get("tkhd").in();
		tkhd.skipBytes(34);
		return tkhd.readShort();
	}

	static Window waitFor(Callable<Window> c) throws Exception {
		Window w;
		// Polls every 50 ms for up to 15 s and returns the first non-null result.
		for (long end = System.currentTimeMillis() + 15000; (w = c.call()) == null; Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
		return w;
	}

	/**
	 * Returns the first showing window of the given type, waiting until one appears.
	 */
	static Window showing(final Class<? extends Window> type) throws Exception {
		return waitFor(new Callable<Window>() {
			public Window call() {
				for (Window d : Window.getWindows())
					if (type.isInstance(d) && d.isShowing())
						return d;
				return null;
			}
		});
	}

	/** Clicks the button with this text in the frame; the click runs later, as it may wait in a dialog. */
	void click(final String text) {
		// Posted with invokeLater rather than invokeAndWait, since the click may open a modal
		// dialog and block the event thread until the test answers it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (AbstractButton b : PowerMenuOpenPanelTest.find(f, AbstractButton.class))
					if (text.equals(b.getText()))
						b.doClick();
			}
		});
	}

	/** Picks this file in the file dialog showing. */
	static void pick(File file) throws Exception {
		FileDialog d = (FileDialog) showing(FileDialog.class);
		// The directory is given with a trailing separator; hiding the dialog ends its modal wait
		// with this file chosen.
		d.setDirectory(file.getParent() + File.separator);
		d.setFile(file.getName());
		d.setVisible(false);
	}

	/** Selects a row and fills its source, start time and transform the way a user does. */
	void fill(final int row, final File file, final String... texts) throws Exception {
		final JList list = PowerMenuOpenPanelTest.find(f, JList.class).get(0);
		// Waits until the list has the row, since a row added by a posted click may not exist yet.
		waitFor(new Callable<Window>() {
			public Window call() {
				return list.getModel().getSize() > row ? f : null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list.setSelectedIndex(row);
			}
		});
		click("Browse...");
		pick(file);
		// The row's label shows the file's name once the source has been read, so the fields are
		// filled only after that.
		waitFor(new Callable<Window>() {
			public Window call() {
				for (JLabel l : PowerMenuOpenPanelTest.find(f, JLabel.class))
					if (file.getName().equals(l.getText()))
						return f;
				return null;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				List<JTextField> fields = PowerMenuOpenPanelTest.find(f, JTextField.class);
				// Fields are filled in the order they are found, so texts must follow the window's
				// layout.
				for (int i = 0; i < texts.length; i++)
					fields.get(i).setText(texts[i]);
			}
		});
	}

	@Test
	public void testCreateMergesTheRows() throws Exception {
		File a = movie(1000), b = movie(3000), out = File.createTempFile("merged", ".mov");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f = new MovMergeFrame();
				f.pack();
				f.setVisible(true);
			}
		});
		fill(0, a);
		click("Add");
		// The second row starts at 2.0 s; its last six fields are the transform, and the output's
		// matrix shows 30 and 40 taken as the translation.
		fill(1, b, "2.0", "1", "0", "30", "0", "1", "40");
		click("Create...");
		pick(out);
		// The finished message is the first showing JDialog; its OK is pressed so the window can
		// be disposed.
		final JDialog finished = (JDialog) showing(JDialog.class);
		assertEquals("Finished", finished.getTitle());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (AbstractButton b : PowerMenuOpenPanelTest.find(finished, AbstractButton.class))
					if ("OK".equals(b.getText()))
						b.doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f.dispose();
			}
		});

		Atom root = Atom.read(out), moov = root.get("moov");
		List<Atom> traks = moov.getAll("trak");
		// each source's sound, then its frame
		assertEquals(4, traks.size());
		// The merged movie ends when b does: 2000 ms start plus 3000 ms.
		assertEquals(5000, Atom.timing(moov.get("mvhd"))[1]);
		// a starts at 0, so its frame needs no empty edit.
		assertEquals(1, Atom.edits(traks.get(1)).size());
		// b's frame waits 2000 ms of empty time, then plays 3000 ms from its start at rate 1.0.
		assertArrayEquals(new long[] { 2000, -1, 0x10000 }, Atom.edits(traks.get(3)).get(0));
		assertArrayEquals(new long[] { 3000, 0, 0x10000 }, Atom.edits(traks.get(3)).get(1));
		DataInputStream tkhd = traks.get(3).get("tkhd").in();
		// The matrix begins 40 bytes into the tkhd body, after the alternate group, volume and a
		// reserved word.
		tkhd.skipBytes(40);
		assertEquals(AffineTransform.getTranslateInstance(30, 40), Atom.matrix(tkhd));
		// b's sound, first in its mdat, is copied after all of a's sample data
		assertEquals(root.get("mdat").offset + Atom.read(a).get("mdat").length,
			Atom.chunkOffsets(traks.get(2).get("mdia/minf/stbl"))[0]);
		// the two sounds play together: their alternate groups differ
		assertEquals(1, group(traks.get(0)));
		// Both sources' sounds were written in group 1; b's is moved to 2 so the merged movie
		// doesn't treat them as alternatives.
		assertEquals(2, group(traks.get(2)));
		a.delete();
		b.delete();
		out.delete();
	}
}
