/*
 * Delegates both directions to one Serializer instance, wrapping any exception it throws in a
 * SerializerException.
 */
package com.bj58.spat.memcached.serializer;

import com.bj58.spat.memcached.exception.SerializerException;
import com.bj58.spat.scf.serializer.serializer.Serializer;

public class SCFSerializer implements ISerializer{
	private Serializer serializer = new Serializer();
	
	public SCFSerializer(){}
	
	public <T> byte[] serialize(T obj) throws SerializerException{
		try{
			return this.serializer.Serialize(obj);
		}catch (Exception e) {
			throw new SerializerException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T deSerialize(byte[] bytes,Class<T> type) throws SerializerException{
		try{
			// Erasure makes this cast unchecked, so a wrong result type fails at the caller's
			// assignment, not here.
			return (T)this.serializer.Derialize(bytes, type);
		}catch (Exception e) {
			throw new SerializerException(e);
		}
	}

}
