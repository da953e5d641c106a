package com.bj58.spat.memcached.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Sends text, one datagram a message, to the udpLog server. The instance created last is the one
 * getInstrance returns.
 */
public class UDPClient {

	private static volatile UDPClient instance;

	private InetSocketAddress address;
	private String encoding;

	private UDPClient(String ip, int port, String encoding) {
		this.address = new InetSocketAddress(ip, port);
		this.encoding = encoding;
	}

	public static void createInstrance(String ip, int port, String encoding) {
		// Replaces any earlier instance; getInstrance returns null until this is first called.
		instance = new UDPClient(ip, port, encoding);
	}

	public static UDPClient getInstrance() {
		return instance;
	}

	public void send(String msg) throws IOException {
		// An unknown encoding name fails here with an IOException.
		byte[] buf = msg.getBytes(encoding);
		// A socket for each message, closed even when send fails; nothing stays open between
		// messages.
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(buf, buf.length, address));
		} finally {
			socket.close();
		}
	}
}
