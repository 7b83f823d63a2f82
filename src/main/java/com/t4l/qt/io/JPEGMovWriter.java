/*
 * Builds a QuickTime movie in one pass. initialize opens the file and starts an mdat.
 * addAudioTrack copies converted sound into the mdat and builds that track's atoms at once.
 * addFrame appends one JPEG per call and records its offset, size and duration. close then builds
 * the video track, writes the moov and patches the mdat size. Every method but close throws until
 * initialize has run. Track ids follow the order tracks are built, so audio tracks come before the
 * video track.
 */
package com.t4l.qt.io;

import com.t4l.animation.MovieWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Writes QuickTime movies in plain Java: a video track of JPEG frames, each shown for its own
 * duration, and a sound track for each PCM audio file, placed at its start time by an edit list.
 * Sample data goes to the file as it comes; only the sample tables stay in memory.
 */
public class JPEGMovWriter implements MovieWriter {
	/** Movie and video time units per second: durations are in milliseconds. */
	private static final int TIMESCALE = 1000;
	/**
	 * A 16.16 rate of 1.0, as Atom.fixed(1.0) gives; used in every edit.
	 */
	private static final int UNITY = 0x10000;

	private RandomAccessFile file;
	private File dest;
	/**
	 * mdat is where beginMdat put the mdat header. duration is the longest track in movie time;
	 * track raises it.
	 */
	private long mdat, duration;
	private int width, height, frames;
	private float quality;
	private final List<Atom> tracks = new ArrayList<Atom>();
	/**
	 * Parallel per-frame tables that start at 256 entries and double when full; only the first
	 * frames entries are used.
	 */
	private long[] offsets = new long[256];
	private int[] sizes = new int[256], durations = new int[256];
	private ImageWriter jpeg;
	private ImageWriteParam param;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private BufferedImage rgb;

	/** True when this Java can encode JPEG images. */
	public static boolean isPlatformSupported() {
		return ImageIO.getImageWritersByFormatName("jpeg").hasNext();
	}

	public boolean isSupportedPlatform() {
		return isPlatformSupported();
	}

	public String getOutputFileType() {
		return "mov";
	}

	public void initialize(File out, Map<String, Object> settings) throws IOException {
		// A movie that is still open is closed as cancelled, which deletes its file.
		if (file != null)
			close(true);
		// Missing or non-numeric settings fall back to 640 by 480 at quality 0.85.
		width = number(settings, KEY_WIDTH, 640).intValue();
		height = number(settings, KEY_HEIGHT, 480).intValue();
		quality = number(settings, KEY_QUALITY, .85f).floatValue();
		tracks.clear();
		duration = 0;
		frames = 0;
		dest = out;
		file = new RandomAccessFile(out, "rw");
		// Sample data goes right after the mdat header, so every offset taken from the file
		// pointer lies inside the mdat.
		mdat = Atom.beginMdat(file);
		jpeg = ImageIO.getImageWritersByFormatName("jpeg").next();
		param = jpeg.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
	}

	private static Number number(Map<String, Object> settings, String key, Number defaultValue) {
		Object value = settings == null ? null : settings.get(key);
		return value instanceof Number ? (Number) value : defaultValue;
	}

	private void check() throws IOException {
		if (file == null)
			throw new IOException("JPEGMovWriter is not initialized.");
	}

	/**
	 * Writes the audio of the file (converted to 16-bit big-endian PCM) as a sound track that
	 * starts at startMillis and holds at most endMillis - startMillis of sound.
	 */
	public void addAudioTrack(File audioFile, int startMillis, int endMillis) throws IOException {
		check();
		AudioInputStream in;
		try {
			in = AudioSystem.getAudioInputStream(audioFile);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("Unsupported audio file: " + audioFile, e);
		}
		List<Long> chunks = new ArrayList<Long>();
		List<Integer> counts = new ArrayList<Integer>();
		AudioFormat f = in.getFormat();
		// The target is 16-bit signed big-endian PCM at the source's rate and channel count.
		AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, true);
		int rate = Math.round(pcm.getSampleRate()), frameSize = pcm.getFrameSize();
		// max is the limit in sample frames: 2500 ms at 44100 Hz gives 110250.
		long max = (long) (endMillis - startMillis) * rate / 1000, total = 0;
		try {
			if (!f.matches(pcm))
				in = AudioSystem.getAudioInputStream(pcm, in);
			// Holds one second of sound per chunk: 44100 Hz stereo has 4-byte frames, so the
			// buffer is 176400 bytes.
			byte[] chunk = new byte[rate * frameSize];
			while (total < max) {
				// Reads until the bytes wanted arrive or the stream ends. A partial frame is cut
				// off, and an empty read ends the track.
				int want = (int) Math.min(chunk.length, (max - total) * frameSize), n = 0, k = 0;
				while (n < want && (k = in.read(chunk, n, want - n)) != -1)
					n += k;
				n -= n % frameSize;
				if (n == 0)
					break;
				// The chunk starts where the file pointer stands, at the end of the mdat so far.
				chunks.add(file.getFilePointer());
				file.write(chunk, 0, n);
				counts.add(n / frameSize);
				total += n / frameSize;
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Unsupported audio format: " + f, e);
		} finally {
			in.close();
		}
		// A file with no sound adds no track, but its stream has still been closed.
		if (total == 0)
			return;
		List<Object> stsc = new ArrayList<Object>(Arrays.asList((Object) 0, 0));
		long[] offs = new long[chunks.size()];
		for (int i = 0; i < offs.length; i++) {
			offs[i] = chunks.get(i);
			// stsc lists only chunks whose sample count differs from the chunk before. Counts of
			// 44100, 44100 and 22050 give entries for chunks 1 and 3.
			if (i == 0 || !counts.get(i).equals(counts.get(i - 1)))
				stsc.addAll(Arrays.asList((Object) (i + 1), counts.get(i), 1));
		}
		// Replaces the placeholder entry count: 8 values minus the 2 header values, at 3 values
		// per entry, gives 2.
		stsc.set(1, (stsc.size() - 2) / 3);
		List<long[]> edits = new ArrayList<long[]>();
		// A start delay becomes an empty edit with media time -1, so the sound begins at
		// startMillis.
		if (startMillis > 0)
			edits.add(new long[] { startMillis, -1, UNITY });
		// The media edit is the sound's length in movie milliseconds: 110250 frames at 44100 Hz
		// give 2500.
		edits.add(new long[] { Math.round(total * (double) TIMESCALE / rate), 0, UNITY });
		// Each sample frame lasts one unit of a media timescale equal to the rate, and stsz gives
		// them all size 1. The 36-byte stsd entry stores the rate as 16.16. For rates of 32768 and
		// up this passes the int range, but the cast keeps the low 32 bits, which hold the
		// unsigned value.
		tracks.add(track(edits, (short) 0x100, 0, 0, "soun", Atom.leaf("smhd", 0, 0), rate, total,
			Atom.leaf("stsd", 0, 1, 36, "twos", new byte[6], (short) 1, 0, 0, (short) pcm.getChannels(),
				(short) 16, 0, Atom.fixed(rate)),
			Atom.leaf("stts", 0, 1, (int) total, 1),
			Atom.leaf("stsc", stsc.toArray()),
			Atom.leaf("stsz", 0, 1, (int) total),
			Atom.chunkOffsets(offs, offs.length)));
	}

	/** The video track is written at close from the frames added; nothing to do before them. */
	public void addVideoTrack() throws IOException {
		check();
	}

	/** Adds a frame shown for durationMillis; images of another size are scaled to the movie's. */
	public void addFrame(BufferedImage image, int durationMillis, Map<String, Object> settings) throws IOException {
		check();
		int t = image.getType();
		// Other pixel types or sizes are redrawn into a reused RGB image, stretched to the movie's
		// size without keeping proportions.
		if ((t != BufferedImage.TYPE_INT_RGB && t != BufferedImage.TYPE_3BYTE_BGR)
				|| image.getWidth() != width || image.getHeight() != height) {
			if (rgb == null || rgb.getWidth() != width || rgb.getHeight() != height)
				rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setColor(Color.black);
			// The black fill comes first, so transparent parts of the source come out black rather
			// than showing pixels left from the previous frame.
			g.fillRect(0, 0, width, height);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			image = rgb;
		}
		buffer.reset();
		MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(buffer);
		jpeg.setOutput(out);
		jpeg.write(null, new IIOImage(image, null, null), param);
		// Closing flushes the encoded bytes into buffer before its size is read.
		out.close();
		if (frames == offsets.length) {
			offsets = Arrays.copyOf(offsets, frames * 2);
			sizes = Arrays.copyOf(sizes, frames * 2);
			durations = Arrays.copyOf(durations, frames * 2);
		}
		offsets[frames] = file.getFilePointer();
		sizes[frames] = buffer.size();
		// A zero or negative duration becomes 1 ms, so every frame takes some movie time.
		durations[frames++] = Math.max(1, durationMillis);
		file.write(buffer.toByteArray());
	}

	/** Finishes the movie, or deletes it if cancelled. */
	public void close(boolean cancelled) throws IOException {
		if (file == null)
			return;
		try {
			if (!cancelled) {
				if (frames > 0)
					tracks.add(videoTrack());
				List<Atom> moov = new ArrayList<Atom>(tracks);
				// mvhd goes first, and it is built after videoTrack because track raises duration.
				// The next track id follows the last track.
				moov.add(0, Atom.mvhd(TIMESCALE, duration, tracks.size() + 1));
				Atom.endMdat(file, mdat, Atom.box("moov", moov));
			}
		} finally {
			// Cleanup runs even when writing the moov fails; the file is deleted only when
			// cancelled.
			file.close();
			file = null;
			jpeg.dispose();
			if (cancelled)
				dest.delete();
		}
	}

	private Atom videoTrack() throws IOException {
		List<Object> stts = new ArrayList<Object>(Arrays.asList((Object) 0, 0));
		List<Object> stsz = new ArrayList<Object>(Arrays.asList((Object) 0, 0, frames));
		long total = 0;
		for (int i = 0; i < frames; i++) {
			// Run-length codes the durations: 40, 40, 40 and 100 ms give the entries (3, 40) and
			// (1, 100).
			if (i > 0 && durations[i] == durations[i - 1])
				stts.set(stts.size() - 2, (Integer) stts.get(stts.size() - 2) + 1);
			else
				stts.addAll(Arrays.asList((Object) 1, durations[i]));
			stsz.add(sizes[i]);
			total += durations[i];
		}
		// The entry count: 6 values over 2 per entry, minus the header pair, gives 2.
		stts.set(1, stts.size() / 2 - 1);
		List<long[]> edits = new ArrayList<long[]>();
		edits.add(new long[] { total, 0, UNITY });
		// Every frame is its own chunk, since stsc gives one sample per chunk, so the chunk
		// offsets are the frame offsets. The 86-byte jpeg stsd entry stores the quality scaled to
		// at most 1023, which is 870 for 0.85.
		return track(edits, (short) 0, width, height, "vide",
			Atom.leaf("vmhd", 1, (short) 0x40, (short) 0x8000, (short) 0x8000, (short) 0x8000), TIMESCALE, total,
			Atom.leaf("stsd", 0, 1, 86, "jpeg", new byte[6], (short) 1, 0, "appl", 0,
				Math.min(1023, (int) (quality * 1024)), (short) width, (short) height, 0x480000, 0x480000, 0,
				(short) 1, Atom.pascal("Photo - JPEG", 32), (short) 24, (short) -1),
			Atom.leaf("stts", stts.toArray()),
			Atom.leaf("stsc", 0, 1, 1, 1, 1),
			Atom.leaf("stsz", stsz.toArray()),
			Atom.chunkOffsets(offsets, frames));
	}

	/** A trak whose duration is the sum of its edits; its id is its place among the tracks. */
	private Atom track(List<long[]> edits, short volume, int w, int h, String handler, Atom mediaHeader,
			int timescale, long mediaDuration, Atom... stbl) throws IOException {
		// A track's length in movie time is the sum of its edits. A 500 ms empty edit plus 2500 ms
		// of sound gives 3000.
		long d = 0;
		for (long[] e : edits)
			d += e[0];
		duration = Math.max(duration, d);
		String name = handler.equals("vide") ? "Video Media Handler" : "Sound Media Handler";
		// The id is tracks.size() + 1 when this is called, so a track must be built before it is
		// added, and ids run 1, 2, 3 in order. Width and height are passed as 16.16 values.
		return Atom.box("trak",
			Atom.tkhd(0xf, tracks.size() + 1, d, (short) 0, (short) 0, volume, new AffineTransform(), w << 16, h << 16),
			Atom.edits(edits),
			Atom.box("mdia",
				Atom.leaf("mdhd", 0, Atom.now(), Atom.now(), timescale, (int) mediaDuration, (short) 0, (short) 0),
				Atom.leaf("hdlr", 0, "mhlr", handler, 0, 0, 0, Atom.pascal(name, name.length() + 1)),
				Atom.box("minf", mediaHeader,
					Atom.leaf("hdlr", 0, "dhlr", "alis", 0, 0, 0, Atom.pascal("Alias Data Handler", 19)),
					Atom.box("dinf", Atom.leaf("dref", 0, 1, 12, "alis", 1)),
					Atom.box("stbl", stbl))));
	}
}
