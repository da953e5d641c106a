/*
 * Loops forever, taking queued writes from the shared NIOHandler.writeQueue and sending each
 * buffer synchronously on its channel. An IOException marks that channel closed; any other error,
 * interruption included, is only logged and the loop goes on.
 */
package com.bj58.spat.memcached.communication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WriteWorker implements Runnable {

	private static final Log logger = LogFactory.getLog(WriteWorker.class);

	@Override
	public void run() {
		while (true) {
			NIOChannel nioChannel = null;
			try {
				// The one-second timeout lets each pass end; a null result just starts the next
				// poll.
				WriteData wd = NIOHandler.writeQueue.poll(1000,
						TimeUnit.MILLISECONDS);
				if (wd != null) {
					nioChannel = wd.getChannel();
					nioChannel.syncSend(wd.getBuf());
				}
			} catch (IOException ex) {
				nioChannel.setIsOpen(false);
				logger.error("write to channel error", ex);
			} catch (Exception ex) {
				logger.error("write to channel error", ex);
			}
		}
	}
}
