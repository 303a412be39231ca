/*
 * Keeps an in-process cache in two maps that share the same keys: values go in a HashMap, and
 * expiry dates go in a TreeMap. The cache is reached through one lazily created instance. Every
 * store goes through the Date overload of put, so each key is given an expiry. Expired entries are
 * dropped lazily, only when get or containsKey looks at them. Once the cache holds size entries, a
 * put first removes whichever key sorts first in the TreeMap.
 */
package org.dormetra.core.cache.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dormetra.core.util.DateUtils;

public class MapcachedService implements CacheService {
	private Map<String,Object> cache ;
	
	private Map<String,Date> expirys ;
	
	private static MapcachedService mapcachedService = null;
	
	private int size = 1024;
	
	public static synchronized MapcachedService getInstance() {
		if (mapcachedService == null) {
			mapcachedService = new MapcachedService();
		}
		return mapcachedService;
	}
	
	private MapcachedService() {
		cache   = new HashMap<String,Object>();
		expirys = new TreeMap<String,Date>();
	}
	
	/**
	 * Removes the key from both maps and returns true only when its expiry is strictly before now;
	 * a key stored with a null expiry never expires.
	 */
	private boolean isExpired(String key) {
		Date dt = expirys.get(key);
		if (dt != null && (dt.compareTo(new Date())<0)) { //if is expired
			expirys.remove(key);
			cache.remove(key);
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized Object get(String key) {
		if (isExpired(key)) {
			this.delete(key);
			return null;
		}
		
		return cache.get(key);
	}

	@Override
	public void put(String key, Object value) { //默认约30天
		put(key,value,DateUtils.addDays(new Date(),30));
	}

	@Override
	public void put(String key, Object value, int expiry) {
		put(key,value,DateUtils.addSeconds(new Date(), expiry));
	}

	@Override
	public synchronized void put(String key, Object value, Date expiry) {
		if (cache.size() >= size) {
			Iterator<String> it = expirys.keySet().iterator();
			if (it.hasNext()) {
				String ekey = it.next();
				expirys.remove(ekey);
				cache.remove(ekey);
			}
		}
		expirys.put(key, expiry);
		cache.put(key, value);
	}

	@Override
	public synchronized boolean containsKey(String key) {
		return isExpired(key) ? false : cache.containsKey(key);
	}

	@Override
	public synchronized Object delete(String key) {
		Object o = this.get(key);
		expirys.remove(key);
		cache.remove(key);
		return o;
	}

	@Override
	public synchronized void clear() {
		cache.clear();
		expirys.clear();
	}

	public void setSize(int size) {
		this.size = size;
	}
}
