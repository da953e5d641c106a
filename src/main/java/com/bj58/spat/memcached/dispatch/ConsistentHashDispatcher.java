/*
 * Routes memcached keys to servers through a consistent-hash ring built by init. Both lookup
 * methods throw UninitializedException until init has run, and each later init call replaces the
 * ring.
 */
package com.bj58.spat.memcached.dispatch;

import com.bj58.spat.memcached.communication.Server;
import com.bj58.spat.memcached.config.MemcachedConfig;
import com.bj58.spat.memcached.exception.NoFindServerException;
import com.bj58.spat.memcached.exception.UninitializedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsistentHashDispatcher extends Dispatcher{

	private ConsistentHashMap consistentHashMap = null;
	
	/**
	 * Set only after the ring is built, so lookups never reach a null ring.
	 */
	private Boolean inited=false;
	@Override
	public Server getServer(byte opCode,String key) throws UninitializedException,NoFindServerException {
		if(!this.inited){
			throw new UninitializedException();
		}
		return this.consistentHashMap.get(opCode,key);
	}

	@Override
	public Map<Server, List<String>> getServers(byte opCode,String... keys)
			throws UninitializedException,NoFindServerException {
		if(!this.inited){
			throw new UninitializedException();
		}
		// Groups keys by owning server: a repeated key is listed twice, and an empty key array
		// yields an empty map.
		Map<Server, List<String>> map = new HashMap<Server, List<String>>();
		for(String key : keys){
			Server serv = this.consistentHashMap.get(opCode,key);
			List<String> list = map.get(serv);
			if(list==null){
				list = new ArrayList<String>();
			}
			list.add(key);
			map.put(serv, list);
		}
		return map;
	}

	@Override
	public void init(List<Server> servers,MemcachedConfig conf) {
		this.consistentHashMap = new ConsistentHashMap(servers,conf);
		this.inited=true;
	}

}
