/*
 * Base for a request that encodes itself with toBytes, reports whether it is async and accepts a
 * session ID.
 */
package com.bj58.spat.memcached.protocol;

import com.bj58.spat.memcached.exception.ProtocolException;

import java.nio.charset.Charset;

public abstract class Request {
	public static final Charset utf8 = Charset.forName("utf-8");// "utf-8"
	
	public abstract byte[] toBytes()throws ProtocolException;
	
	public abstract boolean isAsync();
	
	public abstract void setSessionID(int sessionID);
}
