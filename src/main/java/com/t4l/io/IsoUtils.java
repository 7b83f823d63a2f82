/*
 * Walks the top-level boxes of a file by their size headers, without reading any box bodies except
 * the first one's brands. Any I/O error or malformed size makes the file count as unsupported.
 */
package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the boxes (atoms) of ISO base media files: MPEG-4 movies and their relatives.
 */
public class IsoUtils {

	/** The brands of MPEG-4 and iTunes video files. */
	private static final List<String> MP4_BRANDS = Arrays.asList("isom", "iso2", "mp41", "mp42", "avc1", "M4V ",
			"M4VH", "M4VP");

	/**
	 * @return true if the file is an MPEG-4 or M4V movie: its first box is an "ftyp" box naming an
	 *         MPEG-4 or M4V brand (as its major brand or a compatible one), and a "moov" box follows
	 *         among its top-level boxes.
	 */
	public static boolean isSupportedMP4orM4V(File file) {
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				long length = in.length(), pos = 0;
				boolean mp4 = false;
				// Each box starts with a 4-byte big-endian size and a 4-byte type, so at least 8
				// bytes must remain.
				while (pos + 8 <= length) {
					in.seek(pos);
					// The mask reads the size as unsigned, so sizes of 2 GB and more stay
					// positive.
					long size = in.readInt() & 0xffffffffL;
					byte[] type = new byte[4];
					in.readFully(type);
					String name = new String(type, "ISO-8859-1");
					// A size of 1 means a 64-bit size follows the type; a size of 0 means the box
					// runs to the end of the file.
					if (size == 1)
						size = in.readLong();
					else if (size == 0)
						size = length - pos;
					// A size under 8 cannot hold its own header and would stop pos from advancing,
					// so the file is refused.
					if (size < 8)
						return false;
					if (pos == 0) {
						if (!name.equals("ftyp"))
							return false;
						// The ftyp body holds the major brand at pos+8, the minor version at
						// pos+12, then compatible brands in 4-byte steps. For a 24-byte ftyp,
						// offsets 8, 16 and 20 are checked.
						for (long p = pos + 8; p + 4 <= pos + size; p += 4) {
							if (p == pos + 12)
								continue; // the minor version
							in.seek(p);
							in.readFully(type);
							mp4 |= MP4_BRANDS.contains(new String(type, "ISO-8859-1"));
						}
					} else if (name.equals("moov")) {
						// A moov box gives the answer: true only when the ftyp named a listed
						// brand.
						return mp4;
					}
					pos += size;
				}
				return false;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
