/*
 * Writes a small movie with JPEGMovWriter, a sound track then a video track of three frames, and
 * reads its atoms back to check the tracks' timing and edits. Atom.timing returns a time scale and
 * duration, and Atom.edits the entries of a track's edit list.
 */
package com.t4l.qt.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class JPEGMovWriterTest {

	@Test
	public void testFramesAndSoundAreWrittenAsTracks() throws Exception {
		File wav = File.createTempFile("sound", ".wav"), mov = File.createTempFile("movie", ".mov");
		// 64000 bytes of 16-bit stereo are 16000 frames, which at 8000 Hz is 2 s of silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000 * 4]),
			new AudioFormat(8000, 16, 2, true, false), 16000), AudioFileFormat.Type.WAVE, wav);
		JPEGMovWriter w = new JPEGMovWriter();
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("width", 64);
		settings.put("height", 48);
		w.initialize(mov, settings);
		// The track's assertions show the sound placed to start at 500 ms and the movie to end at
		// 1700 ms.
		w.addAudioTrack(wav, 500, 1700);
		w.addVideoTrack();
		// The frames last 100 + 100 + 200 = 400 ms.
		for (int ms : new int[] { 100, 100, 200 })
			w.addFrame(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), ms, null);
		w.close(false);

		Atom moov = Atom.read(mov).get("moov");
		List<Atom> traks = moov.getAll("trak");
		assertEquals(2, traks.size());
		assertEquals(1700, Atom.timing(moov.get("mvhd"))[1]);
		// At a time scale of 8000 the sound lasts 9600 / 8000 = 1.2 s, which is 1700 − 500 ms.
		assertArrayEquals(new long[] { 8000, 9600 }, Atom.timing(traks.get(0).get("mdia/mdhd")));
		// Read as duration, media time and rate, as in a QuickTime edit list: 500 ms of empty time
		// (media time −1) at rate 1.0, 0x10000 in 16.16 fixed point.
		assertArrayEquals(new long[] { 500, -1, 0x10000 }, Atom.edits(traks.get(0)).get(0));
		// Then 1200 ms of the sound from its start.
		assertArrayEquals(new long[] { 1200, 0, 0x10000 }, Atom.edits(traks.get(0)).get(1));
		// The video's time scale is milliseconds and its duration the 400 ms of frames.
		assertArrayEquals(new long[] { 1000, 400 }, Atom.timing(traks.get(1).get("mdia/mdhd")));
		// One chunk per frame.
		assertEquals(3, Atom.chunkOffsets(traks.get(1).get("mdia/minf/stbl")).length);
		wav.delete();
		mov.delete();
	}
}
