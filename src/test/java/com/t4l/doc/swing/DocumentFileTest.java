/*
 * Builds an animation, writes it to a temporary zip with DocumentWriter and reads it back in two
 * ways. The animation has two canvases (one with an image, a shape and a text box, one inside a
 * scene) and a sound on the first audio track. One test parses the file with DocumentParser,
 * compares the two trees node by node, and then checks sizes, durations, the sound's timing and
 * one pixel. The other reads the zip with XMLZipSaxReader and checks the root element name and
 * that the two resources hold the original bytes.
 */
package com.t4l.doc.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.audio.AudioEntry;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Color;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** Saving an animation document into a zip and opening it again. */
public class DocumentFileTest {

	/** Two canvases (one with an image, a shape and a text box, one in a scene) and a sound. */
	private static VisualTreeAnimation createAnimation() throws Exception {
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		VisualCanvas c1 = new VisualCanvas(Color.white, 320, 240);
		// A cadence of 3 at a time scale of 2 gives this canvas the 1.5 second duration the parse
		// test asserts.
		c1.setCadence(3);
		c1.setTimeScale(2);
		BufferedImage bi = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(2, 3, 0xff336699);
		c1.add(new VisualImage(bi));
		c1.add(new VisualShape(new Ellipse2D.Float(10, 10, 50, 40)));
		c1.add(new VisualTextBox("Hello", false));
		anim.getVisualCanvasGroup().add(c1);
		VisualCanvasGroup scene = new VisualCanvasGroup(false);
		scene.add(new VisualCanvas(Color.blue, 320, 240));
		anim.getVisualCanvasGroup().add(scene);

		File wav = File.createTempFile("tone", ".wav");
		wav.deleteOnExit();
		// 8000 one-byte mono frames at 8000 Hz make one second of silence, which the parse test
		// reads back as the entry's duration of 1.0.
		AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000),
				AudioFileFormat.Type.WAVE, wav);
		// The entry's start time of 0.5 is asserted after parsing.
		anim.getAudioTrack(0).add(new AudioEntry(wav, 0.5, 0));
		return anim;
	}

	private static File save(VisualTreeAnimation anim) throws Exception {
		File file = File.createTempFile("animation", ".frames");
		file.deleteOnExit();
		new DocumentWriter().write(file, null, anim, false);
		return file;
	}

	/**
	 * Compares recursively: class, ID, the set of value keys, each value, then the children in
	 * order. File values and Path2D values need their own comparison, because plain equality
	 * cannot be used for them.
	 */
	private static void assertSameTree(DocumentNode expected, DocumentNode actual) throws Exception {
		assertEquals(expected.getClass(), actual.getClass());
		assertEquals(expected.getID(), actual.getID());
		assertEquals(expected.getValueKeys(), actual.getValueKeys());
		for (String key : expected.getValueKeys()) {
			Object e = expected.getValue(key), a = actual.getValue(key);
			if (e instanceof File) {
				// A file value must come back as a different file but with identical bytes.
				assertNotEquals(e, a);
				assertArrayEquals(Files.readAllBytes(((File) e).toPath()), Files.readAllBytes(((File) a).toPath()));
			} else if (e instanceof Path2D) {
				// Path2D has no value equality, so both paths are walked together, comparing each
				// segment type and its six coordinates exactly.
				PathIterator i = ((Path2D) e).getPathIterator(null), j = ((Path2D) a).getPathIterator(null);
				double[] c = new double[6], d = new double[6];
				for (; !i.isDone(); i.next(), j.next()) {
					assertEquals(i.currentSegment(c), j.currentSegment(d));
					assertArrayEquals(c, d, 0);
				}
				// The loop stops when the expected path ends, so this check catches extra segments
				// in the parsed path.
				assertTrue(j.isDone());
			} else {
				assertEquals(key, e, a);
			}
		}
		assertEquals(expected.getChildCount(), actual.getChildCount());
		for (int i = 0; i < expected.getChildCount(); i++)
			assertSameTree(expected.getChildAt(i), actual.getChildAt(i));
	}

	@Test
	public void testWrittenDocumentOpensAsEqualTree() throws Exception {
		VisualTreeAnimation anim = createAnimation();
		VisualTreeAnimation opened = (VisualTreeAnimation) new DocumentParser().parse(null, save(anim), null, false,
				false);
		assertSameTree(anim, opened);
		assertEquals(320, opened.getWidth());
		assertEquals(240, opened.getHeight());
		assertEquals(2, opened.getVisualCanvasGroup().getCanvasCount());
		assertEquals(anim.getVisualCanvasGroup().getDuration(), opened.getVisualCanvasGroup().getDuration(), 0);
		// 3 / 2 = 1.5 seconds, from the cadence and time scale set on c1.
		assertEquals(1.5f, opened.getVisualCanvasGroup().getCanvas(0).getDuration(), 0);
		AudioEntry entry = opened.getAudioTrack(0).getAudioEntry(0);
		assertEquals(0.5, entry.getStartTime(), 0);
		// The duration is computed from the resource read back, so a small tolerance is allowed.
		assertEquals(1.0, entry.getDuration(), 0.01);
		VisualImage image = (VisualImage) opened.getVisualCanvasGroup().getCanvas(0).getChildAt(0);
		assertEquals(0xff336699, image.getImage().getRGB(2, 3));
	}

	@Test
	public void testSaxReaderReadsDocumentAndResources() throws Exception {
		VisualTreeAnimation anim = createAnimation();
		File file = save(anim);
		XMLZipSaxReader reader = new XMLZipSaxReader(file, null, new String[] { "preview" }, null);
		reader.read();
		assertEquals(VisualTreeAnimation.XML_TYPE, reader.getDocumentReader().getElementName());
		reader.getDocumentReader().close();
		Map<String, URL> resources = reader.getResourceMap();
		// Exactly the image and the sound should be stored as resources.
		assertEquals(2, resources.size());
		File imageFile = ((VisualImage) anim.getVisualCanvasGroup().getCanvas(0).getChildAt(0)).getImageFile();
		File soundFile = (File) anim.getAudioTrack(0).getAudioEntry(0).getValue(AudioEntry.FILE_KEY);
		int found = 0;
		// Resources are matched by content, not by name: each URL's bytes must equal the image
		// file or the sound file, and both must be found.
		for (URL url : resources.values()) {
			byte[] bytes = Files.readAllBytes(new File(url.toURI()).toPath());
			if (java.util.Arrays.equals(bytes, Files.readAllBytes(imageFile.toPath()))
					|| java.util.Arrays.equals(bytes, Files.readAllBytes(soundFile.toPath())))
				found++;
		}
		assertEquals(2, found);
	}
}
