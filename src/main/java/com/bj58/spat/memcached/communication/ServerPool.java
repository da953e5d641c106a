/*
 * Builds the list of Servers once, in the constructor. Null entries and servers whose first
 * connect throws are skipped. When aliveCheck is on and at least one server connected, a daemon
 * thread sleeps maintSleep ms and calls connect on every Dead server, again and again. A server
 * left out at start is not in the list, so the alive check never retries it.
 */
package com.bj58.spat.memcached.communication;

import com.bj58.spat.memcached.config.MemcachedConfig;
import com.bj58.spat.memcached.config.ServerConfig;
import com.bj58.spat.memcached.config.SocketPoolConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connects every configured server; one that cannot connect at start is logged and left out. With
 * aliveCheck on, a Dead server is tried again every maintSleep ms.
 */
public class ServerPool {

	private static final Log logger = LogFactory.getLog(ServerPool.class);

	private List<Server> servers = new ArrayList<Server>();

	public ServerPool(MemcachedConfig config) {
		for (ServerConfig sc : config.getServers()) {
			if (sc == null) {
				continue;
			}
			try {
				servers.add(new Server(sc, config));
			} catch (IOException e) {
				logger.error(new StringBuilder().append("can't connect to memcache server:")
						.append(sc.getIp()).append(":").append(sc.getPort()).toString(), e);
			}
		}
		final SocketPoolConfig sp = config.getSoketPool();
		// With an empty list there is nothing to watch, so no thread is started.
		if (sp.isAliveCheck() && !servers.isEmpty()) {
			Thread aliveCheck = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							Thread.sleep(sp.getMaintSleep());
						} catch (InterruptedException e) {
							// An interrupt during the sleep ends the thread.
							return;
						}
						for (Server serv : servers) {
							if (serv.getState() == ServerState.Dead) {
								try {
									// connect installs a new channel. A late closed() from the old
									// channel no longer matches it, so it cannot mark the new
									// connection Dead.
									serv.connect();
									logger.info(new StringBuilder().append("memcached server:")
											.append(serv).append(" is alive again").toString());
								} catch (IOException e) {
									logger.debug("memcached server:" + serv + " is still dead");
								}
							}
						}
					}
				}
			}, "memcached-alive-check");
			aliveCheck.setDaemon(true);
			aliveCheck.start();
		}
	}

	public List<Server> getAllServer() {
		return servers;
	}
}
