/*
 * Adapts the com.danga MemCachedClient to MemcachedClient. Integer expiries go to
 * DateUtils.secondOffset along with the current time, and the resulting date goes through the Date
 * overloads. The set, add and replace forms without an expiry map the native boolean to the value
 * or null. Multi-key reads and containsKey are built from single get calls, so a missing key shows
 * up as null.
 */
package org.dormetra.core.cache.memcache.impl;

import com.danga.MemCached.MemCachedClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dormetra.core.cache.memcache.MemcachedClient;
import org.dormetra.core.util.DateUtils;

public class JMemcachedClient implements MemcachedClient {
	
	private MemCachedClient client = null;
	
	private static final Log logger = LogFactory.getLog(JMemcachedClient.class);
	
	public JMemcachedClient() {}
	
	public JMemcachedClient(MemCachedClient client) {
		setClient(client);
	}
	
	public void setClient(MemCachedClient client) {
		this.client = client;
	}
	
	@Override
	public Object get(String key) {
		return client.get(key);
	}

	@Override
	public Object getAndTouch(String key, int expiry) {
		// The client has no touch command: the value is set again with the new expiry.
		Object obj = client.get(key);
		if (obj != null) {
			client.set(key, obj, DateUtils.secondOffset(new Date(), expiry));
		}
		return obj;
	}

	@Override
	public Object delete(String key) {
		// The value is read before deleting so it can be returned. It is the value seen just
		// before the delete, and null comes back when the delete reports false.
		Object obj = client.get(key);
		if (client.delete(key)) {
			return obj;
		}
		logger.debug(new StringBuilder("delete").append(key).append("fail").toString());
		return null;
	}

	@Override
	public Object add(String key, Object value) {
		if (client.add(key, value)) {
			return value;
		}
		logger.debug(new StringBuilder("add").append(key).append(":").append(value).append("fail").toString());
		return null;
	}

	@Override
	public Object add(String key, Object value, int expiry) {
		return this.add(key, value, DateUtils.secondOffset(new Date(), expiry));
	}

	@Override
	public Object add(String key, Object value, Date expiry) {
		return client.add(key, value, expiry);
	}

	@Override
	public Object set(String key, Object value) {
		if (client.set(key, value)) {
			return value;
		}
		logger.debug(new StringBuilder("set").append(key).append(":").append(value).append("fail").toString());
		return null;
	}

	@Override
	public Object set(String key, Object value, Date expiry) {
		return client.set(key, value, expiry);
	}

	@Override
	public Object set(String key, Object value, int expiry) {
		return this.set(key, value, DateUtils.secondOffset(new Date(), expiry));
	}

	@Override
	public Object replace(String key, Object value) {
		if (client.replace(key, value)) {
			return value;
		}
		return null;
	}

	@Override
	public Object replace(String key, Object value, Date expiry) {
		return client.replace(key, value, expiry);
	}

	@Override
	public Object replace(String key, Object value, int expiry) {
		return this.replace(key, value, DateUtils.secondOffset(new Date(), expiry));
	}

	@Override
	public boolean containsKey(String key) {
		// Costs a full get: the value is fetched only to be tested and then discarded.
		if (this.get(key) != null) {
			return true;
		}
		return false;
	}

	@Override
	public Object[] getMultiArray(String[] keys) {
		Object[] res = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			res[i] = this.get(keys[i]);
		}
		return res;
	}
	
 	@Override
	public Map<String, Object> getMulti(String[] keys) {
		// Each key is fetched separately, so a missing key still gets an entry mapped to null, and
		// duplicate keys collapse into one entry.
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], this.get(keys[i]));
		}
		return map;
 	}

	@Override
	public long incr(String key, long inc) {
		return client.incr(key, inc);
	}

	@Override
	public long decr(String key, long decr) {
		return client.decr(key, decr);
	}

	@Override
	public long addOrIncr(String key, long inc) {
		return client.addOrIncr(key, inc);
	}

	@Override
	public long addOrDecr(String key, long decr) {
		// Adding 0 creates the item with value 0 only when it is absent and leaves an existing
		// value unchanged, so the decrement that follows finds an item even for a new key.
		client.addOrIncr(key, 0);
		return client.decr(key, decr);
	}

}
