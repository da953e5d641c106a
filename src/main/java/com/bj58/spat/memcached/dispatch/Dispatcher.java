/*
 * Abstract key-to-server router with a factory: callers pick an implementation by DispatcherType,
 * then call init with the servers and config before any lookup.
 */
package com.bj58.spat.memcached.dispatch;

import com.bj58.spat.memcached.communication.Server;
import com.bj58.spat.memcached.config.MemcachedConfig;
import com.bj58.spat.memcached.exception.NoFindServerException;
import com.bj58.spat.memcached.exception.UninitializedException;

import java.util.List;
import java.util.Map;

public abstract class Dispatcher {
	/**
	 * 寻找获取或存放KEY的memcached server
	 */
	public abstract Server getServer(byte opCode,String key) throws UninitializedException,NoFindServerException;
	
	/**
	 * 一次寻找多个KEY的memcached server
	 */
	public abstract Map<Server, List<String>> getServers(byte opCode,String... keys)throws UninitializedException,NoFindServerException;
	
	public abstract void init(List<Server> servers,MemcachedConfig conf);
	
	public  enum  DispatcherType{
		ConsistentHashDispatcher,
		HashDispatcher
	}
	
	/**
	 * Only ConsistentHashDispatcher yields an instance; HashDispatcher and a null type both return
	 * null, so callers must check the result.
	 */
	public static Dispatcher getDispatcher(DispatcherType dispatcherType){
		if(dispatcherType==DispatcherType.ConsistentHashDispatcher){
			return new ConsistentHashDispatcher();
		}else if(dispatcherType==DispatcherType.HashDispatcher){
			return null;
		}else{
			return null;
		}
	}
}
