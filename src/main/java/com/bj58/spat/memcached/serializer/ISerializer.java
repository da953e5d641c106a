/*
 * Contract for converting objects to bytes and bytes back to a requested class.
 */
package com.bj58.spat.memcached.serializer;

import com.bj58.spat.memcached.exception.SerializerException;

public interface ISerializer {
	
	public  <T> byte[] serialize(T obj) throws SerializerException;
	
	public  <T> T deSerialize(byte[] bytes,Class<T> type) throws SerializerException;
}
