/*
 * Checks that a TimedReferenceMap with a 400 ms lifetime drops an entry nobody reads but keeps one
 * read every 50 ms for 1.5 s, far past that lifetime.
 */
package com.t4l.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TimedReferenceMapTest {

	@Test
	public void testUnreadEntryIsDroppedAndReadEntryStays() throws Exception {
		TimedReferenceMap<String, String> map = new TimedReferenceMap<String, String>(400);
		map.put("read", "kept");
		map.put("unread", "dropped");
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			assertEquals("kept", map.get("read"));
			Thread.sleep(50);
		}
		assertFalse(map.containsKey("unread"));
		assertEquals("kept", map.get("read"));
	}
}
