/*
 * Base for a decoded reply that exposes key, status, raw body and extras. The generic getBody
 * decodes the body into the requested type with a given serializer.
 */
package com.bj58.spat.memcached.protocol;

import com.bj58.spat.memcached.exception.SerializerException;
import com.bj58.spat.memcached.serializer.ISerializer;

import java.nio.charset.Charset;

public abstract class Response {
	public static final Charset utf8 = Charset.forName("utf-8");// "utf-8"
	
	public abstract String getKey();
	
	public abstract ResponseStatus getStatus();
	
	public abstract byte[] getBody();
	
	public abstract byte[] getExtras();
	
	public abstract <T> T getBody(ISerializer serializer,Class<T> typeTokenType) throws SerializerException;
}
