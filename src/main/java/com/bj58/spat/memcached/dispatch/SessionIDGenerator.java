/*
 * Hands out session IDs from a lock-guarded static counter: 2, 3, and so on up to
 * Integer.MAX_VALUE, then 2 again.
 */
package com.bj58.spat.memcached.dispatch;

public class SessionIDGenerator {
	private static Object locker =new Object();
	private static int sessionID=1;
	public static int getSessionID(){
		synchronized (locker) {
			if(sessionID>=Integer.MAX_VALUE) sessionID=1;
			sessionID=sessionID+1;			
			return sessionID;
		}
	}
}
