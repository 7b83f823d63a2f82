/*
 * Checks that three private filters of Frames repair a saved document while it is parsed. It reads
 * them by reflection and registers them with DocumentNodeFactory, writes a document with an
 * oversized shape, an empty scene and a zero-length audio clip, and parses it back. The opened
 * document has lost all three, while the shape of allowed size stays.
 */
package com.t4l.frames;

import static org.junit.Assert.assertEquals;

import com.t4l.audio.AudioEntry;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.doc.swing.DocumentWriter;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.deprecated.DeprecationFilter;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class FramesDeprecationFiltersTest {

	@Test
	public void testFiltersMendADocumentAsItIsOpened() throws Exception {
		// Each name is a private static no-argument method of Frames that returns a
		// DeprecationFilter; invoke(null) works because the methods are static.
		for (String name : new String[] { "getMonstrousImageFilter", "getEmptySceneFilter", "getEmptyAudioFilter" }) {
			Method m = Frames.class.getDeclaredMethod(name);
			m.setAccessible(true);
			DocumentNodeFactory.addDeprecationFilter((DeprecationFilter) m.invoke(null));
		}

		File silence = File.createTempFile("silence", ".wav");
		// 8000 Hz, 16-bit, mono, signed, little-endian; zero frames make a valid WAV with no
		// samples.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[0]), format, 0),
				AudioFileFormat.Type.WAVE, silence);
		VisualTreeAnimation anim = new VisualTreeAnimation(1);
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 100);
		// Widths 5001 then 5000, both 5000 high: only the first is expected to be removed, so 5000
		// is the largest width kept.
		for (int width = 5001; width >= 5000; width--) {
			VisualShape shape = new VisualShape(new Rectangle(0, 0, width, 5000));
			shape.setStrokeActive(false);
			canvas.add(shape);
		}
		anim.addCanvas(canvas);
		anim.getVisualCanvasGroup().add(new VisualCanvasGroup(true));
		anim.getAudioTrack(0).add(new AudioEntry(silence, 0, 1));
		File file = File.createTempFile("filters", ".frames");
		new DocumentWriter().write(file, null, anim, false);

		VisualTreeAnimation opened = (VisualTreeAnimation) new DocumentParser().parse(null, file, null, false, true);
		// The empty group is gone, which leaves only the canvas.
		assertEquals(1, opened.getVisualCanvasGroup().getChildCount());
		assertEquals(1, opened.getVisualCanvasGroup().getCanvas(0).getChildCount());
		assertEquals(5000, ((VisualShape) opened.getVisualCanvasGroup().getCanvas(0).getChildAt(0)).getWidth());
		assertEquals(0, opened.getAudioTrack(0).getAudioEntryCount());
	}
}
