/*
 * Runs one test suite against each of three MemcachedClient wrappers, all connected to a memcached
 * server at 127.0.0.1. clients() builds each wrapper from its underlying library, and the
 * constructor checks the wrapper type, so a failing row names its implementation. Keys get a
 * unique suffix per test instance so that runs against a shared server do not collide. The expiry
 * test sleeps several seconds.
 */
package org.dormetra.core.cache.memcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.BinaryConnectionFactory;

import org.dormetra.core.cache.memcache.impl.JMemcachedClient;
import org.dormetra.core.cache.memcache.impl.SpyMemcachedClient;
import org.dormetra.core.cache.memcache.impl.XMemcachedClient;
import org.dormetra.core.cache.service.MemcachedService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.danga.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/**
 * The three wrappers against the memcached that .ci/run starts (port: system property memcached.port).
 */
@RunWith(Parameterized.class)
public class MemcachedClientsTest {

	/**
	 * The port comes from the memcached.port system property and defaults to 11311.
	 */
	static final String HOST = "127.0.0.1:" + Integer.getInteger("memcached.port", 11311);

	@Parameters(name = "{0}")
	public static Collection<Object[]> clients() throws Exception {
		// The pool name "test" ties this pool to the MemCachedClient("test") built below, and the
		// pool is initialized before that client is created.
		SockIOPool pool = SockIOPool.getInstance("test");
		pool.setServers(new String[] { HOST });
		pool.initialize();
		Object spy = new net.spy.memcached.MemcachedClient(new BinaryConnectionFactory(), AddrUtil.getAddresses(HOST));
		MemcachedClientFactoryBean bean = new MemcachedClientFactoryBean();
		bean.setClient(spy);
		// Each row is the expected wrapper class followed by the client it is constructed with.
		return Arrays.asList(new Object[][] {
				{ XMemcachedClient.class, MemcachedClientFactory.getMemcachedClient(HOST) },
				{ SpyMemcachedClient.class, bean.getObject() },
				{ JMemcachedClient.class, MemcachedClientFactory.getMemcachedClient(new MemCachedClient("test")) } });
	}

	private final MemcachedClient client;
	private final String key;

	public MemcachedClientsTest(Class<?> type, MemcachedClient client) {
		assertEquals(type, client.getClass());
		this.client = client;
		// The class name plus System.nanoTime keeps keys apart between wrappers and between runs.
		this.key = type.getSimpleName() + System.nanoTime();
	}

	@Test
	public void setsAddsReplacesGetsAndDeletes() {
		client.set(key, "v1");
		assertEquals("v1", client.get(key));
		// add must leave an existing key untouched, so key still reads v1.
		client.add(key, "other");
		client.add(key + "a", "a", 60);
		client.add(key + "b", "b", new Date(System.currentTimeMillis() + 60000));
		assertEquals("v1", client.get(key));
		client.replace(key, "v2");
		client.replace(key + "a", "a2", 60);
		client.replace(key + "b", "b2", new Date(System.currentTimeMillis() + 60000));
		// replace must not create a missing key.
		client.replace(key + "none", "x");
		assertFalse(client.containsKey(key + "none"));
		// Values come back in request order, with null for the missing key.
		assertArrayEquals(new Object[] { "v2", "a2", "b2", null }, client.getMultiArray(new String[] { key, key + "a", key + "b", key + "none" }));
		Map<String, Object> multi = client.getMulti(new String[] { key, key + "a" });
		assertEquals("v2", multi.get(key));
		assertEquals("a2", multi.get(key + "a"));

		// delete returns the value it removed, and null once nothing is there.
		assertEquals("v2", client.delete(key));
		assertFalse(client.containsKey(key));
		assertNull(client.delete(key));
	}

	@Test
	public void expiryAndGetAndTouch() throws Exception {
		client.set(key + "s", "s", 1);
		client.set(key + "d", "d", new Date(System.currentTimeMillis() + 2000));
		client.add(key + "a", "a", 1);
		client.set(key + "r", "r");
		client.replace(key + "r", "r2", 1);
		client.set(key + "t", "t");
		client.set(key + "kept", "kept");
		// Forty days exceeds memcached's thirty-day limit for relative expiry seconds, so this
		// entry checks that a Date far ahead is still stored and readable.
		client.set(key + "far", "far", new Date(System.currentTimeMillis() + 40L * 24 * 3600 * 1000));
		assertEquals("far", client.get(key + "far"));
		// getAndTouch returns the value and resets its expiry to one second.
		assertEquals("t", client.getAndTouch(key + "t", 1));
		assertTrue(client.containsKey(key + "d"));
		// 3.5 seconds outlasts the longest short expiry, two seconds, with some margin.
		Thread.sleep(3500);
		for (String suffix : new String[] { "s", "d", "a", "r", "t" }) {
			assertNull(suffix, client.get(key + suffix));
		}
		// An entry set without expiry survives the wait.
		assertEquals("kept", client.get(key + "kept"));
	}

	@Test
	public void countsUpAndDown() {
		// Counter trace: the missing key starts at 5, then 5+2=7, 7-3=4, 4-1=3 and 3+1=4.
		assertEquals(5, client.addOrIncr(key, 5));
		assertEquals(7, client.incr(key, 2));
		assertEquals(4, client.decr(key, 3));
		assertEquals(3, client.addOrDecr(key, 1));
		assertEquals(4, client.addOrIncr(key, 1));
		// On a missing key addOrDecr is expected to store 0, not -2, and incrementing that by 1
		// gives 1.
		assertEquals(0, client.addOrDecr(key + "n", 2));
		assertEquals(1, client.incr(key + "n", 1));
	}

	/**
	 * Passes only if UnsupportedOperationException is thrown; clear() is the last call and comes
	 * after the service's put, get and delete checks.
	 */
	@Test(expected = UnsupportedOperationException.class)
	public void serviceHandsOnToTheClient() {
		MemcachedService service = new MemcachedService();
		service.setClient(client);
		service.put(key, "a");
		service.put(key + "i", "b", 60);
		service.put(key + "d", "c", new Date(System.currentTimeMillis() + 60000));
		assertEquals("a", service.get(key));
		assertTrue(service.containsKey(key + "i"));
		assertEquals("c", service.delete(key + "d"));
		assertFalse(service.containsKey(key + "d"));
		service.clear();
	}
}
