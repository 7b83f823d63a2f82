/*
 * Gathers an animation's sounds from its audio tracks into one set ordered by start time.
 * getAudioFiles builds on that ordered set to list each sound file once.
 */
package com.t4l.animation;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An animation whose sounds come from its audio tracks.
 */
public abstract class AbstractAnimation implements Animation {

	/** Orders sounds by start time, then by ID, so that no two entries are taken as equal. */
	private static final Comparator<AudioEntry> START_TIME_ORDER = new Comparator<AudioEntry>() {
		public int compare(AudioEntry e1, AudioEntry e2) {
			int k = Double.compare(e1.getStartTime(), e2.getStartTime());
			if (k != 0)
				return k;
			// IDs are compared rather than subtracted, so large IDs cannot flip the sign of the
			// result.
			k = e1.getID() < e2.getID() ? -1 : (e1.getID() > e2.getID() ? 1 : 0);
			if (k != 0)
				return k;
			// This last tie-break keeps two distinct entries with the same start time and ID from
			// counting as equal, so the TreeSet keeps both of them.
			return System.identityHashCode(e1) - System.identityHashCode(e2);
		}
	};

	/**
	 * The sounds of an animation, in order of start time.
	 *
	 * @param excludeBackgroundTrack whether the sounds of the last track (the background track)
	 * are left out
	 */
	public static SortedSet<AudioEntry> getAudioEntries(Animation animation, boolean excludeBackgroundTrack) {
		SortedSet<AudioEntry> set = new TreeSet<AudioEntry>(START_TIME_ORDER);
		int tracks = animation.getAudioTrackCount();
		// The background track is taken to be the last one. With no tracks, the count becomes -1
		// and the loop does not run, so the set is empty.
		if (excludeBackgroundTrack)
			tracks--;
		for (int i = 0; i < tracks; i++) {
			AudioTrack track = animation.getAudioTrack(i);
			for (int j = 0; j < track.getAudioEntryCount(); j++)
				set.add(track.getAudioEntry(j));
		}
		return set;
	}

	/** The sound files of all audio tracks, each once, in order of first use. */
	public File[] getAudioFiles() {
		List<File> files = new ArrayList<File>();
		// Entries arrive in start-time order, so each file lands at the position of its earliest
		// use. Entries with no file are skipped, and contains relies on File.equals to drop
		// repeats.
		for (AudioEntry e : getAudioEntries(this, false)) {
			File f = e.getFile();
			if (f != null && !files.contains(f))
				files.add(f);
		}
		return files.toArray(new File[files.size()]);
	}
}
