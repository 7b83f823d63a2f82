/*
 * Runs WMFMovieWriter's main in a child JVM with the native agent library built by the build,
 * using a temporary folder as the working directory. It then reads the bob.mp4 written there as
 * text lines and checks 200 identical frame lines followed by "end".
 */
package com.t4l.win.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WMFMovieWriterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs main as a user would, in a JVM given the Media Foundation stand-in (see README). */
	@Test
	public void testMainWritesItsFile() throws Exception {
		// The path is made absolute because the child runs in the temporary folder, where a
		// relative path would not find the library.
		File lib = new File("target/native/libWMFMovieWriter.so").getAbsoluteFile();
		assertTrue(lib + " is built by the build (pom.xml)", lib.isFile());
		// The child uses the same java executable and class path as the test, and inheritIO shows
		// its output in the test log.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-agentpath:" + lib, "-cp", System.getProperty("java.class.path"), WMFMovieWriter.class.getName())
				.directory(folder.getRoot()).inheritIO().start();
		assertEquals(0, p.waitFor());
		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "bob.mp4").toPath());
		// 200 solid green 640x480 frames of 40 s each (in 100 ns units)
		assertEquals(202, lines.size());
		for (int i = 1; i <= 200; i++)
			assertEquals("frame 400000000 307200: 307200x00ff00", lines.get(i));
		assertEquals("end", lines.get(201));
	}
}
