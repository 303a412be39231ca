/*
 * Checks that a space-separated host:port list is parsed into socket addresses, and that malformed
 * lists fail.
 */
package org.dormetra.core.cache.memcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;

public class MemcachedClientFactoryTest {

	@Test
	public void parsesSpaceSeparatedHostList() {
		List<InetSocketAddress> addrs = MemcachedClientFactory.getAddresses("localhost:11211 127.0.0.1:11212");
		assertEquals(2, addrs.size());
		assertEquals("localhost", addrs.get(0).getHostName());
		assertEquals(11212, addrs.get(1).getPort());
	}

	@Test
	public void rejectsBadHostLists() {
		// null must raise NullPointerException; each other entry must raise
		// IllegalArgumentException, and a NumberFormatException, as for "host:port", counts as
		// one.
		for (String bad : new String[] { null, " ", "nocolon", ":11211", "host:port" }) {
			try {
				MemcachedClientFactory.getAddresses(bad);
				fail(bad);
			} catch (NullPointerException e) {
				assertNull(bad);
			} catch (IllegalArgumentException e) {
				// NumberFormatException is one too
			}
		}
		// Building a client from a malformed list yields null instead of an exception.
		assertNull(MemcachedClientFactory.getMemcachedClient("nocolon"));
	}
}
