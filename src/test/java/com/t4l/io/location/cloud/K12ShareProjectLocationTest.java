/*
 * Signs in to a local share server through the sidebar location and lists and downloads a project
 * from it. startServer and stopServer run around every test: the server serves the temporary
 * folder with one account, and the k12share.url system property points the locations at it. A
 * project is a folder holding the movie file, listed as one K12ShareProjectLocation.
 */
package com.t4l.io.location.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.online.CredentialsException;
import com.t4l.util.ObservableList;

import example.vendor.k12share.K12ShareServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class K12ShareProjectLocationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by the set-up, the tests and the tear-down.
	 */
	K12ShareServer server;

	@Before
	public void startServer() throws Exception {
		server = new K12ShareServer(tmp.getRoot(), 0, "teacher", "secret");
		server.start();
		System.setProperty("k12share.url", server.getBaseURL());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("k12share.url");
	}

	@Test
	public void testSignInListDownload() throws Exception {
		// The folder gives the project's name; the file inside it gives the extension and the
		// bytes.
		tmp.newFolder("Volcano");
		OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "Volcano/Volcano.frames.mov"));
		out.write("movie data".getBytes("UTF-8"));
		out.close();
		IOLocation projects = new K12ShareSidebarLocation("teacher", "secret").createIOLocation(null);

		ObservableList<IOLocation> list = new ObservableList<IOLocation>();
		projects.listChildren(list, null);
		assertEquals(1, list.size());
		K12ShareProjectLocation listed = (K12ShareProjectLocation) list.get(0);
		// The listed name is the folder's and the extension is what follows the project name in
		// the file name, "frames.mov".
		assertEquals("Volcano", listed.getName());
		assertEquals("frames.mov", listed.getExtension());
		// "movie data" is ten bytes in UTF-8.
		assertEquals(10, listed.length());
		InputStream in = listed.createInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MiscIO.write(in, bytes);
		in.close();
		assertEquals("movie data", bytes.toString("UTF-8"));
	}

	@Test
	public void testRefusedSignIn() throws Exception {
		try {
			// A wrong password must throw CredentialsException from createIOLocation; reaching
			// fail means the sign-in was accepted.
			new K12ShareSidebarLocation("teacher", "guess").createIOLocation(null);
			fail();
		} catch (CredentialsException e) {
			// refused, as it must be
		}
	}
}
