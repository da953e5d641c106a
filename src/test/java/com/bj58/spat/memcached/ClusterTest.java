/*
 * Runs the client against two private servers and checks five things: keys spread over both
 * servers, failover to the surviving server with a UDP report of each moved write, an error when
 * failover is off, keys going back to a server once it returns, and leaving out a server that was
 * unreachable at start. Keys key0 to key39 are built before each test, and both servers are
 * stopped after it. Stored keys carry a t_ prefix, which is what holds looks up.
 */
package com.bj58.spat.memcached;

import static org.junit.Assert.*;

import com.bj58.spat.memcached.exception.NoFindServerException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClusterTest {

	private MemcachedServer one;
	private MemcachedServer two;
	private List<String> keys = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		one = new MemcachedServer();
		two = new MemcachedServer();
		for (int i = 0; i < 40; i++) {
			keys.add("key" + i);
		}
	}

	@After
	public void stop() throws Exception {
		one.stop();
		two.stop();
	}

	private MemcachedClient client(String socketPool, int udpPort) throws Exception {
		return MemcachedClient.getInstrance(MemcachedServer.config(socketPool, "", udpPort,
				one.port, two.port));
	}

	/**
	 * Stores every key with both servers up and returns the first key that landed on one.
	 */
	private String keyOfOne(MemcachedClient client) throws Exception {
		String found = null;
		for (String key : keys) {
			assertTrue(client.syncSet(key, key, 0, 1000));
			// Every key is stored even after a match is found, so all 40 are present on their
			// servers before one is stopped.
			if (found == null && one.holds("t_" + key)) {
				found = key;
			}
		}
		return found;
	}

	@Test
	public void keysSpreadOverBothServers() throws Exception {
		MemcachedClient client = client("", 10000);
		int onOne = 0;
		int onTwo = 0;
		for (String key : keys) {
			client.set(key, key);
		}
		assertEquals(keys.size(), client.gets(keys.toArray(new String[0])).size());
		for (String key : keys) {
			assertEquals(key, client.get(key));
			onOne += one.holds("t_" + key) ? 1 : 0;
			onTwo += two.holds("t_" + key) ? 1 : 0;
		}
		// With 40 keys, both counts being non-zero and summing to 40 shows that each key sits on
		// exactly one server.
		assertTrue(onOne > 0 && onTwo > 0);
		assertEquals(keys.size(), onOne + onTwo);
	}

	@Test
	public void failoverReportsWrites() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			udp.setSoTimeout(300);
			MemcachedClient client = client("aliveCheck=\"false\"", udp.getLocalPort());
			String key = keyOfOne(client);
			one.stop();
			// The pause gives the client time to see the closed connection and mark the server
			// Dead.
			Thread.sleep(300);
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			// A read of a key whose server is gone misses on the other server and sends no UDP
			// report, so the 300 ms receive must time out.
			assertNull(client.get(key));
			try {
				udp.receive(packet);
				fail();
			} catch (SocketTimeoutException e) {
			}
			assertTrue(client.syncSet(key, "moved", 0, 1000));
			udp.receive(packet);
			// The report is the prefixed key, then ###, then the dead server and the chosen
			// server, each after --.
			assertEquals("t_" + key + "###--127.0.0.1:" + one.port + "--127.0.0.1:" + two.port,
					new String(buf, 0, packet.getLength(), "utf-8"));
			for (String k : keys) {
				assertTrue(client.syncSet(k, k + "!", 0, 1000));
				assertEquals(k + "!", client.get(k));
				assertTrue(two.holds("t_" + k));
			}
			two.stop();
			Thread.sleep(300);
			// With both servers down, a get has no server left to use.
			try {
				client.get(key);
				fail();
			} catch (NoFindServerException e) {
			}
		}
	}

	@Test
	public void noFailoverThrows() throws Exception {
		MemcachedClient client = client("failover=\"false\" aliveCheck=\"false\"", 10000);
		String key = keyOfOne(client);
		one.stop();
		Thread.sleep(300);
		try {
			client.get(key);
			fail();
		} catch (NoFindServerException e) {
		}
	}

	@Test
	public void aliveCheckTakesKeysBack() throws Exception {
		MemcachedClient client = client("maintSleep=\"200\"", 10000);
		String key = keyOfOne(client);
		one.stop();
		Thread.sleep(300);
		assertTrue(client.syncSet(key, "on two", 0, 1000));
		assertTrue(two.holds("t_" + key));
		one.start();
		// One second covers several 200 ms alive checks, after which the key maps back to server
		// one.
		Thread.sleep(1000);
		assertTrue(client.syncSet(key, "on one", 0, 1000));
		assertTrue(one.holds("t_" + key));
	}

	@Test
	public void unreachableServerIsLeftOut() throws Exception {
		// freePort has nothing listening on it, so the first server fails to connect and every key
		// lands on two.
		MemcachedClient client = MemcachedClient.getInstrance(MemcachedServer.config("", "",
				10000, MemcachedServer.freePort(), two.port));
		for (String key : keys) {
			assertTrue(client.syncSet(key, key, 0, 1000));
			assertEquals(key, client.get(key));
			assertTrue(two.holds("t_" + key));
		}
	}
}
