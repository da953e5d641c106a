/*
 * Collects the replies to one request. A latch started at waitCount lets a caller block until that
 * many count-downs happen, while appendData stores each reply's bytes in arrival order in a
 * fixed-size array. The two do not drive each other, so a producer has to call both.
 */
package com.bj58.spat.memcached.communication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WindowData {

	private static final Log logger = LogFactory.getLog(WindowData.class);
	private CountDownLatch latch;

	private byte[][] data;
	private int idx;
	private int waitCount;
	private CallbackHandler callback;

	public WindowData(int waitCount) {
		this(waitCount, null);
	}

	public WindowData(int waitCount, CallbackHandler callback) {
		this.callback = callback;
		this.waitCount = waitCount;
		idx = 0;
		latch = new CountDownLatch(waitCount);
		data = new byte[waitCount][];
	}

	public void countDown() {
		latch.countDown();
	}

	public long getCount() {
		return latch.getCount();
	}

	/**
	 * Returns false if the count has not reached zero within time milliseconds.
	 */
	public boolean await(long time) throws InterruptedException {

		return latch.await(time, TimeUnit.MILLISECONDS);
	}

	/**
	 * Slots fill from index 0; with waitCount 2, a third call finds idx 2 > 1, logs the error and
	 * drops the buffer.
	 */
	public void appendData(byte[] buf) {
		if (idx > waitCount - 1) {
			logger.error(new StringBuilder().append("response 返回两次 waitCount:")
					.append(waitCount).append(" idx:").append(idx).toString());
			return;
		}
		data[idx++] = buf;
	}

	public byte[][] getData() {
		return data;
	}

	public void setData(byte[][] data) {
		this.data = data;
	}

	public int getWaitCount() {
		return waitCount;
	}

	public CallbackHandler getCallback() {
		return callback;
	}

}
