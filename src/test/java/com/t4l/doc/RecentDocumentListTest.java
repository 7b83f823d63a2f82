/*
 * Checks that opening documents records them in the recent-document list newest first, and that
 * the list's location gives the same entries as its children. For the test, roaming preferences
 * are swapped for an empty in-memory set and restored in the finally block, so the list starts
 * empty and stored settings stay as they were.
 */
package com.t4l.doc;

import static org.junit.Assert.assertEquals;

import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ObservableList;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecentDocumentListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testRecordsOpenedDocumentsNewestFirst() throws Exception {
		PreferenceManager old = PreferenceManager.roaming;
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		try {
			File a = tmp.newFile("a.frames"), b = tmp.newFile("b.frames");
			RecentDocumentListLocation loc = new RecentDocumentListLocation();
			RecentDocumentList list = RecentDocumentList.get();
			list.documentOpened(a, 1000);
			list.documentOpened(b, 2000);
			// Opening a again at the latest time moves it ahead of b instead of adding a second
			// entry, so the expected order is a, then b.
			list.documentOpened(a, 3000);
			IOLocation[] expected = { new FileLocation(a), new FileLocation(b) };
			assertEquals(Arrays.asList(expected), Arrays.asList(list.getRecentFiles(10, 0, false)));
			ObservableList<IOLocation> children = new ObservableList<IOLocation>();
			loc.listChildren(children, null);
			assertEquals(Arrays.asList(expected), children);
		} finally {
			PreferenceManager.roaming = old;
		}
	}
}
