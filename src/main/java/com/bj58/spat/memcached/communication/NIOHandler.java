/*
 * Runs one daemon selector thread shared by every NIOChannel. That thread and the write worker
 * start lazily on the first register call. New channels are handed over through newChannels plus a
 * selector wakeup, because SelectableChannel.register blocks while another thread sits in select.
 * The selector thread therefore registers them itself for reading and then reads each ready
 * channel. A failed registration or read closes only that channel.
 */
package com.bj58.spat.memcached.communication;

import com.bj58.spat.memcached.util.TransferQueue;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedTransferQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the replies of every channel on one selector thread. The first channel registered starts
 * that thread and the WriteWorker that drains writeQueue; one worker keeps each connection's
 * writes in order.
 */
class NIOHandler implements Runnable {

	private static final Log logger = LogFactory.getLog(NIOHandler.class);

	static final TransferQueue<WriteData> writeQueue = new WriteQueue();

	private static final Queue<NIOChannel> newChannels = new ConcurrentLinkedQueue<NIOChannel>();
	private static Selector selector;

	/**
	 * synchronized so that two first callers cannot both open a selector and start duplicate
	 * threads.
	 */
	static synchronized void register(NIOChannel channel) throws IOException {
		if (selector == null) {
			selector = Selector.open();
			start(new NIOHandler(), "memcached-nio-read");
			start(new WriteWorker(), "memcached-write-worker");
		}
		newChannels.add(channel);
		selector.wakeup();
	}

	private static void start(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				selector.select();
				// Pending channels are drained after every wakeup. A channel whose registration
				// throws is closed, which marks its server Dead.
				for (NIOChannel nc; (nc = newChannels.poll()) != null;) {
					try {
						nc.getChannel().register(selector, SelectionKey.OP_READ, nc);
					} catch (IOException e) {
						nc.setIsOpen(false);
					}
				}
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext()) {
					NIOChannel nc = (NIOChannel) it.next().attachment();
					// The selector never clears selectedKeys itself; a key left in the set would
					// be handled again on the next pass.
					it.remove();
					try {
						nc.read();
					} catch (IOException e) {
						logger.error("read from channel error", e);
						nc.setIsOpen(false);
					}
				}
			} catch (Exception e) {
				logger.error("nio handler error", e);
			}
		}
	}

	private static class WriteQueue extends LinkedTransferQueue<WriteData> implements
			TransferQueue<WriteData> {
		private static final long serialVersionUID = 1L;
	}
}
