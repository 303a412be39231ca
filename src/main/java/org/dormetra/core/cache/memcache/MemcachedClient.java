package org.dormetra.core.cache.memcache;

import java.util.Date;
import java.util.Map;

/**
 * memcached接口.
 * 有任何变动请确保@link MemcachedClientFactory正常
 */
public interface MemcachedClient {

	/**
	 * 设置对象
	 * @param key
	 * @param object
	 */
	public Object set(String key, Object object);

	/**
	 * 设置对象
	 * @param key
	 * @param object
	 * @param expiry
	 */
	public Object set(String key, Object object, Date expiry);

	/**
	 * 设置对象
	 * @param key
	 * @param object
	 * @param expiry 过期的时间秒
	 */
	public Object set(String key, Object object, int expiry);

	/**
	 * 如果该key对应的缓存的项存在的话则设置失败
	 * @param key
	 * @param object
	 */
	public Object add(String key, Object object);

	/**
	 * 如果该key对应的缓存的项存在的话则设置失败
	 * @param key
	 * @param object
	 * @param expiry 失效时间
	 */
	public Object add(String key, Object object, Date expiry);

	/**
	 * 如果该key对应的缓存的项存在的话则设置失败
	 * @param key
	 * @param object
	 * @param expiry 过期时间秒
	 */
	public Object add(String key, Object object, int expiry);

	/**
	 * 仅当memcached中存在该值时替换
	 * @param key
	 * @param object
	 */
	public Object replace(String key, Object object);

	/**
	 * 仅当memcached中存在该值时替换
	 * @param key
	 * @param object
	 * @param expiry
	 */
	public Object replace(String key, Object object, Date expiry);

	/**
	 * 仅当memcached中存在该值时替换
	 * @param key
	 * @param object
	 * @param expiry
	 */
	public Object replace(String key, Object object, int expiry);

	/**
	 * 删除该key对应的缓存项, 删除成功则返回删除的值, 否则返回null
	 * @param key
	 */
	public Object delete(String key);

	/**
	 * 是否包含对应的key-value缓存项
	 * @param key
	 */
	public boolean containsKey(String key);

	/**
	 * 根据缓存的key获取值
	 * @param key
	 */
	public Object get(String key);

	/**
	 * 根据缓存的key更新过期时间并获取值
	 * @param key
	 * @param expiry
	 */
	public Object getAndTouch(String key, int expiry);

	/**
	 * 批量获取key对应的多个缓存项
	 * @param keys
	 */
	public Object[] getMultiArray(String[] keys);

	/**
	 * 批量获取key对应的多个缓存项
	 * @param keys
	 */
	public Map<String, Object> getMulti(String[] keys);

	/**
	 * 增加key对应的缓存值, 若该值不存在则操作失败
	 * @param key 缓存的key, 精度限定在32bit
	 * @param inc 增长的值
	 * @return 增加之后的值
	 */
	public long incr(String key, long inc);

	/**
	 * 减少key对应的缓存项, 若该值不存在则操作失败
	 * @param key 缓存的key, 精度限定在32bit
	 * @param dec 减少的值
	 * @return 减少之后的值
	 */
	public long decr(String key, long dec);

	/**
	 * 增加key对应的缓存项, 与incr不同的是, 若该值不存在则首先创建值为inc的项目
	 * @param key 缓存的key, 精度限定在32bit
	 * @param inc
	 * @return 增加后的值
	 */
	public long addOrIncr(String key, long inc);

	/**
	 * 减少key对应的缓存项, 与decr不同的是, 若该值不存在则首先创建值为0的项目
	 * @param key 缓存的key, 精度限定在32bit
	 * @param dec
	 * @return 减少后的值
	 */
	public long addOrDecr(String key, long dec);

}
