/*
 * Holds socket pool settings with defaults, filled by MemcachedConfig from the socketPool
 * attributes. The three connection-count setters store 1 whatever they receive, logging at info
 * level when given a value above 1, so getInitConn, getMinConn and getMaxConn always return 1. The
 * other setters store their argument unchanged, with no range check.
 */
package com.bj58.spat.memcached.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketPoolConfig {

    /**
     * Used only by the connection-count setters to report ignored values.
     */
    private static final Log logger = LogFactory.getLog(SocketPoolConfig.class);

    // 初始链接数
    private int initConn = 1;
    // 最小链接数
    private int minConn = 1;
    // 最大链接数
    private int maxConn = 1;
    // Socket存活检测
    private boolean aliveCheck = true;
    // socket读取连接时间
    private int readTimeOut = 200;
    // socket连接连接时间
    private int connectTimeOut = 2000;
    // socket连接时failover
    private boolean failover = true;
    // socket connect的维持时间
    private int maintSleep = 3000;
    // socket传输过程中nagle算法的设置
    private boolean nagle = false;
    // 数据包的最大长度
    private int maxPakageSize = 2 * 1024 * 1024;
    // 接收缓冲区大小
    private int recvBufferSize = 8 * 1024 * 1024;
    // 发送缓冲区大小
    private int sendBufferSize = 8 * 1024 * 1024;

    public int getInitConn() {
        return initConn;
    }

    public void setInitConn(int initConn) {
        // Values of 1 or less, zero and negatives included, are not logged, yet the stored value
        // is still 1.
        if (initConn > 1) {
            logger.info("initConn: 配置大于1  程序将会忽略该配置初始化为1");
        }
        this.initConn = 1;
    }

    public int getMinConn() {
        return minConn;
    }

    public void setMinConn(int minConn) {
        if (minConn > 1) {
            logger.info("minConn: 配置大于1  程序将会忽略该配置初始化为1");
        }
        this.minConn = 1;
    }

    public int getMaxConn() {
        return maxConn;
    }

    public void setMaxConn(int maxConn) {
        if (maxConn > 1) {
            logger.info("maxConn: 一个server固定就一个链接,程序将会忽略maxConn的设置");
        }
        this.maxConn = 1;
    }

    public boolean isAliveCheck() {
        return aliveCheck;
    }

    /**
     * MemcachedConfig passes Boolean.parseBoolean output here, so any attribute text other than
     * true arrives as false.
     */
    public void setAliveCheck(boolean aliveCheck) {
        this.aliveCheck = aliveCheck;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public boolean isFailover() {
        return failover;
    }

    public void setFailover(boolean failover) {
        this.failover = failover;
    }

    public int getMaintSleep() {
        return maintSleep;
    }

    public void setMaintSleep(int maintSleep) {
        this.maintSleep = maintSleep;
    }

    public boolean isNagle() {
        return nagle;
    }

    public void setNagle(boolean nagle) {
        this.nagle = nagle;
    }

    public int getMaxPakageSize() {
        return maxPakageSize;
    }

    /**
     * Stored as given; the default is 2 * 1024 * 1024 = 2,097,152.
     */
    public void setMaxPakageSize(int maxPakageSize) {
        this.maxPakageSize = maxPakageSize;
    }

    public int getRecvBufferSize() {
        return recvBufferSize;
    }

    /**
     * Stored as given; the default is 8 * 1024 * 1024 = 8,388,608, the same as the send buffer.
     */
    public void setRecvBufferSize(int recvBufferSize) {
        this.recvBufferSize = recvBufferSize;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

}
