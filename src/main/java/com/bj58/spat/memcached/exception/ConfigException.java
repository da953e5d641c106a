package com.bj58.spat.memcached.exception;

/**
 * Thrown when the config file cannot be read or names no usable server.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying error, such as a failed read, as the cause.
	 */
	public ConfigException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
