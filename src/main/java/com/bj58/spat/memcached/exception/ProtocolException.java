package com.bj58.spat.memcached.exception;

/**
 * Thrown when a request cannot be sent as a packet, or reply bytes are no valid packet.
 */
public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, which names the size or length involved.
	 */
	public ProtocolException(String msg) {
		super(msg);
	}
}
