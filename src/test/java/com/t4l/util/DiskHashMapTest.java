/*
 * Checks that DiskHashMap writes its values into the backing file, grows or reuses space as values
 * change size, and that its main method runs to the end in a separate JVM. The first test reads
 * the fields last_used_byte and garbage to see where each write went.
 */
package com.t4l.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskHashMapTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testKeepsValuesOnDisk() throws Exception {
		File file = folder.newFile("map");
		DiskHashMap map = new DiskHashMap(file, 1024, 512);
		map.put("a", "first value".getBytes("UTF-8"));
		map.put("b", new String[] { "x", "y" });
		// The raw file bytes contain the value's text, so it has reached the disk.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("first value"));
		assertArrayEquals(new String[] { "x", "y" }, (String[]) map.get("b"));

		// Worked case: the longer value for a moves last_used_byte forward; the shorter one after
		// it leaves the end where it was.
		long end = map.last_used_byte;
		map.put("a", "a longer first value".getBytes("UTF-8"));
		assertEquals("a longer first value", new String((byte[]) map.get("a"), "UTF-8"));
		assertTrue(map.last_used_byte > end);
		end = map.last_used_byte;
		map.put("a", "short".getBytes("UTF-8"));
		assertEquals("short", new String((byte[]) map.get("a"), "UTF-8"));
		assertEquals(end, map.last_used_byte);

		// Removing b leaves two recorded free regions; c is then written into one of them, so the
		// end does not move and one region remains.
		map.remove("b");
		assertNull(map.get("b"));
		assertEquals(2, map.garbage.size());
		map.put("c", "reuse".getBytes("UTF-8"));
		assertEquals("reuse", new String((byte[]) map.get("c"), "UTF-8"));
		assertEquals(end, map.last_used_byte);
		assertEquals(1, map.garbage.size());
	}

	@Test
	public void testMainRuns() throws Exception {
		File out = folder.newFile("out.log");
		// Runs DiskHashMap.main with the current java and classpath, merging stderr into the log
		// so any trace shows in the assertion message; it must exit with 0 and end with a
		// SpellCheck: line.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), DiskHashMap.class.getName()).redirectErrorStream(true)
				.redirectOutput(out).start();
		assertEquals(0, p.waitFor());
		List<String> lines = Files.readAllLines(out.toPath());
		assertTrue(lines.toString(), lines.get(lines.size() - 1).startsWith("SpellCheck: "));
	}
}
