/*
 * Shows the recent-document list as a folder whose children are read once and cached; a listener
 * on the global list clears the cache on every change.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.doc.RecentDocumentList;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The documents opened lately (the global {@link RecentDocumentList}), newest first, as a folder.
 * The list is read once and kept until it changes or {@link #flush()} is called, since reading it
 * checks that each document still exists.
 */
public class RecentDocumentListLocation extends IOLocation {
	private IOLocation[] children;

	public RecentDocumentListLocation() {
		// Each instance adds its own listener to the global list.
		RecentDocumentList.get().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				flush();
			}
		});
	}

	public String getName() {
		return Strings.Get("RecentDocumentListLocation.name");
	}

	public String getPath() {
		return "recent:";
	}

	public boolean isDirectory() {
		return true;
	}

	public synchronized void flush() {
		children = null;
	}

	public void listChildren(ObservableList<IOLocation> dest, Cancellable cancellable) {
		IOLocation[] list;
		// The list is read and kept under the lock, so concurrent listings read it only once. The
		// local copy means a flush during the adding loop does not disturb it.
		synchronized (this) {
			if (children == null)
				children = RecentDocumentList.get().getRecentFiles(50, 0, false);
			list = children;
		}
		for (int i = 0; i < list.length; i++)
			dest.add(list[i]);
	}
}
