/*
 * Pairs a byte buffer with the channel it must be written to; WriteWorker takes these from the
 * write queue and sends them.
 */
package com.bj58.spat.memcached.communication;

class WriteData {

	private byte[] buf;
	private NIOChannel channel;

	public WriteData(byte[] buf, NIOChannel channel) {
		this.buf = buf;
		this.channel = channel;
	}

	private WriteData() {
	}

	public byte[] getBuf() {
		return buf;
	}

	public void setBuf(byte[] buf) {
		this.buf = buf;
	}

	public NIOChannel getChannel() {
		return channel;
	}

	public void setChannel(NIOChannel channel) {
		this.channel = channel;
	}
}
