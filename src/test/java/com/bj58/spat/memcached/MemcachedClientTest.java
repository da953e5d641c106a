/*
 * Runs MemcachedClient against a real memcached process that start() launches once for the class
 * and stop() kills at the end. Every client is built by getInstrance from a temporary config file
 * that MemcachedServer.config writes with key prefix "t_". All tests share one static client and
 * one memcached store, so each test uses its own keys. Some tests also query the server directly
 * to see the exact key and flags that reached it.
 */
package com.bj58.spat.memcached;

import static org.junit.Assert.*;

import com.bj58.spat.memcached.exception.ConfigException;
import com.bj58.spat.memcached.exception.ProtocolException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MemcachedClientTest {

	/**
	 * Small Serializable value that shows a non-String object round trips through set and a typed
	 * get.
	 */
	static class Point implements Serializable {
		private static final long serialVersionUID = 1L;
		int x;
		int y;
	}

	private static MemcachedServer server;
	private static MemcachedClient client;

	@BeforeClass
	public static void start() throws Exception {
		server = new MemcachedServer();
		// maxPakageSize 250000 sits between the 150000-character value in packetSizes, which must
		// pass, and the 300000-character value, which must fail.
		client = MemcachedClient.getInstrance(MemcachedServer.config(
				"readTimeOut=\"1000\" maxPakageSize=\"250000\"", "", 10000, server.port));
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void instancesAndConfigErrors() throws Exception {
		String path = MemcachedServer.config("", "", 10000, server.port);
		// Asking twice for the same config path must return one shared instance.
		assertSame(MemcachedClient.getInstrance(path), MemcachedClient.getInstrance(path));
		int closed = MemcachedServer.freePort();
		try {
			MemcachedClient.getInstrance(MemcachedServer.config("", "", 10000, closed));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("127.0.0.1:" + closed));
		}
		try {
			// No ports gives a config with no server entries, which must be rejected.
			MemcachedClient.getInstrance(MemcachedServer.config("", "", 10000));
			fail();
		} catch (ConfigException e) {
		}
		// A config with no memcached element must also be rejected.
		File noNode = File.createTempFile("memcached", ".xml");
		noNode.deleteOnExit();
		Files.write(noNode.toPath(), "<configuration/>".getBytes());
		try {
			MemcachedClient.getInstrance(noNode.getPath());
			fail();
		} catch (ConfigException e) {
		}
	}

	@Test
	public void setGetAndExpiry() throws Exception {
		client.set("name", "memcached");
		Point point = new Point();
		point.x = 3;
		point.y = 4;
		client.set("point", point);
		client.set("short", "lived", 1);
		assertEquals("memcached", client.get("name"));
		Point read = client.get(Point.class, "point", 1000);
		assertEquals(3, read.x);
		assertEquals(4, read.y);
		assertNull(client.get("never-set"));
		assertEquals("lived", client.get("short"));
		// Sleeping 2000 ms leaves a margin past the 1-second expiry set for "short".
		Thread.sleep(2000);
		assertNull(client.get("short"));
	}

	@Test
	public void syncStoresAndDeletes() throws Exception {
		// Sync stores return the server's verdict: add fails on an existing key, replace fails on
		// a missing one, and a second delete fails.
		assertTrue(client.syncSet("s", "1", 0, 1000));
		assertFalse(client.syncAdd("s", "2", 0, 1000));
		assertTrue(client.syncAdd("s2", "2", 0, 1000));
		assertTrue(client.syncReplace("s", "3", 0, 1000));
		assertFalse(client.syncReplace("s-missing", "3", 0, 1000));
		assertEquals("3", client.get("s"));
		assertTrue(client.syncDelete("s", 1000));
		assertFalse(client.syncDelete("s", 1000));
		assertNull(client.get("s"));

		// The async forms return nothing, so their effects are checked through get.
		client.add("a", "first");
		client.add("a", "second");
		client.replace("a", "third");
		client.replace("a-missing", "x");
		assertEquals("third", client.get("a"));
		assertNull(client.get("a-missing"));
		client.delete("a");
		assertNull(client.get("a"));
	}

	@Test
	public void getsLeavesMissingOut() throws Exception {
		client.set("g1", "one");
		client.set("g2", "two");
		List<String> values = client.gets("g1", "g-missing", "g2");
		assertEquals(new HashSet<String>(Arrays.asList("one", "two")),
				new HashSet<String>(values));
		assertEquals(Arrays.asList("one"), client.gets("g1"));
		assertEquals(0, client.gets("g-missing").size());
	}

	@Test
	public void incrDecrCounters() throws Exception {
		// The first incr creates the counter at the initial 10 without adding 5. Then 10+5=15,
		// 15-3=12, and 12-20 stops at 0. The plain incr then gives 0+1=1.
		assertEquals(10, client.incr("counter", 5, 10, 0, 1000));
		assertEquals(15, client.incr("counter", 5, 10, 0, 1000));
		assertEquals(12, client.decr("counter", 3));
		assertEquals(0, client.decr("counter", 20));
		assertEquals(1, client.incr("counter"));
		client.syncSet("word", "abc", 0, 1000);
		try {
			client.incr("word");
			fail();
		} catch (Exception e) {
			// A non-numeric value makes incr and decr fail with a message containing
			// INCR_DECR_NO_NUM.
			assertTrue(e.getMessage(), e.getMessage().contains("INCR_DECR_NO_NUM"));
		}
		try {
			client.decr("word", 1, 0, 0, 1000);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("INCR_DECR_NO_NUM"));
		}
	}

	@Test
	public void keyPrefixReachesServer() throws Exception {
		client.syncSet("prefixed", "v", 0, 1000);
		// The server holds the key with the "t_" prefix and never the bare key.
		assertTrue(server.holds("t_prefixed"));
		assertFalse(server.holds("prefixed"));
	}

	@Test
	public void packetSizes() throws Exception {
		char[] big = new char[150000];
		Arrays.fill(big, 'x');
		assertTrue(client.syncSet("big", new String(big), 0, 1000));
		assertEquals(new String(big), client.get("big"));
		try {
			client.set("too-big", new String(big) + new String(big));
			fail();
		} catch (ProtocolException e) {
		}
	}

	@Test
	public void silentServerTimesOut() throws Exception {
		// The socket accepts connections but never answers, so get must wait at least the 300 ms
		// readTimeOut before throwing TimeoutException.
		try (ServerSocket silent = new ServerSocket(0)) {
			MemcachedClient mute = MemcachedClient.getInstrance(MemcachedServer.config(
					"readTimeOut=\"300\"", "", 10000, silent.getLocalPort()));
			long start = System.currentTimeMillis();
			try {
				mute.get("k");
				fail();
			} catch (TimeoutException e) {
				assertTrue(System.currentTimeMillis() - start >= 300);
			}
		}
	}

	@Test
	public void serializerFromConfig() throws Exception {
		MemcachedClient scf = MemcachedClient.getInstrance(MemcachedServer.config("",
				"<serializer>com.bj58.spat.memcached.serializer.SCFSerializer</serializer>", 10000,
				server.port));
		assertTrue(scf.syncSet("scf", "value", 0, 1000));
		// Reading the raw reply shows the prefixed key and a flags field of 1 in the stored item.
		assertTrue(server.text("get t_scf").startsWith("VALUE t_scf 1 "));
		assertEquals("value", scf.get("scf"));
		// An unknown class name for either the serializer or the protocolFactory must cause a
		// ConfigException.
		for (String element : new String[] { "<serializer>no.Such</serializer>",
				"<protocolFactory>no.Such</protocolFactory>" }) {
			try {
				MemcachedClient.getInstrance(MemcachedServer.config("", element, 10000,
						server.port));
				fail();
			} catch (ConfigException e) {
			}
		}
	}
}
