/*
 * Maps keys to servers on a hash ring: each server gets 100 points hashed from its toString plus
 * an index, and a key goes to the first point at or after its own hash, wrapping to the lowest. A
 * dead owner raises NoFindServerException unless failover is on; with failover on, the lookup
 * walks on to the next live server and reports write keys over UDP.
 */
package com.bj58.spat.memcached.dispatch;

import com.bj58.spat.memcached.communication.Server;
import com.bj58.spat.memcached.communication.ServerState;
import com.bj58.spat.memcached.config.MemcachedConfig;
import com.bj58.spat.memcached.exception.NoFindServerException;
import com.bj58.spat.memcached.protocol.OpCode;
import com.bj58.spat.memcached.util.UDPClient;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ConsistentHashMap {
	private static final Log logger = LogFactory.getLog(ConsistentHashMap.class);
    private  final int numberOfReplicas = 100;
    /**
     * Maps ring position to server; when two points share a hash, the server added last keeps that
     * point.
     */
    private final SortedMap<Integer, Server> circle = new TreeMap<Integer, Server>();
    private Collection<Server> nodes=null;
    private boolean failover=true;
    public ConsistentHashMap(Collection<Server> nodes,MemcachedConfig conf){
    	this.nodes=nodes;
    	this.failover=conf.getSoketPool().isFailover();
        for (Server node : nodes) {
            add(node);
        }
    }

    public  void add(Server node) {
        for (int i = 0; i < numberOfReplicas; i++) {
        	this.circle.put(getHash(node.toString()+i), node);
        }
    }

    /**
     * Removes by hash, so a point another server won in a collision is removed too.
     */
    public  void remove(Server node) {
        for (int i = 0; i < numberOfReplicas; i++) {
        	this.circle.remove(getHash(node.toString()+i));
        }
    }

    public  Server get(byte opCode,String key) throws NoFindServerException{
        if (this.circle.isEmpty()) {
            throw new NoFindServerException();
        }
        int hash = getHash(key);
        // Example: with points 100 and 500, hash 300 goes to 500 and hash 600 wraps to 100.
        if (!this.circle.containsKey(hash)) {
            SortedMap<Integer, Server> tailMap =this.circle.tailMap(hash);
            hash = tailMap.isEmpty()? this.circle.firstKey():tailMap.firstKey();
        }
        Server server = this.circle.get(hash);
        if(server.getState()==ServerState.Dead){
        	if(!failover){
        		throw new NoFindServerException("server("+server.toString()+") is dead");
        	}else{
        		this.logKey(opCode,key);
        		// Remembered so that a full lap with no live server ends in NoFindServerException
        		// instead of looping forever.
        		int startPoint=hash;
        		// walk clockwise around the ring until a live server is found
        		while(server.getState()==ServerState.Dead){
        			// At 0x7FFFFFFF this overflows to Integer.MIN_VALUE, and tailMap then returns
        			// the whole ring, which also wraps around.
        			hash=hash+1;
        			SortedMap<Integer, Server> tailMap =this.circle.tailMap(hash);
                    hash = tailMap.isEmpty()? this.circle.firstKey():tailMap.firstKey();
                    if(startPoint==hash){
                    	throw new NoFindServerException();
                    }
            		Server next = this.circle.get(hash);
            		logger.debug(server.toString()+" is dead,change to "+next.toString());
            		server = next;
        		}
        		return server;
        	}
        }else{
        	return server;
        }
    }
    /**
     * MessageDigest keeps state between calls, so each thread gets its own instance, reset before
     * every use.
     */
    private static ThreadLocal<MessageDigest>  MD5 = new ThreadLocal<MessageDigest>() {
    	@Override
    	protected MessageDigest initialValue() {
    	    try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("++++ no md5 algorythm found");
			}
    	}
	};
    private  int getHash(String key){
    	 MessageDigest md5 = MD5.get();
         md5.reset();
         md5.update(key.getBytes());
         byte[] digest = md5.digest();
         int rv = 0;
         // Folds the 16-byte digest as four little-endian ints, XORing each one in and inverting
         // the running value after each.
         for (int h = 0; h < 4; h++) {
             rv ^=((digest[3+h*4] & 0xFF) << 24)
                 | ((digest[2+h*4] & 0xFF) << 16)
                 | ((digest[1+h*4] & 0xFF) << 8)
                 | (digest[0+h*4] & 0xFF);            
              rv=~rv;
        }
         // Subtracts one and clears the sign bit, so every hash lies in 0..0x7FFFFFFF; for
         // example, an rv of 0 becomes -1 and then 0x7FFFFFFF.
         rv=rv-1;
         rv=rv&0x7FFFFFFF;                
        return rv; 
    }
    private void logKey(int opCode,String key)
    {
    	// Only these six write opcodes are reported, as key###--ip:port--ip:port over every
    	// configured server. A failed send is only logged, and the lookup still returns its
    	// server.
    	if(opCode==OpCode.SET||opCode==OpCode.ADD||opCode==OpCode.REPLACE||opCode==OpCode.DELETE||opCode==OpCode.INCREMENT||opCode==OpCode.DECREMENT){
	    	StringBuilder msg = new StringBuilder(); 
	    	msg.append(key);
	    	msg.append("###");
	    	for(Server serv : this.nodes){
	    		msg.append("--");
	    		msg.append(serv.getServerConfig().getIp());
	    		msg.append(':');
	    		msg.append(serv.getServerConfig().getPort());
	    	}
	    	try {
				UDPClient.getInstrance().send(msg.toString());
			} catch (IOException e) {
				logger.error("send udp log error msg:"+msg.toString(), e);
			}
    	}
    }
}
