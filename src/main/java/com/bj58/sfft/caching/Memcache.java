/*
 * Wraps a MemcachedClient built from a config file behind methods that catch every exception, log
 * it, and return false, null or 0 instead of throwing. Wrappers are cached per lower-cased,
 * trimmed path, so paths that differ only in case or surrounding spaces share one wrapper. Date
 * expiries are turned into seconds relative to now before reaching the client. The hashCode and
 * asString parameters are accepted but never passed on. The Map-returning getMulti overloads only
 * log and return null.
 */
package com.bj58.sfft.caching;

import com.bj58.spat.memcached.MemcachedClient;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 为取消memcached的调用提供替代性方法
 * 现使用MemcachedClient.getInstrance(configFile).get(String key);等该类规定的方法来获取数据
 */
@Deprecated
public class Memcache {
	/**
	 * Comes from MemcachedClient.getInstrance, which caches clients by the exact path string, so
	 * wrappers for the same path share one client.
	 */
	private MemcachedClient client;
	/**
	 * Keyed by configFile.toLowerCase().trim(), not by the raw path.
	 */
	private static final Map<String, Memcache> Caches = new ConcurrentHashMap<String, Memcache>();
	/**
	 * Guards wrapper construction so that concurrent first calls for one key build only one
	 * wrapper.
	 */
	private static final Object locker = new Object();
	private static final Log logger = LogFactory.getLog(Memcache.class);

	private Memcache(String configFile) throws Exception {
		this.client = MemcachedClient.getInstrance(configFile);
	}

	/**
	 * Checks the map first without the lock, then again under it, so only one wrapper is ever
	 * stored per key. If the client cannot be built, the stack trace is printed and null is
	 * returned. Nothing is cached in that case, so a later call tries again. A null configFile
	 * throws NullPointerException at toLowerCase.
	 */
	public static Memcache GetMemcache(String configFile) {
		String key = configFile.toLowerCase().trim();
		if (Caches.containsKey(key))
			return Caches.get(key);
		synchronized (locker) {
			if (Caches.containsKey(key))
				return Caches.get(key);
			Memcache m = null;
			try {
				// Gets the untouched configFile. For paths that collide on the key, whichever
				// spelling arrives first decides which file is loaded.
				m = new Memcache(configFile);
				Caches.put(key, m);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return m;
		}
	}

	/**
	 * Gives the whole seconds between now and time, truncated toward zero. A date 90,500 ms ahead
	 * yields 90, and a date in the past yields a negative number.
	 */
	private int getExpiry(Date time) {
		return (int) ((time.getTime() - new Date().getTime()) / 1000);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).delete(key)
	 * */
	@Deprecated
	public boolean delete(String key) {
		// MemcachedClient.delete only sends the request asynchronously, so true means it was
		// dispatched, not that the key existed.
		try {
			this.client.delete(key);
			return true;
		} catch (Exception e) {
			logger.error("delete error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).delete(key)
	 * */
	@Deprecated
	public boolean delete(String key, Date expiry) {
		// The expiry argument is ignored; this behaves exactly like delete(key).
		try {
			this.client.delete(key);
			return true;
		} catch (Exception e) {
			logger.error("delete error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).delete(key)
	 * */
	@Deprecated
	public boolean delete(String key, Integer hashCode, Date expiry) {
		try {
			this.client.delete(key);
			return true;
		} catch (Exception e) {
			logger.error("delete error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).set(key,value)
	 * */
	@Deprecated
	public boolean set(String key, Object value) {
		// Forwards hashCode 0, which the three-argument overload ignores; client.set(key, value)
		// then stores with expiry 0.
		return set(key, value, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).set(key,value)
	 * */
	@Deprecated
	public boolean set(String key, Object value, Integer hashCode) {
		// The client's set is asynchronous, so false arises only from a failure while building or
		// sending the request.
		try {
			this.client.set(key, value);
			return true;
		} catch (Exception e) {
			logger.error("set error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).set(key,value,expire)
	 * */
	@Deprecated
	public boolean set(String key, Object value, Date expiry) {
		// Forwards to the four-argument overload, which passes getExpiry(expiry) seconds to the
		// client.
		return set(key, value, expiry, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).set(key,value,expire)
	 * */
	@Deprecated
	public boolean set(String key, Object value, Date expiry, Integer hashCode) {
		try {
			// An expiry two minutes ahead becomes client.set(key, value, 120).
			this.client.set(key, value, getExpiry(expiry));
			return true;
		} catch (Exception e) {
			logger.error("set error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).add(key,value)
	 * */
	@Deprecated
	public boolean add(String key, Object value) {
		return add(key, value, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).add(key,value)
	 * */
	@Deprecated
	public boolean add(String key, Object value, Integer hashCode) {
		try {
			// The add is sent asynchronously, so true does not mean the key was absent; a
			// server-side refusal is never reported here.
			this.client.add(key, value);
			return true;
		} catch (Exception e) {
			logger.error("add error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).add(key,value,expire)
	 * */
	@Deprecated
	public boolean add(String key, Object value, Date expiry) {
		return add(key, value, expiry, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).add(key,value,expire)
	 * */
	@Deprecated
	public boolean add(String key, Object value, Date expiry, Integer hashCode) {
		try {
			// Same expiry conversion as set, for example a date 30 s ahead gives 30.
			this.client.add(key, value, getExpiry(expiry));
			return true;
		} catch (Exception e) {
			logger.error("add error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).replace(key,value)
	 * */
	@Deprecated
	public boolean replace(String key, Object value) {
		return replace(key, value, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).replace(key,value)
	 * */
	@Deprecated
	public boolean replace(String key, Object value, Integer hashCode) {
		try {
			// Sent asynchronously like add, so a missing key is not reported as false.
			this.client.replace(key, value);
			return true;
		} catch (Exception e) {
			logger.error("replace error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).replace(key,value)
	 * */
	@Deprecated
	public boolean replace(String key, Object value, Date expiry) {
		return replace(key, value, expiry, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).replace(key,value)
	 * */
	@Deprecated
	public boolean replace(String key, Object value, Date expiry, Integer hashCode) {
		try {
			// Same expiry conversion as set.
			this.client.replace(key, value, getExpiry(expiry));
			return true;
		} catch (Exception e) {
			logger.error("replace error", e);
			return false;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).get(key)
	 */
	@Deprecated
	public Object get(String key) {
		// Returns null both for a cache miss and for any exception, so callers cannot tell the two
		// apart.
		return get(key, 0, true);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).get(key)
	 */
	@Deprecated
	public Object get(String key, Integer hashCode) {
		// Always passes 0 whatever hashCode was given.
		return get(key, 0, true);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).get(key)
	 */
	@Deprecated
	public Object get(String key, Integer hashCode, boolean asString) {
		// The asString flag has no effect; the client's own serializer decodes the value.
		try {
			return this.client.get(key);
		} catch (Exception e) {
			logger.error("get error", e);
			return null;
		}
	}

	/**
	 * 如果要取多个key
	 * @deprecated 多key 获取此方法不再支持，请使用多key  public List<? extends Object> gets(String... keys) throws Exception；
	 */
	@Deprecated
	public Object[] getMultiArray(String[] keys) {
		return getMultiArray(keys, null, true);
	}

	/**
	 * 如果要取多个key
	 * @deprecated 多key 获取此方法不再支持，请使用多key  public List<? extends Object> gets(String... keys) throws Exception；
	 */
	@Deprecated
	@SuppressWarnings("unused")
	public Object[] getMultiArray(String[] keys, Integer[] hashCodes) {
		return getMultiArray(keys, null, true);
	}

	/**
	 * 如果要取多个key
	 * @deprecated 多key 获取此方法不再支持，请使用多key  public List<? extends Object> gets(String... keys) throws Exception；
	 */
	@Deprecated
	@SuppressWarnings("unused")
	public Object[] getMultiArray(String[] keys, Integer[] hashCodes, boolean asString) {
		try {
			// client.gets prepends the key prefix into the caller's keys array in place. It
			// returns only found, non-null values, collected concurrently per server. The
			// resulting array may therefore be shorter than keys, and its order need not follow
			// keys.
			List<? extends Object> list = this.client.gets(keys);
			if (list == null)
				return null;
			return list.toArray();
		} catch (Exception e) {
			logger.error("getMultiArray error", e);
			return null;
		}
	}

	/**
	 * @deprecated 使用获取多个 public List<? extends Object> gets(String... keys) throws Exception 代替
	 */
	@Deprecated
	public Map<String, Object> getMulti(String[] keys) {
		// Never reaches the cache; each call logs at error level and returns null.
		logger.error("Map<String, Object> getMulti(String[] keys)  该方法停止支持，请使用 com.bj58.spat.memcached.MemcachedClient");
		return null;
	}

	/**
	 * @deprecated 使用获取多个 public List<? extends Object> gets(String... keys) throws Exception 代替
	 */
	@Deprecated
	public Map<String, Object> getMulti(String[] keys, Integer[] hashCodes) {
		logger.error("Map<String, Object> getMulti(String[] keys, Integer[] hashCodes)   该方法停止支持，请使用 com.bj58.spat.memcached.MemcachedClient");
		return null;
	}

	/**
	 * @deprecated 使用获取多个 public List<? extends Object> gets(String... keys) throws Exception 代替
	 */
	@Deprecated
	public Map<String, Object> getMulti(String[] keys, Integer[] hashCodes, boolean asString) {
		logger.error("Map<String, Object> getMulti(String[] keys, Integer[] hashCodes, boolean asString)  该方法停止支持，请使用 com.bj58.spat.memcached.MemcachedClient");
		return null;
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).get(key) 直接通过返回null和有用对象来验证
	 * */
	@Deprecated
	public boolean keyExists(String key) {
		logger.warn("memcached不提供单独获取key的调用，请直接用get方法");
		// Costs a full get. It returns false for a miss, for a stored null, and for any error
		// alike.
		return this.get(key) != null;
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).incr()
	 */
	@Deprecated
	public long addOrIncr(String key) {
		// Same as incr(key): no initial value is set for a missing key.
		return incr(key, 1, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).incr()
	 */
	@Deprecated
	public long addOrIncr(String key, long inc) {
		return incr(key, inc, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).incr()
	 */
	@Deprecated
	@SuppressWarnings("unused")
	public long addOrIncr(String key, long inc, Integer hashCode) {
		// The hashCode argument is dropped.
		return incr(key, inc, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).decr()
	 */
	@Deprecated
	public long addOrDecr(String key) {
		return decr(key, 1, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).decr()
	 */
	@Deprecated
	public long addOrDecr(String key, long inc) {
		return decr(key, inc, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).decr()
	 */
	@Deprecated
	@SuppressWarnings("unused")
	public long addOrDecr(String key, long inc, Integer hashCode) {
		// The hashCode argument is dropped.
		return decr(key, inc, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).incr(), 此方法对key没有初始值处理，返回是0是有可能是为报错的，应谨慎操作
	 */
	@Deprecated
	public long incr(String key) {
		return incr(key, 1, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).incr(), 此方法对key没有初始值处理，返回是0是有可能是为报错的，应谨慎操作
	 */
	@Deprecated
	public long incr(String key, long inc) {
		return incr(key, inc, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).incr(), 此方法对key没有初始值处理，返回是0是有可能是为报错的，应谨慎操作
	 */
	@Deprecated
	@SuppressWarnings("unused")
	public long incr(String key, long inc, Integer hashCode) {
		try {
			// The client call uses default value 0 and expiry 0. It throws for any status other
			// than NO_ERROR, which this catch turns into 0.
			return this.client.incr(key, inc);
		} catch (Exception e) {
			logger.error("incr error", e);
			return 0;
		}
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).decr(), 此方法对key没有初始值处理，返回是0是有可能是为报错的，应谨慎操作
	 */
	@Deprecated
	public long decr(String key) {
		return decr(key, 1, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).decr(), 此方法对key没有初始值处理，返回是0是有可能是为报错的，应谨慎操作
	 */
	@Deprecated
	public long decr(String key, long inc) {
		return decr(key, inc, 0);
	}

	/**
	 * @deprecated 使用MemcachedClient getInstrance(memcacheConfig).decr(), 此方法对key没有初始值处理，返回是0是有可能是为报错的，应谨慎操作
	 */
	@Deprecated
	@SuppressWarnings("unused")
	public long decr(String key, long inc, Integer hashCode) {

		try {
			// As with incr, any non-success status surfaces as an exception in the client and
			// becomes 0 here.
			return this.client.decr(key, inc);
		} catch (Exception e) {
			logger.error("decr error", e);
			return 0;
		}
	}
}
