/*
 * Writes, lists, reads back and deletes documents in a folder through FileLocation, the IOLocation
 * for files on disk. Listing fills an ObservableList, and names joins the entries' names so the
 * listed order can be compared as one string.
 */
package com.t4l.io.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.t4l.io.MiscIO;
import com.t4l.util.ObservableList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLocationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testListReadWriteDelete() throws Exception {
		IOLocation folder = new FileLocation(tmp.newFolder("docs"));
		// The child location can be made for a file that doesn't exist yet; createOutputStream
		// creates it.
		IOLocation doc = folder.getChild("Scene 10.frames");
		OutputStream out = doc.createOutputStream();
		out.write("hello".getBytes("UTF-8"));
		out.close();
		folder.getChild("Scene 2.frames").createOutputStream().close();

		ObservableList<IOLocation> children = new ObservableList<IOLocation>();
		folder.listChildren(children, null);
		// "Scene 2" lists before "Scene 10", which plain string order would reverse, so the
		// listing orders numbers within names by value.
		assertEquals("[Scene 2.frames, Scene 10.frames]", names(children));
		// "hello" is five bytes in UTF-8.
		assertEquals(5, doc.length());
		InputStream in = doc.createInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MiscIO.write(in, bytes);
		in.close();
		assertArrayEquals("hello".getBytes("UTF-8"), bytes.toByteArray());

		doc.delete();
		assertFalse(doc.exists());
		// Cleared first so the second listing is compared alone.
		children.clear();
		folder.listChildren(children, null);
		assertEquals("[Scene 2.frames]", names(children));
	}

	static String names(ObservableList<IOLocation> list) {
		StringBuilder sb = new StringBuilder("[");
		for (IOLocation l : list)
			sb.append(sb.length() > 1 ? ", " : "").append(l.getName());
		return sb.append("]").toString();
	}
}
