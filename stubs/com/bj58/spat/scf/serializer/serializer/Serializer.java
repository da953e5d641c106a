// Stand-in for the outside SCF serializer, which no registry serves: it turns a value into bytes and back with Java object streams.
package com.bj58.spat.scf.serializer.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Serializer {

	public byte[] Serialize(Object obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.flush();
		return bytes.toByteArray();
	}

	public Object Derialize(byte[] data, Class<?> type) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
	}
}
