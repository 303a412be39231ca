/*
 * Stand-in for the java_memcached 2.x client class com.danga.MemCached.MemCachedClient, which no
 * package registry serves. It hands every call on to its successor, com.whalin:Memcached-Java-Client,
 * whose client has the same members. Compiled for the build and the tests only; not in the jar.
 */
package com.danga.MemCached;

public class MemCachedClient extends com.whalin.MemCached.MemCachedClient {

	public MemCachedClient(String poolName) {
		super(poolName);
	}
}
