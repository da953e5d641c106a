package com.bj58.spat.memcached.communication;

/**
 * Normal while the server's connection is up; Dead once it closed or failed.
 */
public enum ServerState {
	Normal,
	/**
	 * Set by Server.closed; only Server.connect makes a server Normal again.
	 */
	Dead
}
