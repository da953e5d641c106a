/*
 * Turns client operations into memcached binary-protocol packets and turns reply frames back into
 * responses. Each create method builds a BinaryRequest from an opcode, extras, key and serialized
 * value. Multi-key operations wrap several BinaryRequests in a MultiRequest, whose packets are
 * concatenated and share one session id carried in the opaque field. fromByte parses one reply
 * frame into a BinaryResponse. setSerializer has to be called before any store, append or prepend
 * request is built, since those serialize the value.
 */
package com.bj58.spat.memcached.protocol.binary;

import com.bj58.spat.memcached.exception.ProtocolException;
import com.bj58.spat.memcached.exception.SerializerException;
import com.bj58.spat.memcached.protocol.IProtocolFactory;
import com.bj58.spat.memcached.protocol.OpCode;
import com.bj58.spat.memcached.protocol.Request;
import com.bj58.spat.memcached.protocol.Response;
import com.bj58.spat.memcached.protocol.ResponseStatus;
import com.bj58.spat.memcached.serializer.ISerializer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * memcached's binary protocol: a 24-byte big-endian header, then extras, key and value. An async
 * request uses the quiet opcode, which the server answers only on error.
 */
public class BinaryProtocolFactory implements IProtocolFactory {

	public static final int HEADER_LENGTH = 24;
	private static final byte REQUEST_MAGIC = (byte) 0x80;
	private static final byte RESPONSE_MAGIC = (byte) 0x81;

	/**
	 * Serializes the values of store, append and prepend requests, and is not used by fromByte.
	 */
	private ISerializer serializer;

	public void setSerializer(ISerializer serializer) {
		this.serializer = serializer;
	}

	public Response fromByte(byte[] bytes) throws ProtocolException {
		// A frame whose length differs from 24 plus its body-length field is rejected, so a
		// truncated or overlong frame is never parsed.
		if (bytes.length < HEADER_LENGTH || bytes[0] != RESPONSE_MAGIC
				|| bytes.length != HEADER_LENGTH + ByteBuffer.wrap(bytes).getInt(8)) {
			throw new ProtocolException(new StringBuilder()
					.append("bad memcached response, length:")
					.append(bytes.length).toString());
		}
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		// The masks read the lengths as unsigned; a key length of 40000 would otherwise read as
		// -25536.
		int keyLength = buf.getShort(2) & 0xFFFF;
		int extrasLength = buf.get(4) & 0xFF;
		// After the header come extras, then key, then value. For example, 4 extras bytes and a
		// 3-byte key put the key at 28 to 30 and the value from 31 to the end.
		int keyStart = HEADER_LENGTH + extrasLength;
		int bodyStart = keyStart + keyLength;
		return new BinaryResponse(new String(bytes, keyStart, keyLength, Response.utf8),
				ResponseStatus.createStatus(buf.getShort(6)),
				Arrays.copyOfRange(bytes, HEADER_LENGTH, keyStart),
				Arrays.copyOfRange(bytes, bodyStart, bytes.length));
	}

	public Request createGet(String key) {
		// GETK instead of GET, so that each reply carries its key.
		return new BinaryRequest(OpCode.GET_K, null, key, null, false);
	}

	/**
	 * Every key gets its own GETK, which the server answers hit or miss.
	 */
	public Request createGetMulti(List<String> keys) {
		List<BinaryRequest> requests = new ArrayList<BinaryRequest>();
		for (String key : keys) {
			// The non-quiet GETK is answered on a hit and on a miss, so the number of replies
			// equals the number of keys.
			requests.add(new BinaryRequest(OpCode.GET_K, null, key, null, false));
		}
		return new MultiRequest(requests);
	}

	public <T> Request createSet(String key, T object, int flag, int expire, boolean async)
			throws SerializerException {
		// async selects the quiet opcode, so a successful store gets no reply.
		return createStore(async ? OpCode.SET_Q : OpCode.SET, key, object, flag, expire, async);
	}

	public <T> Request createAdd(String key, T object, int flag, int expire, boolean async)
			throws SerializerException {
		return createStore(async ? OpCode.ADD_Q : OpCode.ADD, key, object, flag, expire, async);
	}

	public <T> Request createReplace(String key, T object, int flag, int expire, boolean async)
			throws SerializerException {
		return createStore(async ? OpCode.REPLACE_Q : OpCode.REPLACE, key, object, flag, expire,
				async);
	}

	private <T> Request createStore(byte opCode, String key, T object, int flag, int expire,
			boolean async) throws SerializerException {
		// Store extras are 8 bytes: the flags, then the expiration, both as big-endian ints.
		byte[] extras = ByteBuffer.allocate(8).putInt(flag).putInt(expire).array();
		return new BinaryRequest(opCode, extras, key, serializer.serialize(object), async);
	}

	public <T> Request createAppend(String key, T object, boolean async) throws SerializerException {
		return new BinaryRequest(async ? OpCode.APPEND_Q : OpCode.APPEND, null, key,
				serializer.serialize(object), async);
	}

	public <T> Request createPrepend(String key, T object, boolean async) throws SerializerException {
		return new BinaryRequest(async ? OpCode.PREPEND_Q : OpCode.PREPEND, null, key,
				serializer.serialize(object), async);
	}

	public Request createDelete(String key, boolean async) {
		return new BinaryRequest(async ? OpCode.DELETE_Q : OpCode.DELETE, null, key, null, async);
	}

	/**
	 * Like createGetMulti, every key gets its own reply.
	 */
	public Request createDeleteMulti(List<String> keys) {
		List<BinaryRequest> requests = new ArrayList<BinaryRequest>();
		for (String key : keys) {
			// Always the non-quiet DELETE, so a missing key is answered too, one reply per key.
			requests.add(new BinaryRequest(OpCode.DELETE, null, key, null, false));
		}
		return new MultiRequest(requests);
	}

	public Request createIncr(String key, long delta, long defVal, int expire, boolean async) {
		return createCounter(async ? OpCode.INCREMENT_Q : OpCode.INCREMENT, key, delta, defVal,
				expire, async);
	}

	public Request createDecr(String key, long delta, long defVal, int expire, boolean async) {
		return createCounter(async ? OpCode.DECREMENT_Q : OpCode.DECREMENT, key, delta, defVal,
				expire, async);
	}

	private Request createCounter(byte opCode, String key, long delta, long defVal, int expire,
			boolean async) {
		// Counter extras are 20 bytes: the delta, the initial value used when the key is absent,
		// and the expiration.
		byte[] extras = ByteBuffer.allocate(20).putLong(delta).putLong(defVal).putInt(expire)
				.array();
		return new BinaryRequest(opCode, extras, key, null, async);
	}

	/**
	 * The protocol has no quiet touch, so an async touch is still answered.
	 */
	public Request createTouch(String key, int exp, boolean async) {
		return new BinaryRequest(OpCode.TOUCH, ByteBuffer.allocate(4).putInt(exp).array(), key,
				null, async);
	}

	public Request createNOOP() {
		return new BinaryRequest(OpCode.NO_OP, null, null, null, false);
	}

	public Request createQuit() {
		return new BinaryRequest(OpCode.QUIT, null, null, null, false);
	}

	public Request createFlush(int expiry) {
		// The flush delay goes into a 4-byte extras field.
		return new BinaryRequest(OpCode.FLUSH, ByteBuffer.allocate(4).putInt(expiry).array(),
				null, null, false);
	}

	public Request createVersion() {
		return new BinaryRequest(OpCode.VERSION, null, null, null, false);
	}

	public Request createStat(String arg) {
		return new BinaryRequest(OpCode.STAT, null, arg, null, false);
	}

	/**
	 * One packet. The session id travels in the opaque field, so that the reply finds its caller.
	 */
	static class BinaryRequest extends Request {
		private byte opCode;
		private byte[] extras;
		private byte[] key;
		private byte[] value;
		private boolean async;
		private int sessionID;

		BinaryRequest(byte opCode, byte[] extras, String key, byte[] value, boolean async) {
			this.opCode = opCode;
			this.extras = extras == null ? new byte[0] : extras;
			// A null key, as for NOOP, VERSION or FLUSH, becomes an empty array, so the header
			// gets key length 0.
			this.key = key == null ? new byte[0] : key.getBytes(utf8);
			this.value = value == null ? new byte[0] : value;
			this.async = async;
		}

		public byte[] toBytes() {
			// The receiver uses this total to find where the packet ends.
			int bodyLength = extras.length + key.length + value.length;
			ByteBuffer buf = ByteBuffer.allocate(HEADER_LENGTH + bodyLength);
			// Header order: magic, opcode, key length, extras length, data type 0, reserved 0,
			// body length, opaque (the session id), CAS 0. For example, a set of key "ab" with a
			// 5-byte value has a body of 8+2+5=15 and a 39-byte packet.
			buf.put(REQUEST_MAGIC).put(opCode).putShort((short) key.length)
					.put((byte) extras.length).put((byte) 0).putShort((short) 0)
					.putInt(bodyLength).putInt(sessionID).putLong(0);
			return buf.put(extras).put(key).put(value).array();
		}

		public boolean isAsync() {
			return async;
		}

		public void setSessionID(int sessionID) {
			this.sessionID = sessionID;
		}
	}

	/**
	 * Several packets sent as one request, all with the same session id.
	 */
	public static class MultiRequest extends Request {
		private List<BinaryRequest> requests;

		MultiRequest(List<BinaryRequest> requests) {
			this.requests = requests;
		}

		public byte[] toBytes() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (BinaryRequest request : requests) {
				// Packets are written back to back in list order, and the server answers each one
				// separately.
				byte[] packet = request.toBytes();
				out.write(packet, 0, packet.length);
			}
			return out.toByteArray();
		}

		public boolean isAsync() {
			// A multi request always waits for its replies, whatever the caller asked for.
			return false;
		}

		public void setSessionID(int sessionID) {
			// Because all packets share one id, Server.receive collects every reply into the same
			// WindowData.
			for (BinaryRequest request : requests) {
				request.setSessionID(sessionID);
			}
		}
	}

	static class BinaryResponse extends Response {
		private String key;
		private ResponseStatus status;
		private byte[] extras;
		private byte[] body;

		BinaryResponse(String key, ResponseStatus status, byte[] extras, byte[] body) {
			this.key = key;
			this.status = status;
			this.extras = extras;
			this.body = body;
		}

		public String getKey() {
			return key;
		}

		public ResponseStatus getStatus() {
			return status;
		}

		/**
		 * null when the reply has no value.
		 */
		public byte[] getBody() {
			// An empty body is reported as null, so a miss reads as no value.
			return body.length == 0 ? null : body;
		}

		public byte[] getExtras() {
			return extras;
		}

		public <T> T getBody(ISerializer serializer, Class<T> typeTokenType)
				throws SerializerException {
			// Unlike getBody(), this hands the raw array, even when empty, to the serializer.
			return serializer.deSerialize(body, typeTokenType);
		}
	}
}
