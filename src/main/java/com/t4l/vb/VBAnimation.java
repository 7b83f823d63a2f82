/*
 * Represents an animation project made of a frame group, a list of audio tracks, a frame size and
 * per-project preferences, and converts it to a VisualTreeAnimation. A project is either created
 * empty from a name and size or loaded from a zip archive. During loading, preferences.xml and
 * main.xml set the preferences, version and file count. Each other entry is copied to a temp file
 * registered with ArchiveReader, and main.dat is fed to the custom readObject, which rebuilds the
 * fields in place. Loading shares static state (the task description, the incoming counters and
 * version, currentInstance) and the ArchiveReader registry, which is cleared only after a
 * successful load. The remaining methods map times to frames, report sizes, and rescale every
 * component's bounds when the frame-size mode or custom dimension changes.
 */
package com.t4l.vb;

import com.bric.ArchiveReader;
import com.bric.XMLDoc;
import com.bric.audio.AudioTrack;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.event.ProgressListener;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredFileInputStream;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceAwareInputStream;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ModalDialogFeedbackManager;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class VBAnimation implements Serializable {

	public static final float versionNumber = 2.0005f;

	/**
	 * Calling getAudioTrack for indexes 0 and 1 pads the track list with empty tracks when it
	 * holds fewer than two, so both tracks are converted and added.
	 */
	public VisualTreeAnimation convertToVisualAnimation(TaskDescription td) {
		VisualTreeAnimation animation = new VisualTreeAnimation(
				this.frames.convertToVisualCanvasGroup());
		animation.add(getAudioTrack(0).toT4LTrack(td));
		animation.add(getAudioTrack(1).toT4LTrack(td));
		return animation;
	}

	/**
	 * The frame size is set to automatically adapt to the user's custom
	 * setting.
	 */
	public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
	/**
	 * The frame size is set to automatically adapt to the largest image in the
	 * animation.
	 */
	public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
	/**
	 * The frame size is set to automatically adapt to the size of the first
	 * image used in the animation.
	 */
	public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";

	/**
	 * Taken from the roaming preferences when the object is built; readObject and setFrameSize
	 * overwrite it.
	 */
	String frameSize = PreferenceManager.roaming.getString(
			"VideoBlender.frameSize", CUSTOM_FRAME_SIZE);

	/**
	 * The font is built at size 24 only to fix family and style, then deriveFont applies the float
	 * preference so fractional sizes survive; a text.fontSize of 13.5 yields a 13.5 point font.
	 */
	public Font getDefaultFont() {
		Font f = new Font(prefs.getString("text.defaultFont", "Arial"), prefs
				.getInt("text.fontStyle", Font.PLAIN), 24);
		float size = prefs.getFloat("text.fontSize", 24);
		return f.deriveFont(size);
	}

	VBFrameGroup frames;
	String name;
	/**
	 * The width used when {@link #width} is 0 (then 200), otherwise equal to
	 * it. The same applies to the effective height (then 150).
	 */
	int effectiveWidth;
	int effectiveHeight;
	int width;
	int height;
	public File file;
	/**
	 * Restored by readObject from the stream, while snapshotFrameCtr is restored from the frame
	 * group's SNAPSHOT_FRAME_CTR value.
	 */
	public int blankFrameCtr = 1;

	public int snapshotFrameCtr = 1;

	/**
	 * The casts read tracks 0 and 1 directly, so this needs at least two tracks in the vector, as
	 * the name-based constructor provides; a missing frame group counts as empty whatever the
	 * tracks hold.
	 */
	public boolean isEmpty() {
		if (frames == null) {
			return true;
		}
		return frames.getFrameCount() == 0
				&& ((AudioTrack) audioTracks.get(0)).getAudioEntryCount() == 0
				&& ((AudioTrack) audioTracks.get(1)).getAudioEntryCount() == 0;
	}

	/**
	 * A vector of {@link AudioTrack}'s.
	 */
	Vector audioTracks = new Vector();

	/**
	 * Filled either from preferences.xml in an archive or, when that entry is absent or the
	 * project is new, from the roaming VideoBlender and text families.
	 */
	Properties properties = new Properties();

	/**
	 * Both constructors register the roaming manager as this manager's backup.
	 */
	public PreferenceManager prefs = new PreferenceManager("VB Prefs",
			properties);

	static TaskDescription savingMonitor = null;

	/**
	 * Transient, yet readObject reads it explicitly from the stream.
	 */
	transient Dimension previewSize;

	/**
	 * Give this object a static reference to the task description used to track
	 * this project's serialization progress. May be <code>null</code>.
	 */
	public static TaskDescription staticTaskDescription;

	/**
	 * incomingFrameCount and incomingFrameTotal are shared by every instance; readObject resets
	 * them to 0 and -1 once the frame group has been read.
	 */
	static int incomingFrameCount;

	static int incomingFrameTotal;

	static float incomingVersionNumber;

	/**
	 * Set at the very start of readObject, before the frame group is deserialized, so it refers to
	 * the animation being loaded for the rest of that read.
	 */
	public static VBAnimation currentInstance;

	/**
	 * The stream carries no field names, so values must be read in exactly this order: frame
	 * total, preview size, name, effective size, size, frame-size mode, file, audio tracks, blank
	 * counter, then the frame group. The constructor calls this directly to fill the current
	 * object.
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		currentInstance = this;
		incomingFrameTotal = in.readInt();
		if (staticTaskDescription != null) {
			staticTaskDescription.setProgress(0);
			// Progress while the frame group is read is measured in frames, replacing the
			// percentage used for the archive bytes.
			staticTaskDescription.setMaximum(incomingFrameTotal);
		}
		incomingFrameCount = 0;
		previewSize = (Dimension) in.readObject();

		/*
		 * incomingVersionNumber has already been set from main.xml when this
		 * is called while opening a document.
		 */

		name = (String) in.readObject();
		effectiveWidth = in.readInt();
		effectiveHeight = in.readInt();

		width = in.readInt();
		height = in.readInt();

		frameSize = (String) in.readObject();

		file = (File) in.readObject();

		// the name is taken from the file, without its suffix
		this.name = file.getName();
		String suffix = MiscIO.getSuffix(name);
		if (suffix.length() > 0) {
			// indexOf finds the first occurrence, so "trip.vbd" gives "trip" and "a.vbd.vbd" gives
			// "a".
			this.name = this.name.substring(0, this.name.indexOf("." + suffix));
		}
		setName(this.name);
		audioTracks = (Vector) in.readObject();
		blankFrameCtr = in.readInt();

		frames = (VBFrameGroup) in.readObject();
		// Links the loaded frame group back to this animation under the PARENT key.
		frames.setValue("PARENT", this);
		incomingFrameCount = 0;
		incomingFrameTotal = -1;

		// Projects whose frame group lacks the counter start it at 1.
		if (frames.getValue("SNAPSHOT_FRAME_CTR") == null) {
			snapshotFrameCtr = 1;
		} else {
			snapshotFrameCtr = (Integer) frames.getValue("SNAPSHOT_FRAME_CTR");
		}
	}

	/**
	 * Returns the number of audio tracks available within this animation.
	 * 
	 * @return The number of audio tracks available within this animation.
	 */
	public int getAudioTrackCount() {
		return audioTracks.size();
	}

	/**
	 * Extends this project's audio tracks with empty ones until
	 * <code>index</code> exists, then returns that track.
	 * 
	 * @param i
	 *            The index of the audio track requested.
	 * @return Returns the {@link AudioTrack} found a the specified index. Will
	 *         create new, empty ones if needed, so if <code>null</code> is
	 *         returned something is not right.
	 */
	public AudioTrack getAudioTrack(int i) {
		try {
			// Pads with empty tracks: with an empty list, i = 1 adds two tracks and returns the
			// second. A negative index adds nothing; elementAt then throws, which is logged, and
			// null is returned.
			while (audioTracks.size() - 1 < i) {
				addAudioTrack(new AudioTrack());
			}
			AudioTrack t = (AudioTrack) audioTracks.elementAt(i);
			return t;
		} catch (Exception e) {
			System.err.println("index: " + i + " length: " + audioTracks.size());
			e.printStackTrace();
			return null;
		}
	}

	public void addAudioTrack(AudioTrack track) {
		audioTracks.add(track);
	}

	/**
	 * Manual loader: picks a VBD file, initializes preferences, shows a modal progress dialog and
	 * prints whether the load returned null.
	 */
	public static void main(String[] args) {
		File file = MiscFileDialog.openFileDialog(null,
				new Frame(), new SuffixFileFilter(Tech4Learning.VBD_FILE),
				"VBD Documents");
		try {
			PreferenceManager.initialize("VideoBlender.prefs", "sysclock.cfg");

			TaskDescription monitor = new TaskDescription(0, 100, "Loading",
					"Loading");
			JDialog d = new ModalDialogFeedbackManager(new JFrame(), monitor);
			d.pack();
			d.show();
			VBAnimation a = open(file, monitor);
			System.out.println(a == null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wrapping the file in a MeasuredFileInputStream makes the constructor report progress by
	 * bytes read. On an IOException, ClassNotFoundException or RuntimeException the stream is
	 * closed quietly and the same exception is rethrown.
	 */
	public static VBAnimation open(File file, TaskDescription monitor)
			throws IOException, ClassNotFoundException {
		InputStream in = null;
		try {
			in = new MeasuredFileInputStream(file);
			VBAnimation a = new VBAnimation(in, monitor);
			return a;
		} catch (IOException e) {
			try {
				in.close();
			} catch (Exception ex) {
			}
			throw e;
		} catch (ClassNotFoundException e) {
			try {
				in.close();
			} catch (Exception ex) {
			}
			throw e;
		} catch (RuntimeException e) {
			try {
				in.close();
			} catch (Exception e1) {
			}
			throw e;
		}

	}

	/**
	 * Each zip entry is handled in archive order. Errors are held until both streams are closed,
	 * and the load fails if main.dat never appeared.
	 */
	public VBAnimation(InputStream source, TaskDescription taskDescription)
			throws IOException, ClassNotFoundException {

		this.prefs.addBackup(PreferenceManager.roaming);

		IOException ioError = null;
		RuntimeException runtimeError = null;
		ZipInputStream in = null;
		// Resources registered through ArchiveReader and its progress go through this task
		// description until clear is called.
		ArchiveReader.putTaskDescription(taskDescription);
		boolean managingFileProgress = false;
		// The flag stays "false" until main.dat is reached. After that, the byte listener stops
		// updating progress so the frame counts set by readObject take over.
		ArchiveReader.setProperty("resourcesFinished", "false");
		if (source instanceof MeasuredFileInputStream) {
			managingFileProgress = true;
			// The listener turns the read fraction into a percentage, so 0.374 becomes 37. A
			// repeated 37 is skipped, and a finished task aborts the read by throwing
			// UserCancelledException from inside the stream.
			taskDescription.setMaximum(100);
			((MeasuredFileInputStream) source)
					.addProgressListener(new ProgressListener() {
						int lastProgress = 0;

						public void stateChanged(ProgressEvent e) {
							if (taskDescription.isFinished()) {
								throw new UserCancelledException();
							}
							int x = (int) (100 * e.getProgress());
							if (lastProgress == x) {
								return;
							}
							if (!ArchiveReader.getProperty(
									"resourcesFinished").equals("true")) {
								taskDescription.setProgress(x);
							}
							lastProgress = x;
						}
					});
		}
		boolean finishedReadingMainData = false;
		try {
			in = new ZipInputStream(source);

			ZipEntry entry = in.getNextEntry();
			byte[] buffer = new byte[2048];

			// Stays -1 until main.xml supplies the file count.
			int fileSum = -1;
			int fileCtr = 0;

			boolean loadedProperties = false;

			Vector names = new Vector();
			while (entry != null) {

				// Without byte measurement, progress counts entries against a maximum of the file
				// count plus one.
				if (!managingFileProgress) {
					taskDescription.setProgress(fileCtr);
				}

				if (taskDescription.isFinished()) {
					throw new UserCancelledException();
				}

				if (entry.getName().equalsIgnoreCase("preferences.xml")) {
					XMLDoc doc = new XMLDoc(in);
					properties.putAll(doc.getHashtable());
					loadedProperties = true;
				} else if (entry.getName().equalsIgnoreCase("main.xml")) {
					XMLDoc doc = new XMLDoc(in);
					Hashtable table = doc.getHashtable();
					// Sets the shared version before readObject runs, provided main.xml comes
					// before main.dat in the archive.
					incomingVersionNumber = Float.parseFloat(table
							.get("version").toString());
					fileSum = Integer.parseInt(table.get("file count")
							.toString());
					if (!managingFileProgress) {
						taskDescription.setMaximum(fileSum + 1);
					}
				} else if (entry.getName().equalsIgnoreCase("main.dat")) {
					taskDescription.setNote("Processing File Structure");

					ArchiveReader.setProperty("resourcesFinished", "true");
					// readObject is called on this instance rather than through ooo.readObject, so
					// the stream's values populate the object under construction.
					ObjectInputStream ooo = new ResourceAwareInputStream(in, null);
					readObject(ooo);

					finishedReadingMainData = true;
				} else {
					// The numbers come straight from the counters: with fileCtr at 2 and a file
					// count of 10 the note reads "Resource 1 of 8".
					taskDescription.setNote("Processing Resource " + (fileCtr - 1)
							+ " of " + (fileSum - 2));

					// any other entry is a resource, copied to a temp file
					String key = entry.getName();
					File tempFile = null;
					String suffix = MiscIO.getSuffix(key);
					try {
						// The temp file keeps the entry's suffix. The copy loop reads only up to
						// the end of the current zip entry, where read returns -1.
						tempFile = FileManager.createTempFile(-1L, null,
								"vbzip", suffix, true);

						FileOutputStream out = new FileOutputStream(tempFile);
						int read = 1;
						while (read != -1) {
							read = in.read(buffer, 0, buffer.length);
							if (read > 0) {
								out.write(buffer, 0, read);
							}
						}
						out.close();
						// Registers the copy under the entry's name in the archive path.
						ArchiveReader.putFile(key, tempFile);
					} catch (Exception e) {
						// A failed resource is logged and its partial temp file deleted; loading
						// continues with the next entry.
						ErrorManager.println(e);
						if (tempFile != null && tempFile.exists()) {
							tempFile.delete();
						}
					}
				}
				fileCtr++;
				entry = in.getNextEntry();
				if (entry != null) {
					// A repeated entry name is only reported and is still processed like any other
					// entry.
					if (names.contains(entry.getName())) {
						System.err
								.println("*** Duplicate entry name in the ZipInputStream: "
										+ entry.getName());
					}
					names.add(entry.getName());
				}
			}
			// Archives without preferences.xml get the same defaults as a new project.
			if (!loadedProperties) {
				properties.putAll(PreferenceManager.roaming
						.getFamily("VideoBlender"));
				properties
						.putAll(PreferenceManager.roaming.getFamily("text"));
			}
		} catch (IOException e) {
			ioError = e;
		} catch (RuntimeException e) {
			runtimeError = e;
		} finally {

			// Both streams are closed whatever happened; failures while closing are ignored so the
			// first error is the one rethrown.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			try {
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
			}

		}

		// An IOException is rethrown before a RuntimeException. A load that ended without error
		// but never reached main.dat fails with its own message.
		if (ioError != null) {
			throw ioError;
		}
		if (runtimeError != null) {
			throw runtimeError;
		}
		if (!finishedReadingMainData) {
			throw new RuntimeException(
					"The VBD document could not be read: the serialized Java tree was not found.");
		}
		// The field initializer only makes a one-slot array; the Rectangle is created here so
		// paint can set its size.
		rects = new Rectangle[1];
		rects[0] = new Rectangle();
		// Runs only after a successful load, discarding the registered temp-file mapping.
		ArchiveReader.clear();
	}

	/**
	 * paint returns this same array each time, overwriting its width and height.
	 */
	transient Rectangle rects[] = new Rectangle[1];

	/**
	 * When the frame-size preference is CUSTOM_FRAME_SIZE, which is also its default, the given
	 * size is replaced by the stored custom dimension. With no stored dimension, asking for 320 by
	 * 240 still produces 640 by 480.
	 */
	public VBAnimation(String name, int width, int height) {
		rects[0] = new Rectangle();
		prefs.addBackup(PreferenceManager.roaming);
		setName(name);
		properties.putAll(PreferenceManager.roaming.getFamily("VideoBlender"));
		properties.putAll(PreferenceManager.roaming.getFamily("text"));

		// a custom frame size in the preferences replaces the given size
		if (prefs.getString("VideoBlender.frameSize", CUSTOM_FRAME_SIZE)
				.equals(CUSTOM_FRAME_SIZE)) {
			Dimension d = prefs.getDimension("VideoBlender.frameDimension",
					new Dimension(640, 480));

			width = d.width;
			height = d.height;
		}

		setWidth(width);
		setHeight(height);

		// A new project starts with an empty frame group and the two audio tracks that isEmpty and
		// convertToVisualAnimation read.
		frames = new VBFrameGroup(this);
		frames.setValue("NAME", "Untitled Root Animation");
		addAudioTrack(new AudioTrack());
		addAudioTrack(new AudioTrack());
	}

	/**
	 * @param f
	 *            The frame group to use in place of the current one.
	 */
	public void setFrameGroup(VBFrameGroup f) {
		frames = f;
	}

	public VBFrameGroup getFrameGroup() {
		return frames;
	}

	public void addFrame(VBFrame f) {
		frames.add(f);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns whether the name changed: null to null gives false, null to "a" gives true, and "a"
	 * to "a" gives false.
	 */
	public boolean setName(String s) {
		if (name == null && s == null) {
			return false;
		}

		if (name == null && s != null || name != null && s == null) {
			name = s;
			return true;
		}
		boolean b = name.equals(s);
		name = s;
		return !b;
	}

	public int getFrameCount() {
		if (frames == null) {
			return 0;
		}
		return frames.getFrameCount();
	}

	public void setAudioTracks(Vector v) {
		// Each track is cloned, so later changes to the caller's tracks do not reach this project.
		Vector copy = new Vector();
		for (int k = 0; k < v.size(); k++) {
			copy.add(((AudioTrack) v.get(k)).clone());
		}
		this.audioTracks = copy;
	}

	public Object getFrame(int index) {
		return frames.getFrame(index);
	}

	public VBFrame getVBFrame(int index) {
		return frames.getFrame(index);
	}

	/**
	 * Duration in seconds times the denominator, truncated: 2.55 s at 10 gives 25.
	 */
	public int getLength(int denominator) {
		double d = getFrameGroup().getDuration();
		return (int) ((d * (double) denominator));
	}

	/**
	 * returns the length of this animation in seconds.
	 */
	public double getLength() {
		return getFrameGroup().getDuration();
	}

	/**
	 * Start and end times are both scaled before subtracting, and the difference is rounded. With
	 * durations 0.5 and 1.25 and denominator 30, frame 1 gets 52.5 minus 15, so 37.5 rounds to 38.
	 */
	public int getFrameLength(int which, int denominator) {
		double startingTime = 0;
		for (int k = 0; k < which; k++) {
			VBFrame t = getVBFrame(k);
			startingTime += t.getDuration();
		}
		VBFrame t = getVBFrame(which);
		double endingTime = startingTime + t.getDuration();
		endingTime *= denominator;
		startingTime *= denominator;
		return (int) ((endingTime - startingTime) + .5);
	}

	/**
	 * Has no effect; canAdjustFps reports false.
	 */
	public void setFps(int fps) {

	}

	public int getWidth() {
		if (width == 0) {
			return getEffectiveWidth();
		}
		return width;
	}

	public void setWidth(int newWidth) {
		width = newWidth;
		if (this.width == 0) {
			effectiveWidth = 200;
		} else {
			effectiveWidth = this.width;
		}
	}

	public int getHeight() {
		if (height == 0) {
			return getEffectiveHeight();
		}
		return height;
	}

	public void setHeight(int newHeight) {
		height = newHeight;
		if (this.height == 0) {
			effectiveHeight = 150;
		} else {
			effectiveHeight = this.height;
		}
	}

	public int getEffectiveWidth() {
		return effectiveWidth;
	}

	public int getEffectiveHeight() {
		return effectiveHeight;
	}

	/**
	 * Subtracts durations until the remainder is at most 1e-5. With durations 1 and 2, time 1.0
	 * returns the first frame and 2.5 the second. If getVBFrame yields null past the end, the last
	 * real frame is kept.
	 */
	public VBFrame getFrameForTime(double time) {

		if (getFrameCount() == 0) {
			return null;
		}

		int index = 0;
		VBFrame frame = getVBFrame(0);
		VBFrame nextFrame = frame;
		time -= frame.getDuration();
		while (time > 1e-05 && nextFrame != null) {
			index++;
			nextFrame = getVBFrame(index);
			if (nextFrame != null) {
				frame = nextFrame;
				time -= frame.getDuration();
			}
		}
		return frame;
	}

	/**
	 * Uses the same walk as getFrameForTime but returns the index. It returns -1 when the time
	 * runs past the last frame and getVBFrame yields null.
	 */
	public int getFrameIndexForTime(double time) {
		int index = 0;
		VBFrame frame = getVBFrame(0);
		time -= frame.getDuration();

		while (time > 1e-05 && frame != null) {
			index++;
			frame = getVBFrame(index);
			if (frame == null) {
				break;
			}
			time -= frame.getDuration();
		}
		if (frame == null) {
			return -1;
		}
		return index;
	}
	
	/**
	 * Matches by identity; a frame that is not found yields the total duration.
	 */
	public double getTimeForFrame(VBFrame frame){
		double t = 0;
		for(int k=0; k<getFrameCount(); k++){
			VBFrame f = getVBFrame(k);
			if(f==frame){
				return t;
			}
			t+=f.getDuration();
		}
		return t;
	}

	/**
	 * Matches by identity, returning -1 when the frame is absent.
	 */
	public int getIndexForFrame(VBFrame frame) {
		for (int k = 0; k < getFrameCount(); k++) {
			if (getFrame(k) == frame) {
				return k;
			}
		}
		return -1;
	}

	public Rectangle[] paint(Graphics g, double time) {
		int index = getFrameIndexForTime(time);
		if (index != -1) {
			return paint(g, index);
		}
		return null;
	}

	/**
	 * The returned rectangle stays at origin 0,0 and takes the effective size, so a width of 0
	 * reports 200.
	 */
	public Rectangle[] paint(Graphics g, int which) {
		getVBFrame(which).paint(g, false);
		rects[0].width = getEffectiveWidth();
		rects[0].height = getEffectiveHeight();
		return rects;
	}

	public String getFrameSize() {
		return frameSize;
	}

	/**
	 * Reapplies the current mode using the stored custom dimension, defaulting to 640 by 480.
	 */
	public void updateDimensions() {
		setFrameSize(getFrameSize(), prefs.getDimension(
				"VideoBlender.frameDimension", new Dimension(640, 480)));
	}

	/**
	 * An unrecognized key is logged and handled as CUSTOM_FRAME_SIZE, while the frameSize field
	 * keeps its previous value. The chosen mode is stored in the preferences before any resizing.
	 */
	public void setFrameSize(String key, Dimension frameDimension) {
		String oldKey = frameSize;
		Dimension oldBounds = new Dimension(getWidth(), getHeight());

		if (key.equals(LARGEST_IMAGE_SIZE) || key.equals(CUSTOM_FRAME_SIZE)
				|| key.equals(FIRST_IMAGE_SIZE)) {
			frameSize = key;
		} else {
			System.err
					.println("**Illegal key when setting frame dimensions: "
							+ key);
			// in case we were passed a textual representation:
			if (key.startsWith("FIRST")) {
				key = FIRST_IMAGE_SIZE;
			}

			key = CUSTOM_FRAME_SIZE;
			System.err.println("**Changed the key to: " + key);
		}

		int oldWidth = getEffectiveWidth();
		int oldHeight = getEffectiveHeight();

		if (key.equals(LARGEST_IMAGE_SIZE)) {
			prefs.setString("VideoBlender.frameSize", LARGEST_IMAGE_SIZE);
			// With no frames the mode is recorded but sizes and components are left untouched.
			if (getFrameCount() == 0) {
				return;
			}
			Dimension d = getLargestImageSize(null);
			setWidth(d.width);
			setHeight(d.height);
		} else if (key.equals(CUSTOM_FRAME_SIZE) && frameDimension != null) {
			prefs.setString("VideoBlender.frameSize", CUSTOM_FRAME_SIZE);
			prefs.setDimension("VideoBlender.frameDimension", frameDimension);
			setWidth(frameDimension.width);
			setHeight(frameDimension.height);
			frameSize = key;
		} else if (key.equals(CUSTOM_FRAME_SIZE)) {
			// CUSTOM_FRAME_SIZE needs a dimension; a null one is rejected here.
			throw new RuntimeException(
					"Illegal attempt to set the animation's dimensions to a custom setting without specifying what that custom setting is.");
		} else if (key.equals(FIRST_IMAGE_SIZE)) {
			prefs.setString("VideoBlender.frameSize", FIRST_IMAGE_SIZE);
			if (getFrameCount() == 0) {
				return;
			}
			Dimension d = getFirstImageSize();
			setWidth(d.width);
			setHeight(d.height);
		}

		// Rescaling is skipped only when the mode is unchanged and, for the custom mode, the old
		// width and height equal the new dimension. Reapplying FIRST_IMAGE_SIZE therefore never
		// rescales, even if the size was recomputed.
		if (key.equals(oldKey)
				&& (!key.equals(CUSTOM_FRAME_SIZE) || oldBounds
						.equals(frameDimension))) {
			// no need to change frames bounds in this case.
			return;
		}

		// Ratios of new to old effective size: shrinking from 640 to 320 gives 0.5, and a
		// component at x 101 moves to x 51.
		float xScale = (float) getEffectiveWidth() / (float) oldWidth;
		float yScale = (float) getEffectiveHeight() / (float) oldHeight;

		for (int k = 0; k < getFrameCount(); k++) {
			VBFrame frame = getVBFrame(k);
			for (int a = 0; a < frame.getChildCount(); a++) {
				VBFrameComponent component = (VBFrameComponent) frame
						.getChildAt(a);
				Rectangle r = component.getBounds();
				// Adding 0.5 before the int cast rounds positive values half up.
				r.x = (int) (r.x * xScale + 0.5f);
				r.y = (int) (r.y * yScale + 0.5f);
				r.width = (int) (r.width * xScale + 0.5f);
				r.height = (int) (r.height * yScale + 0.5f);
				component.setBounds(r);

				// The rotation anchor is scaled with the same factors so it keeps its relative
				// place on the component.
				Point p = component.getRotationAnchor();
				if (p != null) {
					p.x = (int) (p.x * xScale + 0.5f);
					p.y = (int) (p.y * yScale + 0.5f);
					component.setRotationAnchor(p);
				}

			}

		}

	}

	/**
	 * With null, the maximum is taken per axis over all frames, so images of 800 by 300 and 400 by
	 * 600 give 800 by 600. A frame without VBFrameImage children gives 0 by 0, which setWidth and
	 * setHeight turn into an effective 200 by 150.
	 */
	public Dimension getLargestImageSize(VBFrame f) {
		if (f == null) {
			Dimension d = new Dimension(0, 0);

			for (int k = 0; k < getFrameCount(); k++) {
				Dimension d2 = getLargestImageSize(getVBFrame(k));
				if (d2.width > d.width) {
					d.width = d2.width;
				}
				if (d2.height > d.height) {
					d.height = d2.height;
				}
			}

			return d;
		}

		int w = 0;
		int h = 0;
		for (int a = 0; a < f.getChildCount(); a++) {
			if (f.getChildAt(a) instanceof VBFrameImage) {
				VBFrameImage i = (VBFrameImage) f.getChildAt(a);

				w = Math.max(w, i.getImageWidth());
				h = Math.max(h, i.getImageHeight());
			}
		}
		return new Dimension(w, h);
	}

	/**
	 * Takes the first VBFrameImage in frame and child order. If none exists it falls back to frame
	 * 0's own size, so at least one frame is required, as both callers check.
	 */
	protected Dimension getFirstImageSize() {
		// hunt for an image
		VBFrameImage i = null;
		int ctr = 0;
		while (i == null && ctr < getFrameCount()) {
			VBFrame frame = getVBFrame(ctr);
			for (int a = 0; a < frame.getChildCount(); a++) {
				if (i == null && (frame.getChildAt(a) instanceof VBFrameImage)) {
					i = (VBFrameImage) frame.getChildAt(a);
				}
			}
			ctr++;
		}

		Dimension d = new Dimension();
		if (i != null) {
			d.width = i.getImageWidth();
			d.height = i.getImageHeight();
		} else {
			d.width = getVBFrame(0).getWidth();
			d.height = getVBFrame(0).getHeight();
		}

		return d;
	}

	public boolean canAdjustFps() {
		return false;
	}

	/**
	 * Obtains a {@link BufferedImage} for the given frame; always
	 * <code>null</code> here.
	 * 
	 * @return The {@link BufferedImage}.
	 */
	public BufferedImage getBufferedImage(int frame) {
		return null;
	}

	/**
	 * A fixed value of 100; together with getLength(int) and getFrameLength it lets callers
	 * express times in hundredths of a second.
	 */
	public int getPreferredTimeScale() {
		return 100;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return false;
	}

	protected static int runningTotal;

}
