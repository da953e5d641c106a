package com.bj58.spat.memcached.exception;

/**
 * Wraps whatever a serializer failed with.
 */
public class SerializerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the cause's toString, so the original error shows through.
	 */
	public SerializerException(Exception cause) {
		super(cause);
	}
}
