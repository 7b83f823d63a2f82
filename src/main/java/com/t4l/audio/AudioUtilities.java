/*
 * Wraps javax.sound for three jobs: checking at startup whether a CD-quality output line exists,
 * starting playback of a file from a microsecond offset, and producing a file an export can embed.
 * Playback uses a Clip that loads the whole sound. When SUPPORT_STREAMS_ONLY is set, it instead
 * converts the sound with toPCM and feeds a SourceDataLine from a daemon thread. The export path
 * also uses toPCM, to cut a sound to its entry's duration in a temporary WAV file.
 */
package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Sound through javax.sound: whether the computer can play sound, playing sound files, and the
 * sound files that exports put in movies.
 */
public class AudioUtilities {

	/** The high recording quality: 44.1 kHz, 16-bit stereo. */
	public static final String VALUE_QUALITY_HIGH = "high";

	/**
	 * Whether sounds play as streams, read while they play through a <code>SourceDataLine</code>,
	 * rather than loaded whole into a <code>Clip</code>.
	 */
	public static boolean SUPPORT_STREAMS_ONLY = false;

	/** Checks whether the computer can play sound, and writes the answer to the log. */
	public static void initialize() {
		// 44100 Hz, 16 bits, 2 channels, signed, little-endian; the check only logs and changes
		// nothing about later playback.
		AudioFormat cd = new AudioFormat(44100, 16, 2, true, false);
		boolean output = AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, cd));
		System.out.println(output ? "Audio output: available" : "Audio output: none; sounds will not play.");
	}

	/**
	 * Plays a sound file from a point in it.
	 *
	 * @param offsetMicros where to start, in microseconds from its start.
	 * @return the line that plays it (close it to stop), or null if it cannot be played here, as
	 *         on a computer without sound output (the problem is written to the log).
	 */
	public static Line play(File file, long offsetMicros) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(file);
			// A Clip holds the whole decoded sound and seeks directly, while the stream branch
			// below seeks by skipping bytes.
			if (!SUPPORT_STREAMS_ONLY) {
				Clip clip = AudioSystem.getClip();
				clip.open(in);
				clip.setMicrosecondPosition(offsetMicros);
				clip.start();
				return clip;
			}
			final AudioInputStream pcm = toPCM(in);
			final AudioFormat f = pcm.getFormat();
			// The offset becomes whole frames times bytes per frame, so the skip lands on a frame
			// boundary. For example, 1.5 s at 44100 frames/s with 4-byte frames skips 66150
			// frames, or 264600 bytes.
			pcm.skip((long) (offsetMicros / 1e6 * f.getFrameRate()) * f.getFrameSize());
			final SourceDataLine line = AudioSystem.getSourceDataLine(f);
			line.open(f);
			line.start();
			Thread thread = new Thread("AudioUtilities: " + file.getName()) {
				public void run() {
					byte[] buffer = new byte[f.getFrameSize() * 4096];
					try {
						// The loop ends at the end of the stream, or when a caller closes the
						// returned line to stop playback. Writing n minus its remainder by the
						// frame size keeps only whole frames: 4099 bytes with 4-byte frames writes
						// 4096.
						for (int n = pcm.read(buffer); n > 0 && line.isOpen(); n = pcm.read(buffer))
							line.write(buffer, 0, n - n % f.getFrameSize());
						line.drain();
						pcm.close();
					} catch (IOException e) {
						System.err.println("AudioUtilities: " + e);
					} finally {
						line.close();
					}
				}
			};
			// As a daemon, the feeding thread does not keep the JVM running after the application
			// ends.
			thread.setDaemon(true);
			thread.start();
			return line;
		} catch (Exception e) {
			// Any failure, including no output line or an unreadable file, ends as a logged null,
			// so callers must check for null.
			System.err.println("AudioUtilities: \"" + file + "\" cannot be played: " + e);
			return null;
		}
	}

	/**
	 * @param entry a sound of an audio track.
	 * @param trim whether to cut the sound to the entry's duration.
	 * @param task shows the work; cancelling it stops the work.
	 * @return a file that javax.sound reads holding the entry's sound: its own file when it is not
	 *         trimmed, else a temporary 16-bit PCM WAV file.
	 * @throws IOException if the sound file is missing or javax.sound cannot read it.
	 */
	public static File getExportableAudioFile(AudioEntry entry, boolean trim, TaskDescription task) throws IOException {
		File file = entry.getFile();
		if (file == null || !file.exists())
			throw new FileNotFoundException("The sound file \"" + file + "\" is missing.");
		AudioInputStream in;
		try {
			in = AudioSystem.getAudioInputStream(file);
		} catch (UnsupportedAudioFileException e) {
			throw new IOException("Unsupported audio file: " + file, e);
		}
		try {
			// The untrimmed file is returned only after javax.sound opened it, which shows it can
			// be read; the finally closes the stream in both cases.
			if (!trim)
				return file;
			task.checkCancellation();
			AudioInputStream pcm = toPCM(in);
			// Duration times frame rate gives the frame count: a duration of 2.5 at 44100 frames/s
			// gives 110250 frames. The wrapping stream ends after that many frames, which cuts the
			// written WAV.
			long frames = (long) (entry.getDuration() * pcm.getFormat().getFrameRate());
			File dest = FileManager.createTempFile(-1, null, "audio", "wav", true);
			AudioSystem.write(new AudioInputStream(pcm, pcm.getFormat(), frames), AudioFileFormat.Type.WAVE, dest);
			return dest;
		} finally {
			in.close();
		}
	}

	/** @return the sound as 16-bit signed little-endian PCM. */
	private static AudioInputStream toPCM(AudioInputStream in) {
		AudioFormat f = in.getFormat();
		AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
		// Conversion is requested only when the format differs; it keeps the sample rate and
		// channel count and changes only the encoding, sample size and byte order.
		return f.matches(pcm) ? in : AudioSystem.getAudioInputStream(pcm, in);
	}
}
