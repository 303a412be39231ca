/*
 * Adapts a spymemcached client to MemcachedClient. Storage calls pass the native result back
 * unchanged, with 0 as the expiry when none is given, and Date expiries are converted by
 * MemcachedClientFactory.getExpiry. Counter failures are logged and reported as 0. addOrIncr and
 * addOrDecr check with containsKey and seed a missing key before counting.
 */
package org.dormetra.core.cache.memcache.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.spy.memcached.CASValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dormetra.core.cache.memcache.MemcachedClient;
import org.dormetra.core.cache.memcache.MemcachedClientFactory;

public class SpyMemcachedClient implements MemcachedClient {
	
	private net.spy.memcached.MemcachedClient client = null;
	
	private static final Log logger = LogFactory.getLog(SpyMemcachedClient.class);
	
	public SpyMemcachedClient() {}
	
	public SpyMemcachedClient(net.spy.memcached.MemcachedClient client) {
		setClient(client);
	}
	
	public void setClient(net.spy.memcached.MemcachedClient client) {
		this.client = client;
	}

	@Override
	public Object get(String key) {
		return client.get(key);
	}

	@Override
	public Object getAndTouch(String key, int expiry) {
		// The native call returns the value together with its CAS token, so only the value is
		// passed on, or null when the client returns nothing.
		CASValue<Object> value = client.getAndTouch(key, expiry);
		return value == null ? null : value.getValue();
	}

	@Override
	public Object set(String key, Object value) {
		// An expiry of 0 means memcached never expires the item; the spy client's result object is
		// returned unchanged, not the stored value.
		return client.set(key, 0, value);
	}

	@Override
	public Object set(String key, Object value, Date expiry) {
		// The date becomes the seconds between it and now, truncated to int. For example, a date
		// 90 seconds ahead gives 90. A date beyond thirty days goes as its unix time.
		return this.set(key, value, MemcachedClientFactory.getExpiry(expiry));
	}

	@Override
	public Object set(String key, Object value, int expiry) {
		return client.set(key, expiry, value);
	}

 	@Override
	public Object add(String key, Object value) {
		return client.add(key, 0, value);
 	}

 	@Override
	public Object add(String key, Object value, Date expiry) {
		return this.add(key, value, MemcachedClientFactory.getExpiry(expiry));
	}

	@Override
	public Object add(String key, Object value, int expiry) {
		return client.add(key, expiry, value);
	}

	@Override
	public Object replace(String key, Object value) {
		return client.replace(key, 0, value);
	}

	@Override
	public Object replace(String key, Object value, Date expiry) {
		return this.replace(key, value, MemcachedClientFactory.getExpiry(expiry));
	}

	@Override
	public Object replace(String key, Object value, int expiry) {
		return client.replace(key, expiry, value);
	}

	@Override
	public Object delete(String key) {
		Object obj = this.get(key);
		try {
			// The delete returns a future, and get() blocks until the result arrives; a failed or
			// interrupted wait is logged and yields null.
			if (client.delete(key).get()) {
				return obj;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	@Override
	public boolean containsKey(String key) {
		if (this.get(key) != null) {
			return true;
		}
		return false;
	}

	@Override
	public Object[] getMultiArray(String[] keys) {
		// One get per key in key order, so res[i] matches keys[i] and holds null for a miss.
		Object[] res = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			res[i] = this.get(keys[i]);
		}
		return res;
	}
	
 	@Override
	public Map<String, Object> getMulti(String[] keys) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], this.get(keys[i]));
		}
		return map;
 	}

	@Override
	public long incr(String key, long inc) {
		try {
			return client.incr(key, inc);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0L;
		}
	}

	@Override
	public long decr(String key, long decr) {
		try {
			return client.decr(key, decr);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0L;
		}
	}

	@Override
	public long addOrIncr(String key, long inc) {
		if (!this.containsKey(key)) {
			// memcached increments only decimal text, so the seed is the string "0". If another
			// client creates the key after the check, the add fails and the increment uses the
			// value already there. For example, a missing key with inc 5 is seeded with "0" and
			// then returns 5.
			this.add(key, "0");
		}
		return this.incr(key, inc);
	}

	@Override
	public long addOrDecr(String key, long decr) {
		if (!this.containsKey(key)) {
			this.add(key, "0");
		}
		return this.decr(key, decr);
	}

}
