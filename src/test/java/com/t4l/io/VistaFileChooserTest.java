/*
 * Runs the chooser through its open and save dialogs in a second JVM and checks the names it
 * prints. The test builds a folder with one text and two gif files, starts java with the native
 * agent library, headless, on the same class path and with this class as the main class, and reads
 * the child's combined output from a log file. main sets a gif filter, prints the open result and
 * selected name, then sets a suffix-less name and prints the save result.
 */
package com.t4l.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VistaFileChooserTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Run by the test in a JVM given the Vista dialog stand-in: opens, then saves, in args[0]. */
	public static void main(String[] args) {
		// The folder argument is where both dialogs start.
		VistaFileChooser chooser = new VistaFileChooser(args[0]);
		chooser.setFileFilter(new SuffixFileFilter("gif"));
		System.out.println(chooser.showOpenDialog(null) + " " + chooser.getSelectedFile().getName());
		// The name is given without a suffix, so the printed save name shows whether the filter's
		// suffix was added.
		chooser.setSelectedFile(new File(args[0], "copy"));
		System.out.println(chooser.showSaveDialog(null) + " " + chooser.getSelectedFile().getName());
	}

	@Test
	public void testOpensAndSavesThroughItsFilters() throws Exception {
		// The agent library must already exist; the message says it comes from the build.
		File lib = new File("target/native/libVistaPkg.so").getAbsoluteFile();
		assertTrue(lib + " is built by the build (pom.xml)", lib.isFile());
		folder.newFile("a.txt");
		folder.newFile("b.gif");
		folder.newFile("c.gif");
		File out = folder.newFile("out.log");
		// Standard error is merged into the same log so any failure text in the child appears in
		// the assertion message.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-agentpath:" + lib, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				getClass().getName(), folder.getRoot().getPath()).redirectErrorStream(true).redirectOutput(out).start();
		// A non-zero exit means main threw or the JVM failed to load the agent.
		assertEquals(0, p.waitFor());
		List<String> lines = Files.readAllLines(out.toPath());
		// 0 is JFileChooser.APPROVE_OPTION; the save gets the filter's suffix
		assertTrue(lines.toString(), lines.contains("0 b.gif") && lines.contains("0 copy.gif"));
	}
}
