import com.bj58.spat.memcached.MemcachedClient;

import java.util.List;

/**
 * Stores, reads, multi-gets, counts and deletes through the client. Argument: the config path,
 * example/memcached.xml by default.
 */
public class Example {

	/**
	 * The config path may come as the first argument; without one the file in example/ is used.
	 */
	public static void main(String[] args) throws Exception {
		MemcachedClient client = MemcachedClient
				.getInstrance(args.length > 0 ? args[0] : "example/memcached.xml");
		client.syncSet("city", "Beijing", 0, 1000);
		client.syncSet("user", "Li Lei", 0, 1000);
		String city = client.get("city");
		System.out.println("get city: " + city);
		// The key missing has no value, so the printed list holds only the two hits.
		List<String> values = client.gets("city", "user", "missing");
		System.out.println("gets city, user, missing: " + values);
		// Deleting visits first makes the two incr calls print 10 and then 15, as ExampleTest
		// expects.
		client.syncDelete("visits", 1000);
		System.out.println("incr visits: " + client.incr("visits", 5, 10, 0, 1000));
		System.out.println("incr visits: " + client.incr("visits", 5, 10, 0, 1000));
		System.out.println("delete user: " + client.syncDelete("user", 1000));
		System.out.println("get user: " + client.get("user"));
		// the client's gets threads would keep the JVM up for a minute
		System.exit(0);
	}
}
