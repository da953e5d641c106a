package com.bj58.spat.memcached.communication;

import com.bj58.spat.memcached.config.MemcachedConfig;
import com.bj58.spat.memcached.config.ServerConfig;
import com.bj58.spat.memcached.dispatch.SessionIDGenerator;
import com.bj58.spat.memcached.exception.ProtocolException;
import com.bj58.spat.memcached.protocol.IProtocolFactory;
import com.bj58.spat.memcached.protocol.Request;
import com.bj58.spat.memcached.protocol.Response;
import com.bj58.spat.memcached.protocol.binary.BinaryProtocolFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One memcached server with its single connection. Replies find their caller by the session id
 * that the request carried.
 */
public class Server {

	private static final Log logger = LogFactory.getLog(Server.class);

	private ServerConfig serverConfig;
	private MemcachedConfig config;
	/**
	 * Volatile because the alive-check thread replaces the channel while callers read it.
	 */
	private volatile NIOChannel channel;
	private volatile ServerState state = ServerState.Dead;
	/**
	 * An entry lives only while syncInvoke waits; receive drops replies that find none.
	 */
	private Map<Integer, WindowData> windows = new ConcurrentHashMap<Integer, WindowData>();

	Server(ServerConfig serverConfig, MemcachedConfig config) throws IOException {
		this.serverConfig = serverConfig;
		this.config = config;
		connect();
	}

	/**
	 * Opens a new connection; the server is Normal once it stands.
	 */
	void connect() throws IOException {
		// A failed connect throws before the state changes, so a Dead server stays Dead.
		channel = new NIOChannel(this, config.getSoketPool());
		state = ServerState.Normal;
	}

	/**
	 * Called when a connection closed or failed; one replaced since leaves the state alone.
	 */
	void closed(NIOChannel closedChannel) {
		// Comparing with the current channel keeps an old channel, closing after a reconnect, from
		// marking the new one Dead.
		if (closedChannel == channel && state != ServerState.Dead) {
			state = ServerState.Dead;
			logger.error(new StringBuilder().append("memcached server:").append(this)
					.append(" is dead").toString());
		}
	}

	public ServerState getState() {
		return state;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	/**
	 * Sends the request and waits for no reply.
	 */
	public void asyncInvoke(Request req) throws ProtocolException, IOException {
		// No window is registered, so any reply to this request is only logged by receive.
		req.setSessionID(SessionIDGenerator.getSessionID());
		channel.asyncSend(toBytes(req));
	}

	/**
	 * Waits up to timeout ms for waitCount replies: a Response, or a List of them for a request of
	 * several packets.
	 */
	public Object syncInvoke(Request req, int waitCount, int timeout) throws ProtocolException,
			IOException, TimeoutException, InterruptedException {
		int sessionID = SessionIDGenerator.getSessionID();
		req.setSessionID(sessionID);
		byte[] data = toBytes(req);
		WindowData wd = new WindowData(waitCount);
		// Registered before sending, so a reply that comes back at once still finds its window.
		windows.put(sessionID, wd);
		try {
			channel.asyncSend(data);
			if (!wd.await(timeout)) {
				throw new TimeoutException(new StringBuilder().append("memcached server:")
						.append(this).append(" timeout:").append(timeout).toString());
			}
		} finally {
			// Removed on timeout and on failure too, so a late reply is logged rather than kept.
			windows.remove(sessionID);
		}
		IProtocolFactory factory = config.getProtocolFactory();
		// A single request gives one Response; a MultiRequest gives a List in the order the frames
		// arrived.
		if (!(req instanceof BinaryProtocolFactory.MultiRequest)) {
			return factory.fromByte(wd.getData()[0]);
		}
		List<Response> list = new ArrayList<Response>();
		for (byte[] frame : wd.getData()) {
			list.add(factory.fromByte(frame));
		}
		return list;
	}

	private byte[] toBytes(Request req) throws ProtocolException {
		byte[] data = req.toBytes();
		// Checked before queueing, so an oversized packet is never sent.
		if (data.length > config.getSoketPool().getMaxPakageSize()) {
			throw new ProtocolException(new StringBuilder().append("packet size:")
					.append(data.length).append(" is over maxPakageSize:")
					.append(config.getSoketPool().getMaxPakageSize()).toString());
		}
		return data;
	}

	/**
	 * Hands one reply frame to the caller waiting for its session id. A quiet request is answered
	 * only on error, and nobody waits for that answer: it is logged.
	 */
	void receive(byte[] frame) {
		// The session id comes back in the opaque field at offset 12; offset 6 holds the status.
		int sessionID = ByteBuffer.wrap(frame).getInt(12);
		WindowData wd = windows.get(sessionID);
		if (wd == null) {
			logger.warn(new StringBuilder().append("memcached server:").append(this)
					.append(" reply nobody waits for, session:").append(sessionID)
					.append(" status:").append(ByteBuffer.wrap(frame).getShort(6)).toString());
			return;
		}
		// The frame is stored before the count drops, so a waiter released by countDown finds it.
		wd.appendData(frame);
		wd.countDown();
	}

	@Override
	public String toString() {
		return serverConfig.getIp() + ":" + serverConfig.getPort();
	}
}
