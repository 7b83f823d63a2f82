package com.t4l.qt.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.util.List;

import org.junit.Test;

public class MovMergeTest {

	private static File movie(int millis) throws Exception {
		File f = File.createTempFile("source", ".mov");
		JPEGMovWriter w = new JPEGMovWriter();
		w.initialize(f, null);
		w.addVideoTrack();
		w.addFrame(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), millis, null);
		w.close(false);
		return f;
	}

	@Test
	public void testSourcesAreShiftedAndPlaced() throws Exception {
		File a = movie(1000), b = movie(3000), out = File.createTempFile("merged", ".mov");
		MovMerge merge = new MovMerge();
		merge.add(a, new AffineTransform(), 0.0);
		merge.add(b, AffineTransform.getTranslateInstance(30, 40), 2.0);
		merge.write(out);

		Atom root = Atom.read(out), moov = root.get("moov");
		List<Atom> traks = moov.getAll("trak");
		assertEquals(2, traks.size());
		assertEquals(5000, Atom.timing(moov.get("mvhd"))[1]);
		assertEquals(1, Atom.edits(traks.get(0)).size());
		assertArrayEquals(new long[] { 2000, -1, 0x10000 }, Atom.edits(traks.get(1)).get(0));
		assertArrayEquals(new long[] { 3000, 0, 0x10000 }, Atom.edits(traks.get(1)).get(1));
		DataInputStream tkhd = traks.get(1).get("tkhd").in();
		tkhd.skipBytes(40);
		assertEquals(AffineTransform.getTranslateInstance(30, 40), Atom.matrix(tkhd));
		// b's frame, first in its mdat, is copied after all of a's sample data
		assertEquals(root.get("mdat").offset + Atom.read(a).get("mdat").length,
			Atom.chunkOffsets(traks.get(1).get("mdia/minf/stbl"))[0]);
		a.delete();
		b.delete();
		out.delete();
	}
}
