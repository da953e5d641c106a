/*
 * Thrown when no usable server exists for a key. getMessage returns the stored text, which has a
 * default when none is given.
 */
package com.bj58.spat.memcached.exception;

public class NoFindServerException extends Exception{
	
	private static final long serialVersionUID = 1L;
	private String msg;
	public NoFindServerException(String msg){
		this.msg=msg;
	}
	public NoFindServerException(){
		this.msg="Can't find a normal server!";
	}
	@Override
	public String getMessage(){
		return this.msg;
	}
}
