/*
 * Adapts CacheService onto a MemcachedClient by forwarding each call unchanged; setClient must be
 * called before any other method.
 */
package org.dormetra.core.cache.service;

import java.util.Date;

import org.dormetra.core.cache.memcache.MemcachedClient;

public class MemcachedService implements CacheService {
	private MemcachedClient client ;
	
	public void setClient(MemcachedClient client) {
		this.client = client;
	}

	@Override
	public Object get(String key) {
		return client.get(key);
	} 

	@Override
	public void put(String key, Object value) {
		client.set(key, value);
	}

	@Override
	public void put(String key, Object value, int expiry) {
		client.set(key, value,expiry);
	}

	@Override
	public void put(String key, Object value, Date expiry) {
		client.set(key, value,expiry);
	}

	@Override
	public boolean containsKey(String key) {
		return client.containsKey(key);
	}

	@Override
	public Object delete(String key) {
		return client.delete(key);
	}

	@Override
	public void clear() {
		// Clearing is not offered through this adapter, so callers of clear on a CacheService must
		// expect UnsupportedOperationException from this implementation.
		throw new UnsupportedOperationException();
	}
}
