/*
 * Thrown when a dispatcher is used before init. getMessage returns the stored text, which defaults
 * to a prompt to initialize first.
 */
package com.bj58.spat.memcached.exception;

public class UninitializedException extends Exception{
	
	private static final long serialVersionUID = 1L;
	
	private String msg;
	public UninitializedException(String msg){
		this.msg=msg;
	}
	public UninitializedException(){
		this.msg="Uninitialized!Please first call initialize method";
	}
	@Override
	public String getMessage(){
		return this.msg;
	}
}
