/*
 * Declares a BlockingQueue extension that adds transfer operations, with and without a timeout,
 * plus queries about waiting consumers; implementations define the behaviour.
 */
package com.bj58.spat.memcached.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public interface  TransferQueue<E> extends  BlockingQueue<E> {
    boolean tryTransfer(E e);

    void transfer(E e) throws InterruptedException;

    boolean tryTransfer(E e, long timeout, TimeUnit unit)
            throws InterruptedException;

    boolean hasWaitingConsumer();

    int getWaitingConsumerCount();
}
