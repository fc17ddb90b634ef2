/*
 * Keeps one long-lived, line-based TCP client connection (TLS when enabled) to a configured node
 * or server and sends request/response calls over it. start launches a dedicated thread whose run
 * loop builds a Netty client, connects, and records "success" or "failure" in the database through
 * updateStatus. It then blocks until the channel closes and sleeps 55 seconds before reconnecting.
 * write sends one line from a task on a shared pool, then polls the receiveMsg map, keyed by
 * msg_id, which ClientHandler.channelRead fills as reply lines arrive. The volatile channel field
 * is shared by the connection thread, pool tasks and stop/restart callers.
 */
package com.belratix.realTime.services.socket.node2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.socket.NodeResponse;
import com.belratix.realTime.services.util.SystemProperties;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;

import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 节点连接.
 */
public class Node2 implements Runnable {
	
	static Logger logger = Logger.getLogger(Node2.class);
	
    /**
     * SSL is switched on by the mere presence of the "ssl" system property, whatever its value.
     */
    static final boolean SSL = System.getProperty("ssl") != null;
    /**
     * Shared by all instances; it numbers connection threads in creation order for their names.
     */
    static final AtomicInteger nodeThreadNum = new AtomicInteger();
    /**
     * Appended to every outgoing message so the peer sees one line per request.
     */
    static final String lineSeparator = System.getProperty("line.separator", "\n");
    /**
     * Read once at class load; Integer.valueOf throws NumberFormatException if the property is
     * missing or not numeric, which fails class initialization.
     */
    static final int node_response_timeout = Integer.valueOf(SystemProperties.getInstance().get("node_response_timeout"));
    
    private NodeInfo nodeInfo;
    private Thread thread;
    /**
     * Written by the connection thread and the close listener, read by pool tasks and stop, hence
     * volatile.
     */
    private volatile Channel channel;
    private AtomicInteger flowCount = new AtomicInteger(0);//正在运行的流数量
    /**
     * One handler instance is reused across every reconnect, so receiveMsg outlives a single
     * channel; this is why the handler is marked Sharable.
     */
    private ClientHandler clientHandler = new ClientHandler();

    public Node2(NodeInfo nodeInfo){
    	this.nodeInfo = nodeInfo;
    }
    
	/** 启动客户端 */
	public boolean start(boolean waitConnectComplete) {
        if(nodeInfo==null){
        	throw new NullPointerException("nodeInfo not null");
        }
        
        // canConnect accepts only the types "node" and "server"; any other type returns false and
        // starts no thread.
        if(canConnect()){//如果节点属性配置正确才能连接
    		thread = new Thread(this);//startThread
    		// For example, the third thread created, for id 42, is named "Node2-thread-3-id-42".
    		thread.setName(new StringBuilder("Node2-thread-").append(nodeThreadNum.incrementAndGet()).append("-id-").append(nodeInfo.getId()).toString());
    		thread.setDaemon(false);
    		thread.start();
            
            int maxTryCount=5;
            // When waiting, this checks the channel once a second, at most 5 times, so it returns
            // true after about 5 seconds even if still unconnected. True means the thread started,
            // not that the connection is up.
            while(waitConnectComplete && maxTryCount-->0 && channelNotOpen()){
            	try {//等待5次连接，5s钟
					TimeUnit.SECONDS.sleep(1L);
				} catch (InterruptedException e) {
					// The connection thread is already running when this returns false.
					return false;
				}
            }
            return true;//启动成功
        }
        return false;//启动失败
	}

	@Override
	public void run() {
		// start0 returns normally once the channel closes. Any other Throwable is logged and the
		// status set to "failure". In both cases the thread sleeps 55 seconds and tries again.
		while (true) {
			try {
				start0();
			} catch (InterruptedException e) {
				return;
			} catch (Throwable e) {
				if(nodeInfo==null){
	                logger.error(new StringBuilder("nodeInfo is null ").append(nodeInfo).toString());
				}else{
	                logger.error(new StringBuilder("node connect fail , wait 10s ...")
	                		.append("type=").append(nodeInfo.getType())
	                		.append(",id=").append(nodeInfo.getId())
	                		.append(",msg=").append(e.getMessage())
	                		.toString());				
	                this.toString();
				}
                updateStatus("failure");
			}
			try {
				// stop interrupts this thread; the sleep then throws and the loop ends.
				TimeUnit.SECONDS.sleep(55L);
			} catch (InterruptedException e) {//如果被打断则直接关闭客户端
				return;
			}
		}
	}
   
	private void start0() throws Throwable {
        // A fresh event loop group is made per attempt and shut down in the finally block, so each
        // reconnect releases its threads.
        NioEventLoopGroup group = new NioEventLoopGroup();
        try {
            final SslContext sslCtx;
            if (SSL) {
                sslCtx = SslContext.newClientContext();
            } else {
                sslCtx = null;
            }
            Bootstrap b = new Bootstrap();
            b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
             .option(ChannelOption.SO_KEEPALIVE, true).handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline p = ch.pipeline();
                            if (sslCtx != null) {
                                p.addLast(sslCtx.newHandler(ch.alloc(), nodeInfo.getIp(), nodeInfo.getPort()));
                            }
                            // Raises idle events after 5 minutes without reads, writes, or either.
                            p.addLast("idleStateHandler", new IdleStateHandler(5, 5, 5, TimeUnit.MINUTES));
                            // Inbound frames are split at line endings with no practical length
                            // cap, then decoded as UTF-8 strings before reaching clientHandler;
                            // outbound strings are encoded as UTF-8.
                            p.addLast(new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()), 
                            		new StringEncoder(CharsetUtil.UTF_8), 
                            		new StringDecoder(CharsetUtil.UTF_8), 
                            		clientHandler);
                        }
                    });
            // syncUninterruptibly rethrows the cause when the connect fails, which sends control
            // to run's error branch.
            ChannelFuture f = b.connect(nodeInfo.getIp(), nodeInfo.getPort()).syncUninterruptibly();
            channel = f.channel();

            if(f.isSuccess()){
            	nodeInfo.setStatus("success");
            	updateStatus(nodeInfo.getStatus());
            }else{
            	nodeInfo.setStatus("failure");
            	updateStatus(nodeInfo.getStatus());
            }

            // Blocks the connection thread until the channel closes (remote close, exceptionCaught
            // or stop); a listener added to a completed future runs at once and clears channel.
            channel.closeFuture().syncUninterruptibly().addListener(new GenericFutureListener<Future<? super Void>>() {
				@Override
				public void operationComplete(Future<? super Void> future) throws Exception {
					logger.error(new StringBuilder("closeFuture.arg0 = ").append(future).toString());
					if(future.cause()!=null){
						future.cause().printStackTrace();
					}
					channel = null;
				}
			});
        } catch (Throwable e) {
        	throw e;
        } finally {
            group.shutdownGracefully();
            logger.error(new StringBuilder("group.shutdownGracefully(),").append(nodeInfo.toString2()).append(",Bootstrap2.nodes.toString()=").append(Bootstrap2.nodes.toString()).toString());            
        }
	}

	/**节点连接状态更新到数据库*/
	private void updateStatus(String status) {
		// The in-memory status changes even when the database update below fails.
		nodeInfo.setStatus(status);
		try {
	        if(nodeInfo.getType().equals("server")){
	        	ServerInfo ss = ServerServices.selectById(nodeInfo.getId());
	        	// A missing row means the server was deleted, so this connection's entry is
	        	// removed from Bootstrap2 by id and type.
	        	if(ss==null){
	    			//如果服务器已被删除，则此处获取到为null，需要删除此服务器的线程
	    			logger.error(new StringBuilder("server is null ,serverID = ")
	    					.append(nodeInfo.getId())
	    					.append(",now del this server from Bootstrap2.nodes.")
	    					.toString());
	    			NodeInfo nn = new NodeInfo();
	    			nn.setId(nodeInfo.getId());
	    			nn.setType("server");
	    			Bootstrap2.removeNode(nn);
	    		}else{
	    			ServerInfo s = new ServerInfo();
	    			s.setId(nodeInfo.getId());
	    			s.setStatus(status);
	    			// Only id and status are sent for servers, whereas the node branch passes the
	    			// whole nodeInfo.
	    			ServerServices.updateStatus(s);
	    		}
			} else if(nodeInfo.getType().equals("node")){
	    		NodeInfo nn = NodeServices.selectById(nodeInfo.getId());
	    		if(nn==null){
	    			//如果节点已被删除，则此处获取到为null，需要删除此节点的线程
	    			logger.error(new StringBuilder("Node is null ,nodeID = ")
	    					.append(nodeInfo.getId())
	    					.append(",now del this Node from Bootstrap2.nodes.")
	    					.toString());
	    			nn = new NodeInfo();
	    			nn.setId(nodeInfo.getId());
	    			nn.setType("node");
	    			Bootstrap2.removeNode(nn);
	        	}else{
	    			NodeServices.updateStatus(nodeInfo);
	        	}
	        }
		} catch (Exception e) {
			// Database errors are logged and swallowed so the reconnect loop keeps going.
			logger.error("Exception",e);
		} 
	}

	/**需要时被外部线程调用*/
	public synchronized void stop() {
		// Interrupting ends the run loop at its sleep; closing the channel releases start0's wait
		// on closeFuture, waiting up to 5 seconds for the close.
		if(thread!=null){
			thread.interrupt();
		}
		if(channel!=null){
			channel.close().awaitUninterruptibly(5L,TimeUnit.SECONDS);
		}
	}

	private boolean canConnect() {
		// A null type throws NullPointerException here rather than returning false.
		if(!(nodeInfo.getType().equals("node"))&&!(nodeInfo.getType().equals("server"))){
			return false;
		}
		return true;
	}
	
	/**需要重启时调用*/
	public synchronized void restart(boolean waitConnectComplete) {
		stop();
		try {
			TimeUnit.SECONDS.sleep(1L);//睡一秒钟后再连接
		} catch (InterruptedException e) {
			// Restores the interrupt flag; if start then waits for the connection, its sleep
			// throws at once and it returns false.
			Thread.currentThread().interrupt();
		}
		start(waitConnectComplete);
	}
	
	/**
	 * 写并且等待响应.
	 */
	public NodeResponse write(final String msg,final String msgId,final FlowInfo flowInfo,final Callback2 callback){
		logger.error(new StringBuilder("socket request msgId = ").append(msgId).toString());
		// The work runs on Bootstrap2.pool while the caller blocks on future.get for at most 30
		// seconds.
		final java.util.concurrent.Future<NodeResponse> future = Bootstrap2.pool.submit(new Callable<NodeResponse>() {
			public NodeResponse call() throws Exception {
				NodeResponse resp = new NodeResponse();
				// A closed channel gets one restart and a recheck; if it is still closed, a second
				// restart is triggered and "node_closed" returned. Each restart spends at least 1
				// second of the 30-second budget.
				if(channelNotOpen()){
					resp.setStatus("node_closed");
					logger.error(new StringBuilder("channel is closed!!!").append(channel).append(",Bootstrap2.nodes.toString()=").append(Bootstrap2.nodes.toString()).toString());
					restart(true);//重启
					if(channelNotOpen()){
						resp.setStatus("node_closed");
						logger.error(new StringBuilder("channel is closed!!!").append(channel).append(",Bootstrap2.nodes.toString()=").append(Bootstrap2.nodes.toString()).toString());
						restart(true);//重启
						return resp;
					}
				}
				ChannelFuture wf = channel.writeAndFlush(msg+lineSeparator);
				// Waits up to 30 seconds for the write, the same budget as the outer get, so the
				// outer timeout may fire first.
				boolean sent = wf.awaitUninterruptibly(30L, TimeUnit.SECONDS) && wf.isSuccess();
				logger.error(new StringBuilder("f=").append(sent).append(channel).append(",msgId=").append(msgId).toString());
				if(!sent){
					resp.setStatus("node_send_fail");
					logger.info("writeAndFlush fail!!!");
					logger.error(new StringBuilder("channel.writeAndFlush = ").append(sent).append(",").append(channel).toString());
					return resp;
				}else{                      
					SocketAddress remoteAddress = channel.remoteAddress();
					// Exits only on a reply or on cancellation: future.cancel(true) interrupts the
					// sleep, which throws out of call.
					while (true) {//轮询等待响应，由外部 future.get 超时控制
						logger.debug(new StringBuilder("receiveMsg.keys=").append(clientHandler.receiveMsg.keySet()).toString());
						logger.debug(new StringBuilder("receiveMsg.keys.msgId=").append(msgId).toString());
						// Replies are taken out of receiveMsg when read; msgId must still be unique
						// per request.
						Object message = clientHandler.receiveMsg.remove(msgId);//节点返回消息
						if(message!=null){//节点返回正常响应消息
							resp.setStatus("node_running_success");
							resp.setMessage(message.toString());

							// The reply must be JSON; a parse error leaves call and surfaces as
							// ExecutionException, giving a fail response.
							JSONObject messageObj = JSON.parseObject(message.toString());
							String status = messageObj.getString("status");//成功返回0
							logger.debug(new StringBuilder("status=").append(status).toString());
							// Only status "0" counts as success and runs the callback. For
							// example, {"msg_id":"a1","status":"2","statusinfo":"busy"} yields
							// "node_running_faild" with message "busy"; a missing status also
							// fails.
							if("0".equals(status)){
								resp.setStatus("node_running_success");//返回成功
								if(callback!=null){
									callback.onSuccess(Node2.this,message.toString());
								}
							}else{
								logger.error(new StringBuilder("\u8282\u70b9\u8fd4\u56de\u9519\u8bef\u54cd\u5e94\u6d88\u606f = ").append(message).append(",remoteAddress = ").append(remoteAddress).append(",msg=").append(msg).toString());
								resp.setStatus("node_running_faild");//返回失败
								resp.setMessage(messageObj.getString("statusinfo"));
							}
							return resp;
						}
						// Polling every 200 ms means a stored reply is seen at most about 200 ms
						// after it arrives.
						TimeUnit.MILLISECONDS.sleep(200L);
					}					
				}
			}
		});
		try {//线程池执行任务，超时30s
			NodeResponse resp = future.get(30L, TimeUnit.SECONDS);
			logger.debug(new StringBuilder("resp = ").append(resp).toString());
			return resp;
		} catch (TimeoutException e) {
			// Cancelling with interrupt stops the polling loop in the pool thread.
			future.cancel(true);
			e.printStackTrace();
			Channel ch = channel;
			logger.error(new StringBuilder("timeout in ").append(ch==null?null:ch.remoteAddress()).append(",msgId=").append(msgId).append(",msg=").append(msg).toString());
			return NodeResponse.newTimeoutResponse();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
			Channel ch = channel;
			logger.error(new StringBuilder("send msg ExecutionException in ").append(ch==null?null:ch.remoteAddress()).append(",msgId=").append(msgId).append(",msg=").append(msg).toString());
			return NodeResponse.newFailResponse();
		}
	}
	
	/**
	 * 通道未打开
	 */
	private boolean channelNotOpen() {
		// True when the channel is null, inactive or closed.
		return (channel==null || !channel.isActive() || !channel.isOpen());
	}
	
	@ChannelHandler.Sharable
	class ClientHandler extends ChannelInboundHandlerAdapter {
		/**
		 * Keyed by the reply's msg_id; a later reply with the same id overwrites an unread earlier
		 * one.
		 */
		final Map<String,Object> receiveMsg = new ConcurrentHashMap<>();

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) {
			// Blank lines and a literal "exit", in any case, are ignored.
			if(msg != null && !StringUtils.isBlank(msg.toString())){
				if(msg.toString().equalsIgnoreCase("exit")){
					return;
				}
				try {
					// A reply without msg_id is logged and dropped through the catch below, so any
					// write waiting on it times out.
					String msgID = JSON.parseObject(msg.toString()).getString("msg_id");
					if(StringUtils.isBlank(msgID)){
						logger.error(new StringBuilder("msg_id is null!msg=").append(msg).toString());
						throw new NullPointerException("msg_id is null!");
					}
					this.receiveMsg.put(msgID,msg);
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(new StringBuilder("msg=").append(msg).toString(),e);
				}
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			logger.error(new StringBuilder("\u5ba2\u6237\u7aef\u4e0e\u670d\u52a1\u7aef\u65ad\u5f00\u8fde\u63a5\uff01").append(ctx.channel()).toString());
			// Closing completes closeFuture, so start0 returns and run reconnects after its
			// 55-second sleep.
			ctx.close();
			cause.printStackTrace();
		}

	}

	@Override
	public String toString() {
		// Used in log messages; it shows the node's details plus the current channel or null.
		return new StringBuilder(nodeInfo.toString2()).append("channel=").append(channel).toString();
	}

	public NodeInfo getNodeInfo() {
		return nodeInfo;
	}

	public AtomicInteger getFlowCount() {
		return flowCount;
	}
	
}
