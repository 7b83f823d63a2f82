/*
 * Lists and downloads templates from a local media library server through MediaServerLocation. The
 * server serves the temporary folder, and the mediaserver.url system property points the location
 * at it; the finally block stops the server and clears the property even when an assertion fails.
 */
package com.t4l.io.location;

import static org.junit.Assert.assertEquals;

import com.t4l.io.MiscIO;
import com.t4l.util.ObservableList;

import example.vendor.media.MediaLibraryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaServerLocationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testListAndFetchTemplates() throws Exception {
		File templates = tmp.newFolder("templates");
		MiscIO.write(new File(templates, "Comic Strip.frames"), "comic");
		MiscIO.write(new File(templates, "Book Report.frames"), "book");
		// Port 0 lets the server take any free port; getBaseURL reports the one it got.
		MediaLibraryServer server = new MediaLibraryServer(tmp.getRoot(), 0);
		server.start();
		System.setProperty("mediaserver.url", server.getBaseURL());
		try {
			ObservableList<IOLocation> list = new ObservableList<IOLocation>();
			new MediaServerLocation("Shared Templates").listChildren(list, null);
			// "Book Report" is first although written second, so the listing is sorted by name and
			// the second entry is the comic template.
			assertEquals(2, list.size());
			assertEquals("Book Report.frames", list.get(0).getName());
			InputStream in = list.get(1).createInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			MiscIO.write(in, bytes);
			in.close();
			assertEquals("comic", bytes.toString("UTF-8"));
		} finally {
			server.stop();
			System.clearProperty("mediaserver.url");
		}
	}
}
