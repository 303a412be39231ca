/*
 * Adapts an xmemcached client to MemcachedClient. Each native call is wrapped so that exceptions
 * are logged and become null, or 0 for the counters, and storage calls return the value on success
 * and null when the server refuses. Date expiries go through MemcachedClientFactory.getExpiry.
 * containsKey, the multi-gets, delete and the add-or counters are built from the single-key
 * methods. getAndTouch falls back to a get followed by a set when the native touch call throws.
 */
package org.dormetra.core.cache.memcache.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dormetra.core.cache.memcache.MemcachedClient;
import org.dormetra.core.cache.memcache.MemcachedClientFactory;

public class XMemcachedClient implements MemcachedClient {

	private net.rubyeye.xmemcached.MemcachedClient client = null;
	
	private static final Log logger = LogFactory.getLog(XMemcachedClient.class);
	
	/**
	 * Counts fallbacks in getAndTouch so that the compatibility message is logged only for the
	 * first three on each instance.
	 */
	private int warnCount = 0;
	
	public XMemcachedClient() {}
	
	public XMemcachedClient(net.rubyeye.xmemcached.MemcachedClient client) {
		setClient(client);
	}
	
	public void setClient(net.rubyeye.xmemcached.MemcachedClient client) {
		this.client = client;
	}

	@Override
	public Object get(String key) {
		try {
			return client.get(key);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Object getAndTouch(String key, int expiry) {
		try {
			try{
				return client.getAndTouch(key, expiry);
			}catch(Exception e){// 兼容memcached 1.6 以后
				// The fallback reads the value and stores it again with the new expiry. A miss
				// returns null and writes nothing, and a failed set is logged while the value
				// already read is still returned.
				Object o = client.get(key);
				if(o != null){ // null不必设值
					try{
						client.set(key, expiry, o);
						if(warnCount++ < 3){ // 防刷
							logger.debug("usage memcached 1.6x server or working in compatible mode.");
						}
					}catch(Exception e1){
						logger.error(e1.getMessage(),e1);
					}
				}
				return o;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Object set(String key, Object value) {
		try {
			// An expiry of 0 stores the item with no expiry, and a false result becomes null just
			// as an exception does.
			if (client.set(key, 0, value)) {
				return value;
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Object set(String key, Object value, Date expiry) {
		// The date becomes the seconds between it and now, truncated to int. For example, a date
		// 120 seconds ahead gives 120. A date beyond thirty days goes as its unix time.
		return this.set(key, value, MemcachedClientFactory.getExpiry(expiry));
	}

	@Override
	public Object set(String key, Object value, int expiry) {
		try {
			if (client.set(key, expiry, value)) {
				return value;
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Object add(String key, Object value) {
		try {
			// add succeeds only when the key is absent, so a null return covers both an existing
			// key and a failure.
			if (client.add(key, 0, value)) {
				return value;
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Object add(String key, Object value, Date expiry) {
		return this.add(key, value, MemcachedClientFactory.getExpiry(expiry));
	}

	@Override
	public Object add(String key, Object value, int expiry) {
		try {
			if (client.add(key, expiry, value)) {
				return value;
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Object replace(String key, Object value) {
		try {
			if (client.replace(key, 0, value)) {
				return value;
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Object replace(String key, Object value, Date expiry) {
		return this.replace(key, value, MemcachedClientFactory.getExpiry(expiry));
	}

	@Override
	public Object replace(String key, Object value, int expiry) {
		try {
			if (client.replace(key, expiry, value)) {
				return value;
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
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
	public Object delete(String key) {
		try {
			// The value is read first so it can be returned; if the delete reports false, null
			// comes back even when the read found a value.
			Object obj = this.get(key);
			if (client.delete(key)) {
				return obj;
			}
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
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
	public long decr(String key, long dec) {
		try {
			return client.decr(key, dec);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return 0L;
		}
	}

	@Override
	public long addOrIncr(String key, long inc) {
		if (!this.containsKey(key)) {
			// The seed is the string "0" because memcached increments decimal text. If another
			// client created the key after the check, the add fails and the increment works on
			// that value.
			this.add(key, "0");
		}
		return this.incr(key, inc);
	}

	@Override
	public long addOrDecr(String key, long dec) {
		if (!this.containsKey(key)) {
			// memcached stops decrements at zero, so a missing key with dec 3 is seeded with "0"
			// and yields 0.
			this.add(key, "0");
		}
		return this.decr(key, dec);
	}

}
