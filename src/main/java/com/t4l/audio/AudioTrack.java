/*
 * Holds a track's AudioEntry children as a DocumentNode, builds them from either the StAX reader
 * or the older XMLTag tree, copies them through assign, and plays or stops them as a group.
 * Entries are found by filtering the child array by type, so getAudioEntryCount and getAudioEntry
 * count only AudioEntry children. play and stop walk those indices in order and pass each call on
 * to the entry.
 */
package com.t4l.audio;

import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A track of sounds in an animation; its children are {@link AudioEntry} nodes.
 */
public class AudioTrack extends DocumentNode {
	private static final long serialVersionUID = 1L;

	public static final String XML_TYPE = "audiotrack";

	public AudioTrack() {
	}

	/** A copy of another track, with copies of its entries. */
	public AudioTrack(AudioTrack other) {
		assign(other, true);
	}

	/** Reads a track from the element the reader is at. */
	public AudioTrack(StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription task) {
		loadKeys(docReader, context);
		loadChildren(context, true, task, docReader, AudioEntry.class);
	}

	/** Reads a track from a tag of the older tree form, whose entries are "child" tags. */
	public AudioTrack(XMLTag tag, Map<String, URL> resources, boolean printErrors, TaskDescription task) {
		loadKeys(tag, resources);
		// Entries are gathered first and added in one addAll(-1, ...) after the loop, so a
		// cancellation thrown by checkCancellation leaves the track with none of the entries read
		// from this tag.
		List<DocumentNode> entries = new ArrayList<DocumentNode>();
		for (int i = 0; i < tag.getTagCount(); i++) {
			XMLTag t = tag.getTag(i);
			// Tags other than "child" are passed over. A child whose "type" tag is missing, or
			// names something other than XML_TYPE (compared ignoring case and surrounding spaces),
			// is dropped and reported only when printErrors is set.
			if (!t.getName().equalsIgnoreCase("child"))
				continue;
			if (task != null)
				task.checkCancellation();
			XMLTag type = t.getTag("type");
			if (type != null && AudioEntry.XML_TYPE.equalsIgnoreCase(type.getValue().trim())) {
				entries.add(AudioEntry.read(t, resources));
			} else if (printErrors) {
				System.err.println("AudioTrack: skipped a child of type \"" + (type == null ? null : type.getValue()) + "\"");
			}
		}
		addAll(-1, entries);
	}

	public DocumentNode cloneNode() {
		return new AudioTrack(this);
	}

	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public boolean canAcceptChild(DocumentNode other) {
		// The parent class's rules still apply; the instanceof check only narrows them to entries.
		return other instanceof AudioEntry && super.canAcceptChild(other);
	}

	/**
	 * Makes this track like another one: its values and its entries.
	 *
	 * @param cloneChildren true to take copies of the other track's entries, false to take the
	 * entries themselves (they leave the other track)
	 */
	public void assign(AudioTrack other, boolean cloneChildren) {
		assignValues(other, true);
		// The children are collected into a separate list before this track is emptied, so the
		// list still holds every entry to add back after removeAllChildren.
		List<DocumentNode> children = new ArrayList<DocumentNode>();
		for (DocumentNode child : other.getChildArray())
			children.add(cloneChildren ? child.cloneNode() : child);
		removeAllChildren();
		addAll(-1, children);
	}

	public int getAudioEntryCount() {
		int count = 0;
		for (DocumentNode child : getChildArray()) {
			if (child instanceof AudioEntry)
				count++;
		}
		return count;
	}

	/** The entry at the given index among the entries of this track. */
	public AudioEntry getAudioEntry(int index) {
		int i = 0;
		for (DocumentNode child : getChildArray()) {
			if (child instanceof AudioEntry) {
				if (i == index)
					return (AudioEntry) child;
				i++;
			}
		}
		// Here i has counted every entry, so the message reports the real count; negative indices
		// never match and also end here.
		throw new IndexOutOfBoundsException("index = " + index + ", count = " + i);
	}

	/**
	 * Plays the sounds of this track from now on.
	 *
	 * @param systemTimeAtZero the system time (ms) at which the animation's time 0 was or will be
	 */
	public void play(long systemTimeAtZero) {
		// Each pass recounts the entries and walks the children again to find entry i, so n
		// entries cost about n squared child visits.
		for (int i = 0; i < getAudioEntryCount(); i++)
			getAudioEntry(i).play(systemTimeAtZero);
	}

	/** Stops the sounds of this track. */
	public void stop() {
		for (int i = 0; i < getAudioEntryCount(); i++)
			getAudioEntry(i).stop();
	}
}
