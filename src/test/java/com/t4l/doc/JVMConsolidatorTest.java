/*
 * Checks that a second launch hands its file arguments to the first running program instead of
 * running by itself. The test registers Opener as a document opener and calls initialize in this
 * JVM, which must return true. It then starts a second JVM that runs this class's main with one
 * document path and the same t4l.home folder. main exits with 0 only when initialize returns
 * false, and Opener records every file array it is built with in a static queue that the test
 * polls.
 */
package com.t4l.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.t4l.Application;
import com.t4l.frames.FRRegistrar;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JVMConsolidatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The application that the running program opens handed documents with. */
	public static class Opener extends Application {
		/**
		 * Opener is built by the program and not by the test, so files are passed back through a
		 * static queue; it is a blocking queue so that poll can wait.
		 */
		static final BlockingQueue<File[]> opened = new LinkedBlockingQueue<File[]>();

		public Opener(File[] files) {
			opened.add(files);
		}

		/**
		 * Left empty, so that opening documents shows no window.
		 */
		protected void makeFrame() {
		}
	}

	/** A second start: exits with 0 if it handed its arguments over. */
	public static void main(String[] args) {
		System.exit(JVMConsolidator.initialize(Opener.class, args) ? 1 : 0);
	}

	@Test
	public void secondStartHandsItsArgumentsToTheFirst() throws Exception {
		String home = tmp.newFolder("t4l").getPath();
		// The same folder is passed to the second JVM with -D, so both processes use one home
		// folder.
		System.setProperty("t4l.home", home);
		File doc = tmp.newFile("story.frames");
		OpenDocumentManager.addDocumentOpener(FRRegistrar.global, Opener.class);
		assertTrue(JVMConsolidator.initialize(Opener.class, new String[0]));
		// The second JVM uses the running JVM's java binary and class path, so it can load this
		// class and its main.
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dt4l.home=" + home,
				"-cp", System.getProperty("java.class.path"), getClass().getName(), doc.getPath()).inheritIO().start();
		assertEquals(0, second.waitFor());
		// The first JVM must receive the document as an absolute file within 10 seconds. poll
		// returns null on time-out, which fails the comparison.
		assertArrayEquals(new File[] { doc.getAbsoluteFile() }, Opener.opened.poll(10, TimeUnit.SECONDS));
	}
}
