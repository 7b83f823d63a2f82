/*
 * Combines QuickTime movies into one file. add queues each source with its transform and start
 * time. write reads every source's atom tree and takes the largest movie timescale. For each
 * source it copies the mdat bytes into one output mdat and calls merge on each trak to move chunk
 * offsets and rebuild the edit list and track header. The collected traks get a new mvhd in front
 * and go to Atom.endMdat with the mdat start. The source trees are changed in place.
 */
package com.t4l.qt.io;

import java.awt.geom.AffineTransform;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Merges QuickTime movies into one: every track of every source is copied, shifted to the
 * source's start time by an edit list and placed by the source's transform (the track matrix).
 */
public class MovMerge {
	private final List<File> files = new ArrayList<File>();
	private final List<AffineTransform> transforms = new ArrayList<AffineTransform>();
	private final List<Double> starts = new ArrayList<Double>();

	/**
	 * Adds a source movie.
	 * @param transform where the source's tracks go; null for none.
	 * @param start when the source starts, in seconds; null or negative for 0.
	 */
	public void add(File file, AffineTransform transform, Double start) {
		files.add(file);
		// The transform is copied, so later changes to the caller's object leave the queued
		// placement alone.
		transforms.add(transform == null ? new AffineTransform() : new AffineTransform(transform));
		starts.add(start == null ? 0 : Math.max(0, start));
	}

	/** Writes the merged movie. */
	public void write(File dest) throws IOException {
		if (files.isEmpty())
			throw new IOException("No movies to merge.");
		Atom[] roots = new Atom[files.size()];
		long timescale = 1;
		for (int i = 0; i < roots.length; i++) {
			if (files.get(i) == null)
				throw new IOException("Source " + (i + 1) + " has no file.");
			roots[i] = Atom.read(files.get(i));
			if (roots[i].get("moov/mvhd") == null)
				throw new IOException(files.get(i) + " is not a QuickTime movie.");
			// The merged timescale is the largest of the sources' and at least 1; for example,
			// sources at 600 and 1000 give 1000.
			timescale = Math.max(timescale, Atom.timing(roots[i].get("moov/mvhd"))[0]);
		}
		List<Atom> moov = new ArrayList<Atom>();
		long duration = 0;
		// The highest alternate group given so far: each source's groups are moved above it, so
		// that no two sources share a group and all of them play together.
		int[] groups = { 0 };
		RandomAccessFile out = new RandomAccessFile(dest, "rw");
		try {
			long mdat = Atom.beginMdat(out);
			for (int i = 0; i < roots.length; i++) {
				// Copy each mdat; moves holds {start, end, shift} of the copied data.
				List<long[]> moves = new ArrayList<long[]>();
				RandomAccessFile in = new RandomAccessFile(files.get(i), "r");
				try {
					byte[] b = new byte[1 << 16];
					for (Atom a : roots[i].getAll("mdat")) {
						// Example: an mdat at source offset 100 with length 1000, copied while the
						// output is at 5000, gives {100, 1100, 4900}, so a chunk at 140 moves to
						// 5040.
						moves.add(new long[] { a.offset, a.offset + a.length, out.getFilePointer() - a.offset });
						in.seek(a.offset);
						for (long left = a.length; left > 0;) {
							int n = in.read(b, 0, (int) Math.min(b.length, left));
							if (n < 0)
								throw new IOException("Truncated movie: " + files.get(i));
							out.write(b, 0, n);
							left -= n;
						}
					}
				} finally {
					in.close();
				}
				Atom srcMoov = roots[i].get("moov");
				Atom mvhd = srcMoov.get("mvhd");
				long srcScale = Atom.timing(mvhd)[0];
				DataInputStream d = mvhd.in();
				// Skips the remaining mvhd fields so d sits at the movie matrix: 44 bytes for a
				// version 1 header, whose times are 64-bit, else 32.
				d.skipBytes((d.readInt() >>> 24) == 1 ? 44 : 32);
				AffineTransform place = new AffineTransform(transforms.get(i));
				place.concatenate(Atom.matrix(d));
				// base is fixed before this source's traks, so they all shift by the same amount
				// while merge raises groups[0].
				int base = groups[0];
				for (Atom trak : srcMoov.getAll("trak"))
					duration = Math.max(duration, merge(trak, moves, place,
						Math.round(starts.get(i) * timescale), timescale, srcScale, base, groups, moov));
			}
			// Until now moov holds only traks, so moov.size() + 1 is the next free track id;
			// inserting at index 0 puts mvhd first.
			moov.add(0, Atom.mvhd((int) timescale, duration, moov.size() + 1));
			Atom.endMdat(out, mdat, Atom.box("moov", moov));
		} finally {
			out.close();
		}
	}

	/**
	 * Adds to moov a copy of a source trak with the next id, a new header matrix and edit list,
	 * its alternate group (if any) moved up by base and moved chunk offsets; returns its duration.
	 * groups[0] is raised to the highest group given.
	 */
	private static long merge(Atom trak, List<long[]> moves, AffineTransform place, long start,
			long timescale, long srcScale, int base, int[] groups, List<Atom> moov) throws IOException {
		// Each chunk offset moves by the shift of the copied mdat whose byte range holds it (end
		// inclusive); an offset outside every range fails the merge.
		Atom stbl = trak.get("mdia/minf/stbl");
		long[] offsets = Atom.chunkOffsets(stbl);
		for (int i = 0; i < offsets.length; i++) {
			long[] m = null;
			for (int j = 0; j < moves.size() && m == null; j++)
				if (offsets[i] >= moves.get(j)[0] && offsets[i] <= moves.get(j)[1])
					m = moves.get(j);
			if (m == null)
				throw new IOException("Sample data outside the movie's mdat.");
			offsets[i] += m[2];
		}
		for (int i = 0; i < stbl.kids.size(); i++)
			if (stbl.kids.get(i).type.matches("stco|co64"))
				stbl.kids.set(i, Atom.chunkOffsets(offsets, offsets.length));

		List<long[]> edits = new ArrayList<long[]>();
		// Edits are {duration in merged movie units, media time, rate}; a leading empty edit
		// (media time -1) delays the track by start.
		if (start > 0)
			edits.add(new long[] { start, -1, 0x10000 });
		List<long[]> srcEdits = Atom.edits(trak);
		if (srcEdits == null) {
			long[] media = Atom.timing(trak.get("mdia/mdhd"));
			// Without an edit list the whole media plays once, its duration rescaled: for example,
			// 1200 at scale 600 becomes 2000 at 1000. The track duration is the sum of all edits.
			edits.add(new long[] { Math.round(media[1] * (double) timescale / media[0]), 0, 0x10000 });
		} else {
			for (long[] e : srcEdits)
				edits.add(new long[] { Math.round(e[0] * (double) timescale / srcScale), e[1], e[2] });
		}
		long duration = 0;
		for (long[] e : edits)
			duration += e[0];

		DataInputStream d = trak.get("tkhd").in();
		int flags = d.readInt();
		// Skips the times, the track id and the reserved bytes to reach layer, group and volume;
		// version 1 headers have 64-bit times, hence 32 rather than 20.
		d.skipBytes(((flags >>> 24) == 1 ? 32 : 20) + 8);
		short layer = d.readShort(), group = d.readShort(), volume = d.readShort();
		d.skipBytes(2);
		if (group != 0) {
			// Example: with base 2, source groups 1 and 2 become 3 and 4; group 0 stays 0.
			group = (short) (base + group);
			groups[0] = Math.max(groups[0], group);
		}
		AffineTransform m = new AffineTransform(place);
		m.concatenate(Atom.matrix(d));
		// Java evaluates arguments left to right, so the two ints after the matrix (width and
		// height in the tkhd layout) are read after Atom.matrix.
		moov.add(Atom.box("trak", Atom.tkhd(flags & 0xffffff, moov.size() + 1, duration, layer, group, volume,
			m, d.readInt(), d.readInt()), Atom.edits(edits), trak.get("mdia")));
		return duration;
	}
}
