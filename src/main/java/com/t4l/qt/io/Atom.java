/*
 * Models QuickTime atoms as a tree. read parses a file into the tree and leaves sample-data atoms
 * in the file as an offset and a length. The static builders assemble new trees, and write
 * serializes them with 32-bit sizes. JPEGMovWriter streams samples between beginMdat and endMdat,
 * then appends a moov built here. edits, timing and chunkOffsets decode version 0 and version 1
 * payloads from loaded leaves.
 */
package com.t4l.qt.io;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One QuickTime atom: a container with children, a leaf with its payload in memory, or (for
 * mdat and free space) a leaf whose payload stays in the file at <code>offset</code>.
 * Reads and writes the atoms that JPEGMovWriter and MovMerge share.
 */
class Atom {
	/**
	 * Types read recursively into kids. Every type outside CONTAINERS and UNLOADED has its payload
	 * loaded into data.
	 */
	static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "edts", "dinf");
	/**
	 * Types whose payload may be large and is left in the file; read sets only offset and length
	 * for them.
	 */
	static final List<String> UNLOADED = Arrays.asList("mdat", "free", "skip", "wide");
	/** Seconds from 1904 (QuickTime's epoch) to 1970. */
	static final long EPOCH = 2082844800L;

	final String type;
	/**
	 * read sets exactly one of kids and data for a loaded atom, and neither for an UNLOADED one.
	 * The builders likewise set kids for a box and data for a leaf.
	 */
	List<Atom> kids;
	byte[] data;
	/**
	 * Where the payload starts in the file, just past the header, and its size without the header;
	 * only read sets these.
	 */
	long offset, length;

	Atom(String type) {
		this.type = type;
	}

	/** Reads the atoms of a file; the result is a nameless container holding the top-level atoms. */
	static Atom read(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			Atom root = new Atom("");
			root.kids = read(f, 0, f.length());
			return root;
		} finally {
			f.close();
		}
	}

	static List<Atom> read(RandomAccessFile f, long pos, long end) throws IOException {
		List<Atom> list = new ArrayList<Atom>();
		// Stops when fewer than 8 bytes remain, so trailing bytes too short for a header are
		// ignored.
		while (pos + 8 <= end) {
			f.seek(pos);
			// The 32-bit size is unsigned, so values above 2^31 stay positive.
			long size = f.readInt() & 0xffffffffL;
			byte[] t = new byte[4];
			f.readFully(t);
			Atom a = new Atom(new String(t, "ISO-8859-1"));
			int header = 8;
			// Size 1 means a 64-bit size follows the type, giving a 16-byte header. Size 0 means
			// the atom runs to the end of its enclosing range.
			if (size == 1) {
				size = f.readLong();
				header = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			// Rejects sizes smaller than their own header or reaching past the parent. Since every
			// accepted size is at least 8, the loop always advances.
			if (size < header || pos + size > end)
				throw new IOException("Bad atom '" + a.type + "' at " + pos);
			// For example, an atom at pos 100 with a 64-bit size of 1000 gets offset 116 and
			// length 984.
			a.offset = pos + header;
			a.length = size - header;
			if (CONTAINERS.contains(a.type)) {
				a.kids = read(f, a.offset, pos + size);
			} else if (!UNLOADED.contains(a.type)) {
				// After the header reads the file pointer already stands at offset, so readFully
				// takes the payload directly.
				a.data = new byte[(int) a.length];
				f.readFully(a.data);
			}
			list.add(a);
			pos += size;
		}
		return list;
	}

	/** The first atom along a path of types such as "mdia/minf/stbl", or null. */
	Atom get(String path) {
		// Walks one level per path segment, taking the first child of each type. A leaf on the
		// way, or a missing type, yields null.
		Atom a = this;
		for (String t : path.split("/")) {
			Atom next = null;
			for (int i = 0; a.kids != null && i < a.kids.size() && next == null; i++)
				if (a.kids.get(i).type.equals(t))
					next = a.kids.get(i);
			if (next == null)
				return null;
			a = next;
		}
		return a;
	}

	List<Atom> getAll(String t) {
		List<Atom> list = new ArrayList<Atom>();
		// Looks at direct children only, in file order; this atom must have kids.
		for (Atom a : kids)
			if (a.type.equals(t))
				list.add(a);
		return list;
	}

	DataInputStream in() {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	long size() {
		// Every atom written here gets an 8-byte header. The total is summed recursively, so a
		// moov's size includes all of its tracks.
		long size = 8 + (data == null ? 0 : data.length);
		if (kids != null)
			for (Atom a : kids)
				size += a.size();
		return size;
	}

	void write(DataOutputStream out) throws IOException {
		out.writeInt((int) size());
		out.writeBytes(type);
		if (data != null)
			out.write(data);
		if (kids != null)
			for (Atom a : kids)
				a.write(out);
	}

	byte[] toBytes() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		write(new DataOutputStream(b));
		return b.toByteArray();
	}

	static Atom box(String type, List<Atom> kids) {
		Atom a = new Atom(type);
		a.kids = new ArrayList<Atom>(kids);
		return a;
	}

	static Atom box(String type, Atom... kids) {
		return box(type, Arrays.asList(kids));
	}

	/**
	 * A leaf whose payload is the given fields in order, big-endian: Integer 4 bytes, Short 2,
	 * Long 8, byte[] as is, String as its characters (a four-character code).
	 */
	static Atom leaf(String type, Object... fields) throws IOException {
		// Integer literals box as Integer, so a two-byte field must be passed with a short cast. A
		// field of any other type must be a String, or the cast fails.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (Object o : fields) {
			if (o instanceof Integer) out.writeInt((Integer) o);
			else if (o instanceof Short) out.writeShort((Short) o);
			else if (o instanceof Long) out.writeLong((Long) o);
			else if (o instanceof byte[]) out.write((byte[]) o);
			else out.writeBytes((String) o);
		}
		Atom a = new Atom(type);
		a.data = b.toByteArray();
		return a;
	}

	/** A Pascal string padded to the given length. */
	static byte[] pascal(String s, int len) {
		byte[] b = new byte[len];
		// Byte 0 holds the length, capped so the text fits after it, and the rest stays zero.
		// pascal("Photo - JPEG", 32) gives 12, then the 12 characters, then 19 zeros.
		b[0] = (byte) Math.min(s.length(), len - 1);
		for (int i = 0; i < b[0]; i++)
			b[i + 1] = (byte) s.charAt(i);
		return b;
	}

	static int now() {
		// Seconds since 1904, cast to int so that the unsigned 32-bit field keeps its bits.
		return (int) (System.currentTimeMillis() / 1000 + EPOCH);
	}

	static int fixed(double d) {
		// 16.16 fixed point: fixed(1.0) is 0x10000 and fixed(0.5) is 0x8000.
		return (int) Math.round(d * 65536);
	}

	/** A transform as a QuickTime matrix {a b u, c d v, x y w}, with x' = a*x + c*y + tx. */
	static byte[] matrix(AffineTransform t) throws IOException {
		// Serializes nine ints through a nameless leaf and keeps only its 36-byte payload.
		// AffineTransform's shearY becomes QuickTime's b and its shearX becomes c.
		return leaf("", fixed(t.getScaleX()), fixed(t.getShearY()), 0, fixed(t.getShearX()),
			fixed(t.getScaleY()), 0, fixed(t.getTranslateX()), fixed(t.getTranslateY()), 0x40000000).data;
	}

	static AffineTransform matrix(DataInput in) throws IOException {
		double[] m = new double[9];
		for (int i = 0; i < 9; i++)
			m[i] = in.readInt() / 65536.0;
		// Drops the u, v and w entries. The AffineTransform constructor takes scaleX, shearY,
		// shearX, scaleY, tx and ty, which match a, b, c, d, x and y.
		return new AffineTransform(m[0], m[1], m[3], m[4], m[6], m[7]);
	}

	static Atom mvhd(int timescale, long duration, int nextTrackID) throws IOException {
		// A 100-byte payload: version and flags, creation and modification times, timescale,
		// duration, a rate of fixed 1.0, a 2-byte field, 10 zero bytes, the 36-byte matrix, 24
		// zero bytes, then the next track id.
		return leaf("mvhd", 0, now(), now(), timescale, (int) duration, 0x10000, (short) 0x100,
			new byte[10], matrix(new AffineTransform()), new byte[24], nextTrackID);
	}

	/** Track header, version 0; flags 0xf: enabled and in the movie, preview and poster. */
	static Atom tkhd(int flags, int id, long duration, short layer, short altGroup, short volume,
			AffineTransform m, int width, int height) throws IOException {
		// flags carries the version in its top byte, which is 0 here. width and height must
		// already be 16.16 values, as JPEGMovWriter's w << 16.
		return leaf("tkhd", flags, now(), now(), id, 0, (int) duration, new byte[8], layer, altGroup,
			volume, (short) 0, matrix(m), width, height);
	}

	/** An edts atom; each edit is {duration in movie time, media time (-1: empty), rate 16.16}. */
	static Atom edits(List<long[]> edits) throws IOException {
		// Starts with a version-and-flags of 0 and the entry count. Every value is written as a
		// 4-byte int, so the table is always version 0.
		List<Object> f = new ArrayList<Object>(Arrays.asList((Object) 0, edits.size()));
		for (long[] e : edits) {
			f.add((int) e[0]);
			f.add((int) e[1]);
			f.add((int) e[2]);
		}
		return box("edts", leaf("elst", f.toArray()));
	}

	/** The edits of a track's edts/elst (version 0 or 1), or null if it has none. */
	static List<long[]> edits(Atom trak) throws IOException {
		Atom elst = trak.get("edts/elst");
		if (elst == null)
			return null;
		DataInputStream in = elst.in();
		// The version is the top byte of the first int.
		boolean v1 = (in.readInt() >>> 24) == 1;
		List<long[]> list = new ArrayList<long[]>();
		// Version 1 widens the duration and media time to 8 bytes, while the rate stays 4. In
		// version 0 the duration is read unsigned but the media time signed, so an empty edit's -1
		// survives.
		for (int i = in.readInt(); i > 0; i--)
			list.add(new long[] { v1 ? in.readLong() : in.readInt() & 0xffffffffL,
				v1 ? in.readLong() : in.readInt(), in.readInt() });
		return list;
	}

	/** {timescale, duration} of an mvhd or mdhd atom, version 0 or 1. */
	static long[] timing(Atom hd) throws IOException {
		DataInputStream in = hd.in();
		boolean v1 = (in.readInt() >>> 24) == 1;
		// Skips the creation and modification times, 4 bytes each in version 0 and 8 in version 1,
		// to reach the timescale.
		in.skipBytes(v1 ? 16 : 8);
		return new long[] { in.readInt(), v1 ? in.readLong() : in.readInt() & 0xffffffffL };
	}

	/** The chunk offsets of a stbl (stco or co64). */
	static long[] chunkOffsets(Atom stbl) throws IOException {
		Atom a = stbl.get("stco");
		boolean wide = a == null;
		// Falls back to co64 only when there is no stco. The first int, version and flags, is
		// skipped before the count.
		DataInputStream in = (wide ? stbl.get("co64") : a).in();
		in.readInt();
		long[] offsets = new long[in.readInt()];
		for (int i = 0; i < offsets.length; i++)
			offsets[i] = wide ? in.readLong() : in.readInt() & 0xffffffffL;
		return offsets;
	}

	/** Chunk offsets as stco, or co64 when one passes 4 GB. */
	static Atom chunkOffsets(long[] offsets, int n) throws IOException {
		boolean wide = false;
		for (int i = 0; i < n; i++)
			wide |= offsets[i] > 0xffffffffL;
		List<Object> f = new ArrayList<Object>(Arrays.asList((Object) 0, n));
		for (int i = 0; i < n; i++)
			f.add(wide ? (Object) offsets[i] : (Object) (int) offsets[i]);
		return leaf(wide ? "co64" : "stco", f.toArray());
	}

	/** Writes a QuickTime ftyp and the header of an mdat with a 64-bit size; returns its start. */
	static long beginMdat(RandomAccessFile f) throws IOException {
		// Truncates the file first, so whatever it held is lost.
		f.setLength(0);
		f.write(leaf("ftyp", "qt  ", 0x20050300, "qt  ").toBytes());
		long start = f.getFilePointer();
		// Size 1 selects the 64-bit size that follows. The value 16 covers only the header until
		// endMdat rewrites it, which lets the mdat grow past 4 GB.
		f.writeInt(1);
		f.writeBytes("mdat");
		f.writeLong(16);
		return start;
	}

	/** Sets the size of the mdat begun at start to reach the current end and appends the moov. */
	static void endMdat(RandomAccessFile f, long start, Atom moov) throws IOException {
		// Must be called with only sample data written since beginMdat. The size runs from start
		// to the end: with the 20-byte ftyp, start is 20, and 1000 sample bytes give 1036 - 20 =
		// 1016.
		long end = f.length();
		f.seek(start + 8);
		f.writeLong(end - start);
		f.seek(end);
		f.write(moov.toBytes());
	}
}
