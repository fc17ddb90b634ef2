/*
 * Server-side Netty handler that tracks connected agents and relays commands to them. Each new
 * channel gets a Session with a numeric id in sessionMap, which is removed again when the channel
 * goes inactive or fails. The first connection starts two daemon threads: one sends a MonitorMsg
 * heartbeat to every session on a fixed period. The other drains msgQueue and forwards each
 * lifecycle or config message to the session whose id matches its recvSessionId. Heartbeat replies
 * update the sender's Session, while lifecycle and config replies are stored as raw JSON in
 * receiveMsg under their msgID.
 */
package com.belratix.realTime.monitor.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.monitor.msg.LifeOpMsg;
import com.belratix.realTime.monitor.msg.MonitorMsg;
import com.belratix.realTime.monitor.msg.ReadWriteNodeConfMsg;
import com.belratix.realTime.services.util.SystemProperties;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServerHandler extends ChannelInboundHandlerAdapter {

    static Logger logger  = Logger.getLogger( ServerHandler.class );
	
	/**
	 * Keyed by channel so the read, inactive and exception callbacks can find their Session
	 * directly from ctx.channel().
	 */
	public static Map<Channel,Session> sessionMap  = Collections.synchronizedMap(new HashMap<Channel,Session>());
	
	static AtomicBoolean initOnce = new AtomicBoolean(false);
	
	/**
	 * Only ReadWriteNodeConfMsg and LifeOpMsg objects get a target id in sendThread; any other
	 * object is taken, logged and matched against no session.
	 */
	public static BlockingQueue<Object> msgQueue = new LinkedBlockingQueue<Object>();
	
	public static Map<String,String>  receiveMsg = Collections.synchronizedMap(new HashMap<String,String>());
	
	
	/**
	 * incrementAndGet is used, so the first client gets id 2, the next 3, and so on.
	 */
	static AtomicLong sessionIds = new AtomicLong(1);
	
	/**
	 * 获取服务端监控点信息，然后通知各客户端采集各自的监控点监控数据
	 * 
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		InetSocketAddress remoteAddress = (InetSocketAddress) (ctx.channel().remoteAddress());
		
		Session session = new Session(ctx,remoteAddress);
		session.setSessionId( sessionIds.incrementAndGet() ); //每个新加入的客户端都设置上用于操作该客户端的session id
		sessionMap.put(ctx.channel(), session );
		
		// compareAndSet lets exactly one connecting channel start the two threads, even when
		// several connect at once; later connections reuse them.
		if( initOnce.compareAndSet(false, true )  ){
			//每隔MonitorMsg.timer秒发送到所有session
			Thread backgroundThread = new Thread(new Runnable(){
				public void run() {
					while(true){
						logger.debug("服务端分发任务线程开始扫描各监控点，开始收集监控点信息...");
						// A copy taken under the map's lock: sendMsg waits for the write, so the lock is not held while sending.
						Iterator<Session> it = new ArrayList<Session>(sessionMap.values()).iterator();
						while( it.hasNext() ){
							Session session = it.next();
							logger.debug("服务端下发MonitorMsg消息...");
							MonitorMsg mm = new MonitorMsg();
							mm.setApi("api_MonitorMsg");
							ClientHandler.sendMsg(session.getCtx() ,mm);
						}
						try {
							// The period is read each round in seconds, e.g. a timer of 5 sleeps
							// 5000 ms; an interrupt only cuts one sleep short and the loop goes
							// on.
							Thread.sleep( 1000L * Integer.valueOf( SystemProperties.getInstance().get("MonitorMsg.timer") ) );
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			backgroundThread.setDaemon(true);
			backgroundThread.start();
			
			
			//启动一个线程，从BlockingQueue取出信息，找到对应session并发送给该session
			Thread sendThread = new Thread(new Runnable(){
				public void run() {
					while(true){
						try {
							Object msg = msgQueue.take();
							logger.info("msgQueue.take.msg="+msg);
							if( msg != null ){
								String sid = null;
								if( msg instanceof ReadWriteNodeConfMsg ){
									sid = ((ReadWriteNodeConfMsg)msg).getRecvSessionId();
								}else if( msg instanceof LifeOpMsg ){
									sid = ((LifeOpMsg)msg).getRecvSessionId();
								}
								
								logger.error("sessionMap="+sessionMap);
								//遍历当前map中的session，找到该sid，并从中找到channel，再发送msg
								Iterator<Map.Entry<Channel, Session>> it = new ArrayList<Map.Entry<Channel, Session>>(sessionMap.entrySet()).iterator();
								while( it.hasNext() ){
									Session se = it.next().getValue();
									if( String.valueOf( se.getSessionId() ).equals(sid) ){
										logger.info("找到一个session...");
										ClientHandler.sendMsg( se.getCtx() , msg );
										break;
									}
								}
								
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			sendThread.setName("处理待发送消息的线程");
			sendThread.setDaemon(true);
			sendThread.start();
		}
	}
	
	/**
	 * 能执行到这个方法说明 客户端与服务器连接已无问题
	 */
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		logger.info("收到消息="+msg);
		JSONObject json = JSON.parseObject(msg.toString() );
		String api = json.getString("api");
		
		if( StringUtils.isBlank(api) ){
			logger.error("api标示为空,则系统不处理此消息");
			return ;
		}
		//心跳信息
		if( api.equals("api_MonitorMsg") ){
			MonitorMsg mm = JSON.parseObject(msg.toString(), MonitorMsg.class);
			//把数据填充到session
			Session session = sessionMap.get(ctx.channel());
			session.setNodeType( mm.getNodeType() );
			session.setDetail( mm.getHealthyInfo() );
			session.setPid(mm.getPid() );
			session.setStatus( mm.getStatus() );
			logger.info("更新后的session="+ session );
		}else if( api.equals("api_lifeOp") ){
			LifeOpMsg mm = JSON.parseObject(msg.toString(), LifeOpMsg.class);
			// The full raw reply is kept; a later reply with the same msgID replaces the earlier
			// one.
			receiveMsg.put( mm.getMsgID(), msg.toString() ); 
		}else if( api.equals("api_readWriterNodeConf") ){
			ReadWriteNodeConfMsg mm = JSON.parseObject(msg.toString(), ReadWriteNodeConfMsg.class);
			receiveMsg.put( mm.getMsgID(), msg.toString() ); 
		}
	}
	
	 @Override
	    public void channelReadComplete(ChannelHandlerContext ctx) {
	        ctx.flush();
	    }

	 
	 
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        sessionMap.remove( ctx.channel() );
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        
        // Removing the Session before closing keeps both background threads from sending to this
        // channel in later rounds.
        Session session = sessionMap.get(ctx.channel());
        if( session != null ){
        	sessionMap.remove( ctx.channel() );
        }
        ctx.close();
    }
}
