/*
 * Starts a private MemcachedServer and rewrites the example config so that port 11211 points at
 * it. It then runs example/Example.java in a child JVM with the single-file source launcher. The
 * classpath holds only the code locations of the client and of commons-logging. Exit code 0 shows
 * the process ended, and the captured output is checked line by line.
 */
package com.bj58.sfft.caching;

import static org.junit.Assert.*;

import com.bj58.spat.memcached.MemcachedClient;
import com.bj58.spat.memcached.MemcachedServer;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/**
 * Runs example/Example.java as the README does, against a memcached of its own.
 */
public class ExampleTest {

	@Test
	public void exampleRunsAndEnds() throws Exception {
		MemcachedServer server = new MemcachedServer();
		try {
			String config = new String(Files.readAllBytes(new File("example/memcached.xml")
					.toPath()), "UTF-8").replace("11211", String.valueOf(server.port));
			File path = File.createTempFile("example", ".xml");
			Files.write(path.toPath(), config.getBytes("UTF-8"));
			String classpath = MemcachedClient.class.getProtectionDomain().getCodeSource()
					.getLocation().getPath()
					+ File.pathSeparator
					+ LogFactory.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			File output = File.createTempFile("example", ".out");
			Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-cp", classpath, "example/Example.java", path.getPath()).redirectOutput(output)
					.start();
			assertEquals(0, example.waitFor());
			String out = new String(Files.readAllBytes(output.toPath()), "UTF-8");
			assertTrue(out, out.contains("get city: Beijing\n"));
			assertTrue(out, out.contains("gets city, user, missing: [Beijing, Li Lei]\n"));
			// 10 then 15: the first incr finds the deleted key absent and stores the initial value
			// 10; the second adds the delta 5.
			assertTrue(out, out.contains("incr visits: 10\nincr visits: 15\n"));
			assertTrue(out, out.contains("delete user: true\nget user: null"));
		} finally {
			server.stop();
		}
	}
}
