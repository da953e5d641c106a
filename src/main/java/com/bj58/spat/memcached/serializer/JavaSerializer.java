package com.bj58.spat.memcached.serializer;

import com.bj58.spat.memcached.exception.SerializerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Default serializer: Java object streams, so values must be Serializable. The type argument is not
 * needed and may be null.
 */
public class JavaSerializer implements ISerializer {

	public <T> byte[] serialize(T obj) throws SerializerException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// Closing flushes the object stream, so toByteArray holds the whole object.
			out.writeObject(obj);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			// Any failure, such as a value that is not Serializable, comes out as a
			// SerializerException.
			throw new SerializerException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T deSerialize(byte[] bytes, Class<T> type) throws SerializerException {
		try {
			// The type is not used; a stored class that cannot be loaded also fails here.
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (Exception e) {
			throw new SerializerException(e);
		}
	}
}
