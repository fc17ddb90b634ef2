/*
 * Holds up to ten Connection objects in a bounded queue; getConn waits at most 30 seconds and
 * returns null on timeout.
 */
package com.belratix.realTime.utils;

import java.sql.Connection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class PhoenixConnectionPool {

	
	static BlockingQueue<Connection> connQueue = new ArrayBlockingQueue<Connection>(10);
	
	static Connection getConn() throws InterruptedException{
		Connection conn = connQueue.poll(30, TimeUnit.SECONDS);
		return conn;
	}
	
	static void free(){
		
	}
	
	static void init(){
		
	}
	
}
