/*
 * Key-value cache contract: store with a default, int or Date expiry, look up, test or remove one
 * key, or clear everything.
 */
package org.dormetra.core.cache.service;

import java.util.Date;

public interface CacheService {
	
	public Object get(String key);

	public void put(String key, Object value);
	
	public void put(String key, Object value,int expiry);
	
	public void put(String key, Object value,Date expiry);
	
	public boolean containsKey(String key);
	
	public Object delete(String key);
	
	public void clear();
}
