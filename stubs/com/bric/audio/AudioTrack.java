/*
 * Stand-in for com.bric.audio.AudioTrack, outside code that no registry
 * serves. Written from its caller (com.t4l.vb.VBAnimation, which reads the
 * tracks of a VBD document and converts them) with only the members it uses.
 */
package com.bric.audio;

import com.bric.ArchiveReader;
import com.t4l.audio.AudioEntry;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * An audio track of a VBD document: sound files, each starting at a time and
 * playing for a duration (in seconds). The sound files are entries of the document's archive, found
 * through {@link ArchiveReader} when the track is read.
 */
public class AudioTrack implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** A sound file of the track, the time it starts at and how long it plays. */
	static class Entry implements Serializable {
		private static final long serialVersionUID = 1L;
		/** The name of the sound file's entry in the archive. */
		String zipKey;
		/** The start time in seconds. */
		double startTime;
		/** How long it plays in seconds; 0 or less for the whole sound. */
		double duration;
		transient File file;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			file = ArchiveReader.getFile(zipKey);
			if (file == null) {
				throw new IOException("The sound \"" + zipKey + "\" is missing from the archive.");
			}
		}
	}

	private Vector<Entry> entries = new Vector<Entry>();

	public AudioTrack() {
	}

	public int getAudioEntryCount() {
		return entries.size();
	}

	/**
	 * Converts this track to the track of an animation document, with an
	 * {@link AudioEntry} for each sound.
	 * 
	 * @param td
	 *            the task the conversion belongs to (may be null); cancelling
	 *            it stops the conversion.
	 */
	public com.t4l.audio.AudioTrack toT4LTrack(TaskDescription td) {
		com.t4l.audio.AudioTrack track = new com.t4l.audio.AudioTrack();
		for (int i = 0; i < entries.size(); i++) {
			if (td != null) {
				td.checkCancellation();
			}
			Entry e = entries.get(i);
			track.add(new AudioEntry(e.file, e.startTime, e.duration));
		}
		return track;
	}

	/** @return a copy of this track (the entries are shared: they do not change). */
	public Object clone() {
		AudioTrack copy = new AudioTrack();
		copy.entries.addAll(entries);
		return copy;
	}
}
