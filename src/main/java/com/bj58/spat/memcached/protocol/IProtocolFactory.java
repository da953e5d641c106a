/*
 * Declares how memcached commands become Request objects and how reply bytes become a Response.
 * Value-carrying create methods may throw SerializerException, and write-style methods take an
 * async flag that is passed into each request.
 */
package com.bj58.spat.memcached.protocol;

import com.bj58.spat.memcached.exception.ProtocolException;
import com.bj58.spat.memcached.exception.SerializerException;
import com.bj58.spat.memcached.serializer.ISerializer;

import java.util.List;

public interface IProtocolFactory {
	public void setSerializer(ISerializer serializer);
	public Response fromByte(byte[] bytes) throws ProtocolException;
	
	public Request createGet(String key);
	/**
	 * Batch forms take a key list; createGetMulti and createDeleteMulti have no async flag.
	 */
	public Request createGetMulti(List<String> keys);
	
	public <T> Request createSet(String key, T object,int flag,int expire,boolean async) throws SerializerException;
	public <T> Request createAdd(String key, T object,int flag,int expire,boolean async) throws SerializerException;
	public <T> Request createReplace(String key, T object,int flag,int expire,boolean async) throws SerializerException;
	public <T> Request createAppend(String key, T object,boolean async) throws SerializerException;
	public <T> Request createPrepend(String key, T object,boolean async) throws SerializerException;
	
	public Request createDelete(String key,boolean async);
	public Request createDeleteMulti(List<String> keys);
	
	public Request createIncr(String key, long delta, long defVal,int expire,boolean async);
	public Request createDecr(String key, long delta, long defVal,int expire,boolean async);
	
	public Request createTouch(String key, int exp,boolean async);
	
	public Request createNOOP();
	public Request createQuit();
	public Request createFlush(int expiry);
	public Request createVersion();
	public Request createStat(String arg);
}
