/*
 * Base class for callbacks: subclasses implement messageReceive, while exceptionCaught by default
 * only logs the exception at error level.
 */
package com.bj58.spat.memcached;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 回调抽象方法
 */
public abstract class CallbackHandler<T> {

	private static final Log logger = LogFactory
			.getLog(CallbackHandler.class);

	public abstract void messageReceive(T message);

	public void exceptionCaught(Exception ex) {
		logger.error("callback error ", ex);
	}

}
