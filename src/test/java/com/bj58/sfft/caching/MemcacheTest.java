/*
 * Tests the Memcache facade end to end against a private server. The same instance comes back for
 * a path that differs only in case and surrounding spaces, and an unreadable path yields null.
 * Store, read, multi-get, delete and counter calls each give the expected values.
 */
package com.bj58.sfft.caching;

import static org.junit.Assert.*;

import com.bj58.spat.memcached.MemcachedServer;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class MemcacheTest {

	@Test
	public void facadeReachesMemcached() throws Exception {
		MemcachedServer server = new MemcachedServer();
		try {
			String path = MemcachedServer.config("", "", 10000, server.port);
			Memcache cache = Memcache.GetMemcache(path);
			assertSame(cache, Memcache.GetMemcache(" " + path.toUpperCase() + " "));
			assertNull(Memcache.GetMemcache("/no/such/memcached.xml"));

			assertTrue(cache.set("k", "v"));
			assertEquals("v", cache.get("k"));
			assertTrue(cache.set("dated", "d", new Date(System.currentTimeMillis() + 60500)));
			assertEquals("d", cache.get("dated"));
			// Reads the TTL with the server's meta command. A remaining TTL above 50 s shows that
			// a Date 60.5 s ahead became an expiry of about one minute.
			String ttl = server.text("mg t_dated t");
			assertTrue(ttl, Integer.parseInt(ttl.substring(4)) > 50 && ttl.startsWith("HD t"));
			// A true result here does not mean the value was written: k keeps v until the replace,
			// and k-missing stays absent afterwards.
			assertTrue(cache.add("k", "other"));
			assertTrue(cache.add("k2", "v2"));
			assertTrue(cache.replace("k", "v1"));
			assertTrue(cache.replace("k-missing", "x"));
			assertEquals("v1", cache.get("k"));
			assertEquals("v2", cache.get("k2"));
			assertFalse(cache.keyExists("k-missing"));
			assertTrue(cache.keyExists("k2"));
			assertEquals(Arrays.asList("v1", "v2"),
					Arrays.asList(cache.getMultiArray(new String[] { "k", "k-missing", "k2" })));
			assertNull(cache.getMulti(new String[] { "k" }));
			assertTrue(cache.delete("k2"));
			assertNull(cache.get("k2"));

			// addOrIncr starts the absent counter at 0 and then adds 5. incr gives 6, and decr by
			// 2 gives 4. addOrDecr gives 3, and decrementing 3 by 10 stops at 0, since memcached
			// never decrements below zero.
			assertEquals(0, cache.addOrIncr("n"));
			assertEquals(5, cache.addOrIncr("n", 5));
			assertEquals(6, cache.incr("n"));
			assertEquals(4, cache.decr("n", 2));
			assertEquals(3, cache.addOrDecr("n"));
			assertEquals(0, cache.addOrDecr("n", 10));
		} finally {
			server.stop();
		}
	}
}
