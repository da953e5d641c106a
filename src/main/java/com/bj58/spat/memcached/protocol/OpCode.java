/*
 * One-byte command codes for memcached binary requests, grouped by range: basic commands from
 * 0x00, SASL at 0x20, R_ codes at 0x30, vbucket codes at 0x3D and TAP codes at 0x40.
 * ConsistentHashMap.logKey compares incoming codes against SET, ADD, REPLACE, DELETE, INCREMENT
 * and DECREMENT.
 */
package com.bj58.spat.memcached.protocol;

public class OpCode {
	public static final byte GET = 0x00;
	public static final byte SET = 0x01;
	public static final byte ADD = 0x02;
	public static final byte REPLACE = 0x03;
	public static final byte DELETE = 0x04;
	public static final byte INCREMENT = 0x05;
	public static final byte DECREMENT = 0x06;
	public static final byte QUIT = 0x07;
	public static final byte FLUSH = 0x08;
	public static final byte GET_Q = 0x09;
	public static final byte NO_OP = 0x0A;
	public static final byte VERSION = 0x0B;
	public static final byte GET_K = 0x0C;
	public static final byte GET_K_Q = 0x0D;
	public static final byte APPEND = 0x0E;
	public static final byte PREPEND = 0x0F;
	public static final byte STAT = 0x10;
	public static final byte SET_Q = 0x11;//设置字符串（异步）
	public static final byte ADD_Q = 0x12;//添加字符串
	public static final byte REPLACE_Q = 0x13;//设置字符串
	public static final byte DELETE_Q = 0x14;//删除（异步）
	public static final byte INCREMENT_Q = 0x15;//增加（异步）
	public static final byte DECREMENT_Q = 0x16;//减少
	public static final byte QUIT_Q = 0x17;//退出
	public static final byte FLUSH_Q = 0x18;//释放缓冲区
	public static final byte APPEND_Q = 0x19;//改变字符串
	public static final byte PREPEND_Q = 0x1A;//改变字符串
	public static final byte VERBOSITY = 0x1B;//选项有关
	public static final byte TOUCH = 0x1C;
	public static final byte GAT = 0x1D;
	public static final byte GAT_Q = 0x1E;

	public static final byte SASL_LIST_MECHS = 0x20;
	public static final byte SASL_AUTH = 0x21;
	public static final byte SASL_STEP = 0x22;

	/**
	 * Codes 0x31 to 0x3C pair each R_ command with an R_..._Q code; R_GET has none.
	 */
	public static final byte R_GET = 0x30;
	public static final byte R_SET = 0x31;
	public static final byte R_SET_Q = 0x32;
	public static final byte R_APPEND = 0x33;
	public static final byte R_APPEND_Q = 0x34;
	public static final byte R_PREPEND = 0x35;
	public static final byte R_PREPEND_Q = 0x36;
	public static final byte R_DELETE = 0x37;
	public static final byte R_DELETE_Q = 0x38;
	public static final byte R_INCR = 0x39;
	public static final byte R_INCR_Q = 0x3A;
	public static final byte R_DECR = 0x3B;
	public static final byte R_DECR_Q = 0x3C;

	public static final byte SET_VBUCKET = 0x3D;
	public static final byte GET_VBUCKET = 0x3E;
	public static final byte DEL_VBUCKET = 0x3F;

	public static final byte TAP_CONNECT = 0x40;
	public static final byte TAP_MUTATION = 0x41;
	public static final byte TAP_DELETE = 0x42;
	public static final byte TAP_FLUSH = 0x43;
	public static final byte TAP_OPAQUE = 0x44;
	public static final byte TAP_VBUCKET_SET = 0x45;
	public static final byte TAP_CHECKPOINT_START = 0x46;
	public static final byte TAP_CHECKPOINT_END = 0x47;
}
