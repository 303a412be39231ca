/*
 * Tests the in-memory MapcachedService: put, get and delete, expiry, eviction when full, and
 * concurrent puts. The instance is a shared singleton, so reset() undoes each test's entries and
 * capacity change.
 */
package org.dormetra.core.cache.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class MapcachedServiceTest {

	private final MapcachedService cache = MapcachedService.getInstance();

	@After
	public void reset() {
		cache.clear();
		// Restores a capacity of 1024 after tests that shrink or raise it.
		cache.setSize(1024);
	}

	@Test
	public void putsGetsAndDeletes() {
		cache.put("a", 1);
		cache.put("b", 2, 60);
		cache.put("c", 3, new Date(System.currentTimeMillis() + 60000));
		assertEquals(2, cache.get("b"));
		assertTrue(cache.containsKey("c"));
		assertEquals(1, cache.delete("a"));
		assertFalse(cache.containsKey("a"));
		cache.clear();
		assertNull(cache.get("b"));
	}

	@Test
	public void expiredEntriesAreGone() {
		// A time-to-live of -1 seconds, or a date in the past, leaves the entry already expired,
		// so reads and delete find nothing.
		cache.put("old", 1, -1);
		cache.put("past", 2, new Date(System.currentTimeMillis() - 1000));
		assertNull(cache.get("old"));
		assertFalse(cache.containsKey("past"));
		assertNull(cache.delete("past"));
	}

	@Test
	public void evictsFirstSortedKeyWhenFull() {
		// With room for two, putting "c" evicts the smallest key in sort order, "a", even though
		// "b" was put earlier.
		cache.setSize(2);
		cache.put("b", 1);
		cache.put("a", 2);
		cache.put("c", 3);
		assertNull(cache.get("a"));
		assertEquals(1, cache.get("b"));
		assertEquals(3, cache.get("c"));
	}

	@Test(timeout = 60000)
	public void keepsEveryEntryPutFromSeveralThreads() throws Exception {
		// Capacity is unbounded so that none of the 4 x 20000 = 80000 entries is evicted.
		cache.setSize(Integer.MAX_VALUE);
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final String prefix = t + "-";
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 20000; i++) {
						cache.put(prefix + i, i);
					}
				}
			};
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++) {
			// Joining first makes sure the thread's puts have finished before they are read back.
			threads[t].join();
			for (int i = 0; i < 20000; i++) {
				assertEquals(i, cache.get(t + "-" + i));
			}
		}
	}
}
