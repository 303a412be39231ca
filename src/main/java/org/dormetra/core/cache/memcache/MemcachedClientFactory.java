/*
 * Turns native memcached clients from three libraries into MemcachedClient wrappers. A registry
 * maps each native client class name to a wrapper class, and getMemcachedClient(Object) injects
 * the native client into the first wrapper whose entry fits. getMemcachedClient(String) builds an
 * xmemcached client by reflection from a host list parsed by getAddresses, then goes through the
 * same lookup. getExpiry converts Date expiries into the integer form the wrappers pass on.
 */
package org.dormetra.core.cache.memcache;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dormetra.core.cache.memcache.impl.JMemcachedClient;
import org.dormetra.core.cache.memcache.impl.SpyMemcachedClient;
import org.dormetra.core.cache.memcache.impl.XMemcachedClient;
import org.dormetra.core.util.BeanUtils;
import org.dormetra.core.util.DateUtils;

public class MemcachedClientFactory {
	
	/**
	 * Entries are class names resolved with Class.forName inside a try, so a library absent from
	 * the classpath only makes its entry fail to match, and the LinkedHashMap fixes the lookup
	 * order.
	 */
	private static Map<String, Class<? extends MemcachedClient>> REGISTERED = new LinkedHashMap<String, Class<? extends MemcachedClient>>();
	static {
		synchronized(REGISTERED) {
			REGISTERED.put("net.spy.memcached.MemcachedClient", SpyMemcachedClient.class);
			REGISTERED.put("net.rubyeye.xmemcached.MemcachedClient", XMemcachedClient.class);
			REGISTERED.put("com.danga.MemCached.MemCachedClient", JMemcachedClient.class);
		}
	}

	/**
	 * 将以空格分隔的"host:port"列表解析为地址列表, 供创建xmemcached客户端使用
	 */
	public static List<InetSocketAddress> getAddresses(String hostList) {
		if (hostList == null)
			throw new NullPointerException("Null host list");
		if (hostList.trim().equals(""))
			throw new IllegalArgumentException("No hosts in list:  ``"
					+ hostList + "''");

		ArrayList<InetSocketAddress> addrs = new ArrayList<InetSocketAddress>();
		for (String hoststuff : hostList.split(" ")) {
			// lastIndexOf keeps colons inside the host part, and a value below 1 rejects a token
			// with no colon or an empty host; a doubled space yields an empty token that fails
			// here too. For example, "a:11211 b:11212" gives two addresses.
			int finalColon = hoststuff.lastIndexOf(':');
			if (finalColon < 1)
				throw new IllegalArgumentException("Invalid server ``"
						+ hoststuff + "'' in list:  " + hostList);
			String hostPart = hoststuff.substring(0, finalColon);
			String portNum = hoststuff.substring(finalColon + 1);

			addrs.add(new InetSocketAddress(hostPart, Integer
					.parseInt(portNum)));
		}
		assert !addrs.isEmpty() : "No addrs found";
		return addrs;
	}

	/**
	 * The expiry memcached reads for a date: the seconds from now, or beyond thirty days, where
	 * memcached takes the number as a unix time, the date's own unix seconds.
	 */
	public static int getExpiry(Date expiry) {
		long seconds = DateUtils.secondDiff(expiry, new Date());
		return (int) (seconds > 30 * 24 * 3600 ? expiry.getTime() / 1000L : seconds);
	}

	/**
	 * Re-registering an existing name replaces its wrapper class but keeps its place in the lookup
	 * order, and new names are tried after the built-ins.
	 */
	public static synchronized void register(String rawClazz,
			Class<? extends MemcachedClient> clientClazz) {
		REGISTERED.put(rawClazz, clientClazz);
	}

	public static MemcachedClient getMemcachedClient(String hosts) {
		MemcachedClient mc = null;
		try {
			// Any failure, including a missing xmemcached library or a bad host list, is swallowed
			// and yields null.
			Object builder = Class.forName(
					"net.rubyeye.xmemcached.XMemcachedClientBuilder")
					.newInstance();
			Class<?> clazz = builder.getClass();
			Constructor<?> cons = clazz.getConstructor(List.class);
			if (cons != null) {
				builder = cons.newInstance(getAddresses(hosts));
			}
			Method method = clazz.getMethod("build");
			if (method != null) {
				mc = getMemcachedClient(method.invoke(builder));
			}
		} catch (Exception e) {

		}
		return mc;
	}

	public static MemcachedClient getMemcachedClient(Object rawClient) {
		MemcachedClient mc = null;
		Class<? extends MemcachedClient> cls = null;
		for (String name : REGISTERED.keySet()) {
			try {
				// Class.forName fails when the library is absent and cast fails when rawClient is
				// not an instance, and either case skips the entry; a null rawClient casts to any
				// class, so it matches the first loadable entry.
				Class.forName(name).cast(rawClient);
				cls = REGISTERED.get(name);
			} catch (Exception e) {
				cls = null;
			}
			if (cls == null) {
				continue;
			}
			try {
				mc = cls.newInstance();
			} catch (Exception e) {

			}
			if (mc == null) {
				continue;
			}
			try {
				// If the wrapper has no client field, the wrapper is still returned, without a
				// native client.
				BeanUtils.forceSetProperty(mc, "client", rawClient);
			} catch (NoSuchFieldException e) {

			}
			break;
		}
		return mc;
	}

	public static void main(String[] args) {
		MemcachedClient mc = getMemcachedClient("192.168.3.60:11211");
		System.out.println(mc);
	}
}
