/*
 * Stores one sound of an audio track as node values: its file, start time, playing duration and a
 * cached natural length. The natural length is measured with javax.sound and stored the first time
 * it is known. Playback uses one shared daemon timer to start a Clip at the right offset and to
 * stop it when the duration runs out. The synchronized methods play, startClip and stop share the
 * clip and task fields, and each new play or stop cancels what came before.
 */
package com.t4l.audio;

import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.xml.XMLTag;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * A sound on an audio track: a sound file, the time (seconds from the start of the animation) it
 * starts at and how long it plays.
 */
public class AudioEntry extends DocumentNode {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "audioentry";
	public static final String FILE_KEY = "file";
	public static final String START_TIME_KEY = "start-time";
	public static final String DURATION_KEY = "duration";
	public static final String NATURAL_DURATION_KEY = "natural-duration";

	/** Runs the starts and stops of playing sounds. */
	private static final Timer timer = new Timer("AudioEntry", true);

	/**
	 * These fields are transient because they are playback state only, and they are not serialized
	 * with the node.
	 */
	private transient Clip clip;
	private transient TimerTask startTask;
	private transient TimerTask stopTask;

	/**
	 * @param file the sound file
	 * @param startTime when the sound starts, in seconds from the start of the animation
	 * @param duration how long it plays, in seconds; zero or less for the whole sound
	 */
	public AudioEntry(File file, double startTime, double duration) {
		setValue(FILE_KEY, file);
		setName(file.getName());
		setStartTime(startTime);
		// A natural length of -1 means it could not be measured, and then nothing is cached.
		double natural = measure(file);
		if (natural >= 0)
			setValue(NATURAL_DURATION_KEY, Double.valueOf(natural));
		// For example, a duration of 0 on a 3.5 s file gives 3.5. If the file cannot be measured,
		// it gives max(0, -1) = 0.
		setDuration(duration > 0 ? duration : Math.max(0, natural));
	}

	public AudioEntry(AudioEntry other) {
		assignValues(other, true);
	}

	/** Creates an entry from the ID and values read from XML. */
	public AudioEntry(DocumentAttributes attr) {
		super(attr);
	}

	/** Reads an entry from a tag of the older tree form. */
	public static AudioEntry read(XMLTag tag, Map<String, URL> resources) {
		// The entry starts empty through the private constructor, and all its values come from the
		// tag.
		AudioEntry e = new AudioEntry();
		e.loadKeys(tag, resources);
		return e;
	}

	private AudioEntry() {
	}

	public DocumentNode cloneNode() {
		return new AudioEntry(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean getAllowsChildren() {
		return false;
	}

	/** The sound file, or null. */
	public File getFile() {
		Object v = getValue(FILE_KEY);
		// The file value may be stored as a URL, and then it is converted to a File here.
		if (v instanceof URL)
			return DocumentNodeUtils.toFile((URL) v);
		return (File) v;
	}

	/** When the sound starts, in seconds from the start of the animation. */
	public double getStartTime() {
		Number n = (Number) getValue(START_TIME_KEY);
		// A missing start time counts as 0.
		return n == null ? 0 : n.doubleValue();
	}

	public void setStartTime(double t) {
		setValue(START_TIME_KEY, Double.valueOf(t));
	}

	/** How long the sound plays, in seconds. */
	public double getDuration() {
		Number n = (Number) getValue(DURATION_KEY);
		// Without a stored duration, the natural length is used instead.
		return n == null ? getNaturalDuration() : n.doubleValue();
	}

	public void setDuration(double d) {
		setValue(DURATION_KEY, Double.valueOf(d));
	}

	/**
	 * The length of the sound file itself, in seconds: 0 when the file is missing, and the
	 * playing duration when the file's length cannot be measured.
	 */
	public double getNaturalDuration() {
		Number n = (Number) getValue(NATURAL_DURATION_KEY);
		// A stored natural length is returned without touching the file.
		if (n != null)
			return n.doubleValue();
		File f = getFile();
		if (f == null || !f.exists())
			return 0;
		double d = measure(f);
		if (d >= 0) {
			setValue(NATURAL_DURATION_KEY, Double.valueOf(d));
			return d;
		}
		// This reads DURATION_KEY directly rather than calling getDuration. getDuration calls this
		// method when no duration is stored, so calling it here would loop.
		n = (Number) getValue(DURATION_KEY);
		return n == null ? 0 : n.doubleValue();
	}

	/** The length of a sound file in seconds, or -1 if it cannot be measured. */
	private static double measure(File f) {
		if (f == null || !f.exists())
			return -1;
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
			long frames = format.getFrameLength();
			float rate = format.getFormat().getFrameRate();
			// For example, 88200 frames at 44100 frames per second gives 2.0 seconds. A length or
			// rate the format leaves unspecified gives -1.
			if (frames != AudioSystem.NOT_SPECIFIED && rate > 0)
				return frames / rate;
		} catch (Exception e) {
			// a format javax.sound does not know
		}
		return -1;
	}

	//==================== playing

	/**
	 * Plays the part of this sound that falls after now.
	 *
	 * @param systemTimeAtZero the system time (ms) at which the animation's time 0 was or will be
	 */
	public synchronized void play(long systemTimeAtZero) {
		// Any earlier playback and any pending start or stop are cancelled first, so only one
		// playback of an entry is live at a time.
		stop();
		final File f = getFile();
		if (f == null)
			return;
		// Example: with time zero at 10000 ms, a start of 2.5 s and a duration of 3 s, start is
		// 12500 and end is 15500.
		long start = systemTimeAtZero + Math.round(getStartTime() * 1000);
		long end = start + Math.round(getDuration() * 1000);
		final long now = System.currentTimeMillis();
		if (end <= now)
			return;
		// Continuing the example with now at 13000: play begins 500 ms into the sound, so the
		// offset is 500000 µs, and the start task runs at once.
		final long offsetMicros = Math.max(0, now - start) * 1000;
		startTask = new TimerTask() {
			public void run() {
				startClip(f, offsetMicros);
			}
		};
		stopTask = new TimerTask() {
			public void run() {
				stop();
			}
		};
		// A start in the past gives a delay of 0. The stop delay is always positive, because end >
		// now was checked above.
		timer.schedule(startTask, Math.max(0, start - now));
		// In the example, the stop runs after 2500 ms, at the moment the sound should end.
		timer.schedule(stopTask, end - now);
	}

	private synchronized void startClip(File f, long offsetMicros) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(f);
			clip = AudioSystem.getClip();
			clip.open(in);
			// Seeking to the offset makes a late start play from the point the animation has
			// already reached.
			clip.setMicrosecondPosition(offsetMicros);
			clip.start();
		} catch (Exception e) {
			System.err.println("AudioEntry: \"" + f + "\" could not be played: " + e);
			// After a failure, clip stays null, so stop has no clip to close.
			clip = null;
		}
	}

	/** Stops playing this sound. */
	public synchronized void stop() {
		// Cancelling both tasks keeps a pending start from opening a clip after this stop.
		if (startTask != null)
			startTask.cancel();
		if (stopTask != null)
			stopTask.cancel();
		startTask = null;
		stopTask = null;
		if (clip != null) {
			clip.stop();
			// Closing the clip releases the audio line, and setting it to null means a second stop
			// does nothing.
			clip.close();
			clip = null;
		}
	}
}
