package com.bj58.spat.memcached.protocol;

import java.nio.ByteBuffer;

/**
 * Reads numbers that memcached's binary protocol sends in network (big-endian) order.
 */
public class ByteConverter {

	/**
	 * The first eight bytes as a 64-bit value, such as the counter an incr or decr returns.
	 */
	public static long bytesToLong(byte[] bytes) {
		// Needs at least eight bytes; bytes 0,0,0,0,0,0,0,10 give 10.
		return ByteBuffer.wrap(bytes).getLong();
	}
}
