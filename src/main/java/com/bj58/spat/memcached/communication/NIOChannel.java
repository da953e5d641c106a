/*
 * Owns the single non-blocking TCP connection of one Server. The constructor connects in blocking
 * mode with the pool's socket options, switches to non-blocking and hands itself to NIOHandler,
 * whose selector thread later calls read. Outgoing bytes either go onto the shared write queue
 * (asyncSend) or are written directly by the calling thread (syncSend). read gathers bytes, cuts
 * complete binary-protocol frames and passes each to Server.receive. setIsOpen(false) closes the
 * socket and reports to Server.closed.
 */
package com.bj58.spat.memcached.communication;

import com.bj58.spat.memcached.config.MemcachedConfig;
import com.bj58.spat.memcached.config.SocketPoolConfig;
import com.bj58.spat.memcached.protocol.binary.BinaryProtocolFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The one non-blocking socket of a server. Writes go through NIOHandler.writeQueue; NIOHandler
 * reads replies and this cuts them into frames. A closed or failing connection makes its server
 * Dead.
 */
class NIOChannel {

	private static final Log logger = LogFactory.getLog(NIOChannel.class);

	private Server server;
	private SocketChannel channel;
	/**
	 * Starts at 64 KB and doubles whenever a partial frame fills it, so a reply larger than the
	 * buffer still arrives whole in the end.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(64 * 1024);
	/**
	 * The selector thread clears this while caller threads check it in asyncSend, so the change
	 * has to be visible across threads.
	 */
	private volatile boolean isOpen;

	NIOChannel(Server server, SocketPoolConfig sp) throws IOException {
		this.server = server;
		channel = SocketChannel.open();
		try {
			Socket socket = channel.socket();
			// Nagle enabled in the config means TCP_NODELAY off, and the other way round.
			socket.setTcpNoDelay(!sp.isNagle());
			socket.setReceiveBufferSize(sp.getRecvBufferSize());
			socket.setSendBufferSize(sp.getSendBufferSize());
			// The connect runs before the switch to non-blocking, so the connect timeout applies.
			// On failure the new channel is closed before the exception is rethrown.
			socket.connect(new InetSocketAddress(server.getServerConfig().getIp(), server
					.getServerConfig().getPort()), sp.getConnectTimeOut());
			channel.configureBlocking(false);
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		isOpen = true;
		NIOHandler.register(this);
	}

	SocketChannel getChannel() {
		return channel;
	}

	void asyncSend(byte[] buf) throws IOException {
		if (!isOpen) {
			throw new IOException("connection closed, server:" + server);
		}
		// The queue is static, so this cap counts the pending writes of all servers together. A
		// full queue rejects the write instead of blocking the caller.
		if (NIOHandler.writeQueue.size() >= MemcachedConfig.MAX_WRITE_QUEUE_LEN) {
			throw new IOException("write queue is full, server:" + server);
		}
		NIOHandler.writeQueue.offer(new WriteData(buf, this));
	}

	/**
	 * Writes the whole buffer; gives up after SEND_RETRY_COUNT tries that write nothing.
	 */
	synchronized void syncSend(byte[] buf) throws IOException {
		ByteBuffer data = ByteBuffer.wrap(buf);
		int retry = 0;
		while (data.hasRemaining()) {
			// A non-blocking write may take zero bytes while the socket buffer is full. Only
			// consecutive empty writes count: with a retry count of 3, the fourth empty write in a
			// row throws.
			if (channel.write(data) > 0) {
				retry = 0;
			} else if (++retry > MemcachedConfig.SEND_RETRY_COUNT) {
				throw new IOException("send retry count is over, server:" + server);
			} else {
				Thread.yield();
			}
		}
	}

	/**
	 * Reads what has arrived and hands each whole frame to the server.
	 */
	void read() throws IOException {
		if (channel.read(readBuffer) < 0) {
			throw new EOFException("connection closed by server:" + server);
		}
		readBuffer.flip();
		// Header bytes 8 to 11 hold the body length, so a frame is 24 plus that value. For
		// example, a body length of 10 needs 34 bytes; with fewer, the partial frame waits for the
		// next read.
		while (readBuffer.remaining() >= BinaryProtocolFactory.HEADER_LENGTH) {
			int length = BinaryProtocolFactory.HEADER_LENGTH
					+ readBuffer.getInt(readBuffer.position() + 8);
			if (readBuffer.remaining() < length) {
				break;
			}
			byte[] frame = new byte[length];
			readBuffer.get(frame);
			server.receive(frame);
		}
		// compact moves the unread tail to the front so that the next read appends to it.
		readBuffer.compact();
		// No room left after compact means one frame is larger than the whole buffer. Doubling it,
		// for example from 64 KB to 128 KB, lets the next read continue that frame.
		if (!readBuffer.hasRemaining()) {
			ByteBuffer larger = ByteBuffer.allocate(readBuffer.capacity() * 2);
			readBuffer.flip();
			readBuffer = larger.put(readBuffer);
		}
	}

	void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
		if (!isOpen) {
			try {
				channel.close();
			} catch (IOException e) {
				logger.error("close channel error", e);
			}
			// Reported only after the socket is closed; Server then marks itself Dead unless it
			// has already switched to a newer channel.
			server.closed(this);
		}
	}
}
