package com.bj58.spat.memcached.config;

/**
 * Address of one memcached server, or of the udpLog server.
 */
public class ServerConfig {

	private String ip;

	private int port;

	/**
	 * Values are taken as given; nothing here checks ip or port.
	 */
	public ServerConfig(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
