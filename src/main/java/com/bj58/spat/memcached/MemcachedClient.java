package com.bj58.spat.memcached;

import com.bj58.spat.memcached.communication.Server;
import com.bj58.spat.memcached.communication.ServerPool;
import com.bj58.spat.memcached.config.MemcachedConfig;
import com.bj58.spat.memcached.config.ServerConfig;
import com.bj58.spat.memcached.dispatch.Dispatcher;
import com.bj58.spat.memcached.exception.ConfigException;
import com.bj58.spat.memcached.protocol.ByteConverter;
import com.bj58.spat.memcached.protocol.IProtocolFactory;
import com.bj58.spat.memcached.protocol.OpCode;
import com.bj58.spat.memcached.protocol.Request;
import com.bj58.spat.memcached.protocol.Response;
import com.bj58.spat.memcached.protocol.ResponseStatus;
import com.bj58.spat.memcached.serializer.ISerializer;
import com.bj58.spat.memcached.serializer.SCFSerializer;
import com.bj58.spat.memcached.util.UDPClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * memcached客户端
 */
public class MemcachedClient {
	private static final Log logger = LogFactory
			.getLog(MemcachedClient.class);
	/**
	 * Instances are keyed by the exact confPath string, with no trimming or case folding.
	 */
	private static final Map<String, MemcachedClient> mapInstances = new ConcurrentHashMap<String, MemcachedClient>();
	private static final Object locker = new Object();

	private IProtocolFactory protocolFactory;
	private Dispatcher dispatcher;
	private ISerializer serializer;
	/**
	 * Sent with every store request. It becomes 1 only when the configured serializer is an
	 * SCFSerializer.
	 */
	private int FLAGS = 0;
	/**
	 * Used for every overload that takes no timeout; the constructor replaces it with the socket
	 * pool read timeout.
	 */
	private int DEFAULT_TIMEOUT = 1000;
	/**
	 * Runs the per-server tasks of gets; threads are created as needed and shared across calls on
	 * this instance.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private MemcachedConfig config;

	/**
	 * MemcachedClient私有构造函数
	 */
	private MemcachedClient(String confPath) throws ConfigException, IOException {
		config = MemcachedConfig.getInstrance(confPath);
		this.DEFAULT_TIMEOUT = config.getSoketPool().getReadTimeOut();
		this.protocolFactory = config.getProtocolFactory();
		this.serializer = config.getSerializer();
		// The serializer must be set on the factory before any request is built, because the
		// factory uses it to encode values.
		this.protocolFactory.setSerializer(serializer);

		if (this.serializer instanceof SCFSerializer)
			this.FLAGS = 1;

		ServerPool servPool = new ServerPool(config);
		// Construction fails when no server is usable, and the message lists every configured
		// ip:port, so no instance is cached for that path.
		if (servPool.getAllServer().size() <= 0) {
			StringBuilder sbERR = new StringBuilder(
					"can't connect to memcache server:");
			for (ServerConfig sc : config.getServers()) {
				sbERR.append(sc.getIp()).append(":").append(sc.getPort())
						.append(" ");
			}
			throw new IOException(sbERR.toString());
		}
		this.dispatcher = Dispatcher
				.getDispatcher(Dispatcher.DispatcherType.ConsistentHashDispatcher);
		this.dispatcher.init(servPool.getAllServer(), config);
		// Side effect: every new client also sets up a UDP client from the configured UDP server,
		// using UTF-8.
		UDPClient.createInstrance(config.getUdpServer().getIp(), config
				.getUdpServer().getPort(), "utf-8");
	}

	/**
	 * 客户端实例获取方法，如果不存在的情况下建立一个新的实例。
	 * @param confPath 指定的配置路径
	 * @return
	 * @throws ConfigException
	 * @throws IOException
	 */
	public static MemcachedClient getInstrance(String confPath)
			throws ConfigException, IOException {
		// The first read is unlocked; the second read under the lock means only one thread builds
		// the client for a path. A constructor exception leaves nothing cached.
		MemcachedClient client = mapInstances.get(confPath);
		if (client == null) {
			synchronized (locker) {
				client = mapInstances.get(confPath);
				if (client == null) {
					client = new MemcachedClient(confPath);
					mapInstances.put(confPath, client);
				}
			}
		}
		return client;
	}

	/**
	 * 异步set操作
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public <T> void set(String key, T value) throws Exception {
		set(key, value, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * 异步set操作
	 * @param key
	 * @param value
	 * @param expir
	 * @throws Exception
	 */
	public <T> void set(String key, T value, int expir) throws Exception {
		set(key, value, expir, DEFAULT_TIMEOUT);
	}

	/**
	 * 异步set操作
	 * @param key
	 * @param value
	 * @param expir
	 * @param timeout
	 * @throws Exception
	 */
	public <T> void set(String key, T value, int expir, int timeout)
			throws Exception {
		// The prefix is added before dispatch, so server choice is based on the prefixed key.
		key = config.getKeyPrefix() + key;
		// The true flag marks the request as asynchronous. No response is awaited and timeout is
		// unused here.
		Request req = protocolFactory.createSet(key, value, FLAGS, expir, true);
		Server serv = this.dispatcher.getServer(OpCode.SET, key);
		serv.asyncInvoke(req);
	}

	/**
	 * 同步set操作，如果设置成功则返回true，否则false；
	 * @param key
	 * @param value
	 * @param expir
	 * @param timeout
	 * @throws Exception
	 */
	public <T> boolean syncSet(String key, T value, int expir, int timeout)
			throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createSet(key, value, FLAGS, expir, false);
		Server serv = this.dispatcher.getServer(OpCode.SET, key);
		// A single response is expected. false covers any status other than NO_ERROR, including a
		// key that already exists for add or is missing for replace.
		Response res = (Response) serv.syncInvoke(req, 1, timeout);
		return res.getStatus() == ResponseStatus.NO_ERROR;
	}

	/**
	 * 异步add操作
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public <T> void add(String key, T value) throws Exception {
		add(key, value, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * 异步add操作
	 * @param key
	 * @param value
	 * @param expir
	 * @throws Exception
	 */
	public <T> void add(String key, T value, int expir) throws Exception {
		add(key, value, expir, DEFAULT_TIMEOUT);
	}

	/**
	 * 异步add操作
	 * @param key
	 * @param value
	 * @param expir
	 * @param timeout
	 * @throws Exception
	 */
	public <T> void add(String key, T value, int expir, int timeout)
			throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createAdd(key, value, FLAGS, expir, true);
		Server serv = this.dispatcher.getServer(OpCode.ADD, key);
		serv.asyncInvoke(req);
	}

	/**
	 * 同步add操作，如果设置成功则返回true，否则false；
	 * @param key
	 * @param value
	 * @param expir
	 * @param timeout
	 * @throws Exception
	 */
	public <T> boolean syncAdd(String key, T value, int expir, int timeout)
			throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createAdd(key, value, FLAGS, expir, false);
		Server serv = this.dispatcher.getServer(OpCode.ADD, key);
		Response res = (Response) serv.syncInvoke(req, 1, timeout);
		return res.getStatus() == ResponseStatus.NO_ERROR;
	}

	/**
	 * 异步replace操作
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public <T> void replace(String key, T value) throws Exception {
		replace(key, value, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * 异步replace操作
	 * @param key
	 * @param value
	 * @param expir
	 * @throws Exception
	 */
	public <T> void replace(String key, T value, int expir) throws Exception {
		replace(key, value, expir, DEFAULT_TIMEOUT);
	}

	/**
	 * 异步replace操作
	 * @param key
	 * @param value
	 * @param expir
	 * @param timeout
	 * @throws Exception
	 */
	public <T> void replace(String key, T value, int expir, int timeout)
			throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory
				.createReplace(key, value, FLAGS, expir, true);
		Server serv = this.dispatcher.getServer(OpCode.REPLACE, key);
		serv.asyncInvoke(req);
	}

	/**
	 * 同步replace操作，如果设置成功则返回true，否则false；
	 * @param key
	 * @param value
	 * @param expir
	 * @param timeout
	 * @throws Exception
	 */
	public <T> boolean syncReplace(String key, T value, int expir, int timeout)
			throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createReplace(key, value, FLAGS, expir,
				false);
		Server serv = this.dispatcher.getServer(OpCode.REPLACE, key);
		Response res = (Response) serv.syncInvoke(req, 1, timeout);
		return res.getStatus() == ResponseStatus.NO_ERROR;
	}

	/**
	 * 异步删除key操作
	 * @param key
	 * @throws Exception
	 */
	public <T> void delete(String key) throws Exception {
		delete(key, DEFAULT_TIMEOUT);
	}

	/**
	 * 异步删除key操作
	 * @param key
	 * @param timeout
	 * @throws Exception
	 */
	public <T> void delete(String key, int timeout) throws Exception {
		// The timeout argument is not used by the asynchronous delete.
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createDelete(key, true);
		Server serv = this.dispatcher.getServer(OpCode.DELETE, key);
		serv.asyncInvoke(req);
	}

	/**
	 * 同步删除key操作，如果删除成功则返回true，否则false
	 * @param key
	 * @param timeout
	 * @throws Exception
	 */
	public <T> boolean syncDelete(String key, int timeout) throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createDelete(key, false);
		Server serv = this.dispatcher.getServer(OpCode.DELETE, key);
		Response res = (Response) serv.syncInvoke(req, 1, timeout);
		return res.getStatus() == ResponseStatus.NO_ERROR;
	}

	/**
	 * 获取一个值，同步方法
	 * @param key
	 * @throws Exception
	 */
	public <T> T get(String key) throws Exception {
		return get(null, key, DEFAULT_TIMEOUT);
	}

	/**
	 * 获取一个值，同步方法
	 * @param key
	 * @param timeout
	 * @throws Exception
	 */
	public <T> T get(String key, int timeout) throws Exception {
		return get(null, key, timeout);
	}

	/**
	 * 获取一个值，同步方法
	 * @param t 指定序列化的class
	 * @param key
	 * @param timeout
	 */
	public <T> T get(final Class<T> t, String key, int timeout)
			throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createGet(key);
		Server serv = this.dispatcher.getServer(OpCode.GET, key);
		Response res = (Response) serv.syncInvoke(req, 1, timeout);
		// null is returned for a missing key, for a body of null, and, after logging, for any
		// unexpected status. Only transport failures are thrown.
		if (res.getStatus() == ResponseStatus.NO_ERROR) {
			if (res.getBody() == null)
				return null;
			else
				return res.getBody(serializer, t);
		} else if (res.getStatus() == ResponseStatus.KEY_NOT_FOUND
				|| res.getStatus() == ResponseStatus.KEY_EXISTS
				|| res.getStatus() == ResponseStatus.NO_ERROR) {
			return null;
		} else {
			logger.error("get key:" + key + " from memcache error "
					+ res.getStatus().name());
			return null;
		}
	}

	/**
	 * 获取一组值，同步方法
	 * @param keys
	 * @throws Exception
	 */
	public <T> List<T> gets(String... keys) throws Exception {
		return gets(null, DEFAULT_TIMEOUT, keys);
	}

	/**
	 * 获取一组值，同步方法
	 * @param keys
	 * @param timeout
	 * @throws Exception
	 */
	public <T> List<T> gets(int timeout, String... keys) throws Exception {
		return gets(null, timeout, keys);
	}

	/**
	 * 获取一组值，同步方法
	 * @param keys
	 * @param timeout
	 * @throws Exception
	 */
	public <T> List<T> gets(final Class<T> t, final int timeout,
			String... keys) throws Exception {
		// The caller's array is modified in place, since each entry gets the key prefix.
		for (int i = 0; i < keys.length; i++) {
			keys[i] = config.getKeyPrefix() + keys[i];
		}
		// Keys are grouped by owning server so that one multi-get runs per server in parallel.
		Map<Server, List<String>> map = this.dispatcher.getServers(OpCode.GET,
				keys);
		// With no keys the map is empty, the latch starts at 0, and an empty list is returned at
		// once.
		int count = map.size();
		// filled concurrently by one task per server
		final List<T> result = Collections.synchronizedList(new ArrayList<T>());
		final CountDownLatch cdl = new CountDownLatch(count);
		for (Iterator<Map.Entry<Server, List<String>>> it = map.entrySet()
				.iterator(); it.hasNext();) {
			final Map.Entry<Server, List<String>> entry = it.next();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Server serv = entry.getKey();
						List<String> keyList = entry.getValue();
						Request req = protocolFactory.createGetMulti(keyList);
						@SuppressWarnings("unchecked")
						List<Response> resList = (List<Response>) serv
								.syncInvoke(req, keyList.size(), timeout);
						for (Response res : resList) {
							if (res.getStatus() == ResponseStatus.NO_ERROR) {
								// Missing keys and null bodies add nothing, so the result can be
								// shorter than keys and carries no key association.
								if (res.getBody() == null) {
									continue;
								} else {
									result.add(res.getBody(serializer, t));
								}
							} else if (res.getStatus() == ResponseStatus.KEY_NOT_FOUND
									|| res.getStatus() == ResponseStatus.KEY_EXISTS
									|| res.getStatus() == ResponseStatus.NO_ERROR) {
							} else {
								logger.error("get key:" + keyList.toString()
										+ " from memcache error "
										+ res.getStatus().name());
							}
						}
					} catch (Exception e) {
						// A failing server only loses its own keys; the other servers' results are
						// still returned.
						e.printStackTrace();
						logger.error(e);
					} finally {
						// Counted down in finally, so a failing task does not hold the caller
						// until timeout.
						cdl.countDown();
					}
				}
			});
		}
		// The wait is limited by the same timeout as each request. Tasks still running after it
		// ends keep running and may add to a list the caller already holds.
		if (!cdl.await(timeout, TimeUnit.MILLISECONDS)) {
			throw new TimeoutException("get timeout:" + timeout);
		}
		return result;
	}


	/**
	 * 自增操作
	 * @param key
	 * @return 增加或递减操作之后的当前值，是个64位的无符号整数
	 * @throws 当发生请求异常或者集群故障
	 */
	public long incr(String key) throws Exception {
		return incr(key, 1, 0, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * 自增操作
	 * @param key
	 * @param amount 增加的数量
	 * @return 增加或递减操作之后的当前值，是个64位的无符号整数
	 * @throws 当发生请求异常或者集群故障
	 */
	public long incr(String key, long amount) throws Exception {
		return incr(key, amount, 0, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * 自增操作
	 * @param key
	 * @param amount
	 * @param defaultValue 默认值，可理解为不存在此Key 时的初始值
	 * @param expir the number of seconds until the item is expunged from the Memcached
	 * @param timeout 超时时间
	 * @return 操作之后的当前值，是个64位的无符号整数
	 * @throws 当发生请求异常或者集群故障
	 */
	public long incr(String key, long amount, long defaultValue, int expir, int timeout) throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createIncr(key, amount, defaultValue, expir, false);
		Server serv = this.dispatcher.getServer(OpCode.INCREMENT, key);
		Response res = (Response) serv.syncInvoke(req,1, timeout);
		// On success the body is memcached's 64-bit counter in network (big-endian) order; any
		// other status is thrown.
		if (res.getStatus() != ResponseStatus.NO_ERROR)
			throw new Exception("incr key:" + key + " from memcache error " + res.getStatus().name());
		return ByteConverter.bytesToLong(res.getBody());
	}

	/**
	 * 自减操作
	 * @param key
	 * @return 递减操作之后的当前值，是个64位的无符号整数
	 * @throws 当发生请求异常或者集群故障
	 */
	public long decr(String key) throws Exception {
		return decr(key, 1, 0, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * 自减操作
	 * @param key
	 * @param amount 减少的数量
	 * @return 递减操作之后的当前值，是个64位的无符号整数
	 * @throws 当发生请求异常或者集群故障
	 */
	public long decr(String key, long amount) throws Exception {
		return decr(key, amount, 0, 0, DEFAULT_TIMEOUT);
	}

	/**
	 * 自减操作
	 * @param key
	 * @param amount
	 * @param defaultValue 默认值，可理解为不存在此Key 时的初始值
	 * @param expir the number of seconds until the item is expunged from the Memcached
	 * @param timeout 超时时间
	 * @return 操作之后的当前值，是个64位的无符号整数
	 * @throws 当发生请求异常或者集群故障
	 */
	public long decr(String key, long amount, long defaultValue, int expir, int timeout) throws Exception {
		key = config.getKeyPrefix() + key;
		Request req = protocolFactory.createDecr(key, amount, defaultValue, expir, false);
		Server serv = this.dispatcher.getServer(OpCode.DECREMENT, key);
		Response res = (Response) serv.syncInvoke(req,1, timeout);
		// On success the body is memcached's 64-bit counter in network (big-endian) order; any
		// other status is thrown.
		if (res.getStatus() != ResponseStatus.NO_ERROR)
			throw new Exception("decr key:" + key + " from memcache error " + res.getStatus().name());
		return ByteConverter.bytesToLong(res.getBody());
	}

}
