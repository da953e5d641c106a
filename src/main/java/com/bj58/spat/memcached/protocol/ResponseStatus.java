/*
 * Names memcached reply status codes and maps a raw 16-bit status to a constant through
 * createStatus; each constant keeps its code, available from value().
 */
package com.bj58.spat.memcached.protocol;

public enum ResponseStatus {
	NO_ERROR((short) 0),
	KEY_NOT_FOUND((short) 0x0001),
	KEY_EXISTS((short) 0x0002),
	VALUE_TOO_LARGE((short) 0x0003),
	INVALID_ARGUMENTS((short) 0x0004),
	ITEM_NOT_STORED((short) 0x0005),
	INCR_DECR_NO_NUM((short) 0x0006),
	VBUCKET_BELONGS_TO_ANOTHER_SERVER((short) 0x0007),
	AUTHENTICATION_ERROR((short) 0x0008),
	/**
	 * Written as 0x009, which is still 9.
	 */
	AUTHENTICATION_CONTINUE((short) 0x009),
	UNKNOWN_COMMAND((short) 0x0081),
	OUT_OF_MEMORY((short) 0x0082),
	NOT_SUPPORTED((short) 0x0083),
	INTERNAL_ERROR((short) 0x0084),
	BUSY((short) 0x0085),
	TEMPORARY_FAILURE((short) 0x0086),
	/**
	 * Catch-all for any code that createStatus does not list.
	 */
	UNKNOW((short) 0x1111);

	private short value;

	private ResponseStatus(short value) {
		this.value = value;
	}

	public short value() {
		return this.value;
	}

	/**
	 * The cases are decimal, so 129 to 134 match 0x0081 to 0x0086. Any other value falls to
	 * UNKNOW; for example, 200 maps to UNKNOW, whose value() is 0x1111.
	 */
	public static ResponseStatus createStatus(short status) {
		switch (status) {
		case 0: return ResponseStatus.NO_ERROR;
		case 1: return ResponseStatus.KEY_NOT_FOUND;
		case 2: return ResponseStatus.KEY_EXISTS;
		case 3: return ResponseStatus.VALUE_TOO_LARGE;
		case 4: return ResponseStatus.INVALID_ARGUMENTS;
		case 5: return ResponseStatus.ITEM_NOT_STORED;
		case 6: return ResponseStatus.INCR_DECR_NO_NUM;
		case 7: return ResponseStatus.VBUCKET_BELONGS_TO_ANOTHER_SERVER;
		case 8: return ResponseStatus.AUTHENTICATION_ERROR;
		case 9: return ResponseStatus.AUTHENTICATION_CONTINUE;
		case 129: return ResponseStatus.UNKNOWN_COMMAND;
		case 130: return ResponseStatus.OUT_OF_MEMORY;
		case 131: return ResponseStatus.NOT_SUPPORTED;
		case 132: return ResponseStatus.INTERNAL_ERROR;
		case 133: return ResponseStatus.BUSY;
		case 134: return ResponseStatus.TEMPORARY_FAILURE;
		default: return ResponseStatus.UNKNOW;
		}
	}
}
