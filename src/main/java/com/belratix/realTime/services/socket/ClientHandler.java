/*
 * Runs one Netty client connection to a node: an outbound queue, a reply map keyed by msg_id, and
 * two pooled loops started when the channel becomes active. The sender loop drains msgQueue to the
 * channel one line at a time. The heartbeat loop sends a check_node request with a fresh msg_id
 * and waits for channelRead to file a reply under that id. Any failed heartbeat, closed channel,
 * sender error or pipeline exception ends in node.free(channel), which clears both collections and
 * closes the channel. The id and thread counters are static, so all handler instances share them.
 */
package com.belratix.realTime.services.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.services.util.SystemProperties;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.handler.timeout.TimeoutException;

@Deprecated
@ChannelHandler.Sharable
public class ClientHandler extends ChannelInboundHandlerAdapter {
	final static Logger logger = Logger.getLogger(ClientHandler.class);
	
	/**
	 * Each entry is written as one line by the sender loop in channelActive; blank entries are
	 * dropped, and Node.free clears the queue.
	 */
	public BlockingQueue<String> msgQueue = new LinkedBlockingQueue<String>();
	
	/**
	 * Maps a msg_id to the raw frame received for it; the heartbeat loop removes the ids it waits
	 * for, and entries nobody removes stay until Node.free clears the map.
	 */
	public final Map<String, Object> receiveMsg = new ConcurrentHashMap<String, Object>();

	/**
	 * Static, so heartbeat ids never repeat between the nodes connected within one process.
	 */
	public final static AtomicLong uuid = new AtomicLong(); 
	
	public final static AtomicLong threadNumber = new AtomicLong();
	
	/**
	 * Owner of this handler; every error path here calls its free method to release the
	 * connection.
	 */
	Node node;
	
	public ClientHandler(Node node) {
		this.node = node;
	}
	
	/**
	 * Frame terminator for every outbound message; it matches the line-delimiter decoder that Node
	 * puts in the pipeline.
	 */
	public static final String line = "\n";
	
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	/**
	 * One cached pool for all handlers; each active channel holds two of its threads for as long
	 * as the channel stays open.
	 */
	static ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() { 
        String namePrefix = "ClientHandler-";

        public Thread newThread(Runnable r) {
            // A stack size of 0 lets the JVM use its default; threads are forced to non-daemon and
            // normal priority, so running loops keep the JVM alive.
            Thread t = new Thread(null, r, namePrefix + threadNumber.getAndIncrement(),0); 
            if (t.isDaemon()){
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY){
              t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        } 
    });
	
	/**
	 * Starts the sender loop and the heartbeat loop for this channel and returns at once; both
	 * loops end when the channel closes or the node is freed.
	 */
	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		logger.info("channelActive:" + ctx.channel().remoteAddress());
		final ChannelHandlerContext channelContext = ctx;
		pool.execute(new Runnable() {
			public void run() {
				// Records the live channel on the node before any queued message is sent.
				node.setChannel(channelContext.channel());
				// 轮询处理发送消息
				while(channelContext.channel().isOpen()) {
					try {
						// Each call blocks for at most 5 seconds, so the isOpen test is re-checked
						// at least that often.
						writeAndFlush0(channelContext);
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("Node Exception writeAndFlush0!");
						node.free(channelContext.channel());
						break;
					}
				}
				
			}
		});
		
		pool.execute(new Runnable() {
			public void run() {
				logger.debug("isOpen = " + channelContext.channel().isOpen());
				final JSONObject heart = new JSONObject();
				heart.put("service", "yict");
				heart.put("api", "check_node");
				heart.put("from_node", 1);
				heart.put("to_node", 1);
				heart.put("params", new JSONObject());
				while(channelContext.channel().isOpen()) {
					// The same JSONObject is reused each round, with only msg_id replaced by a new
					// id.
					long msgId = uuid.incrementAndGet();
					heart.put("msg_id", String.valueOf(msgId));
					try {
						// The result only says whether the write finished within 5 seconds.
						boolean heartResp = channelContext.writeAndFlush(heart.toJSONString() + line)
						.awaitUninterruptibly(5, TimeUnit.SECONDS);
						logger.debug("heartRequest = " + heartResp + ",msgId=" + msgId + " , remoteAddress = " + channelContext.channel().remoteAddress());
						//如果发送心跳报文成功
						if(heartResp) {
							Object msgObj = null;;
							int timeout = SystemProperties.getInstance().getInt("node_heart_response_timeout");
							// Post-decrement gives timeout+1 polls: with a setting of 3, the loop
							// checks at 3, 2, 1 and 0, sleeping 1 second after each miss, so about
							// 4 seconds.
							while(timeout-- >= 0) {
								// Removing the reply keeps heartbeat entries from piling up in the
								// shared map.
								msgObj = receiveMsg.remove(String.valueOf(msgId));
								if(msgObj == null) {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								} else {
									logger.debug("receive heart - msgId = " + msgId + " , remoteAddress = " + channelContext.channel().remoteAddress());
									break;
								}
							}
							// 如果超时
							if(msgObj == null) {
								nodeTimeout(channelContext, msgId);
								break;
							}
						} else { //如果发送心跳报文失败
							nodeTimeout(channelContext, msgId);
							break;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					// Read from the properties on every round, in seconds.
					int node_heart_send_interval = SystemProperties.getInstance().getInt("node_heart_send_interval");
					try {
						TimeUnit.SECONDS.sleep(node_heart_send_interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Throws and catches at once, so a stack trace naming the address and msg_id is
			// printed before the node is freed.
			private void nodeTimeout(ChannelHandlerContext channelContext, long msgId) {
				try {
					throw new TimeoutException("Node response heart timeout!" + channelContext.channel().remoteAddress() + ",msgId=" + msgId);
				} catch (Exception e) {
					e.printStackTrace();
					node.free(channelContext.channel());
				}
			}
		});
		logger.info("pool = " + pool.toString());
		
	}

	/**
	 * A timed-out poll returns null; null or blank returns early so the caller can re-check the
	 * channel. The write is asynchronous, and a failed write is only logged, without putting the
	 * message back on the queue.
	 */
	private void writeAndFlush0(ChannelHandlerContext channelContext) throws InterruptedException {
		final String msg = msgQueue.poll(5, TimeUnit.SECONDS);
		if(StringUtils.isBlank(msg)) return;
		check(channelContext);
		channelContext.writeAndFlush(msg + line)
		.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) throws Exception {
				boolean success = future.isSuccess(); 
				if(!success) {
					logger.error("发送失败！msg=" + msg + future.isSuccess());
					StringBuilder ouputError = ouputError(channelContext);
					logger.info(ouputError.toString());
					if(future.cause() != null) {
						future.cause().printStackTrace();
					} else {
						logger.error("future.cause() = " + future.cause());
					}
				}
			}

			// Builds a one-line snapshot of the channel state for the failure log.
			private StringBuilder ouputError(ChannelHandlerContext channelContext) {
				StringBuilder error = new StringBuilder();
				error.append("isActive=" + channelContext.channel().isActive());
				error.append(",isOpen=" + channelContext.channel().isOpen());
				error.append(",isRegistered=" + channelContext.channel().isRegistered());
				error.append(",isWritable=" + channelContext.channel().isWritable());
				return error;
			}
		});
	}
	
	/**
	 * Frees the node, then throws, so the sender loop in channelActive stops.
	 */
	private void check(ChannelHandlerContext channelContext) throws InterruptedException {
		if(!channelContext.channel().isOpen()){
			StringBuilder error = new StringBuilder();
			error.append("remoteAddress=" + channelContext.channel().remoteAddress());
			error.append(",isActive=" + channelContext.channel().isActive());
			error.append(",isOpen=" + channelContext.channel().isOpen());
			error.append(",isRegistered=" + channelContext.channel().isRegistered());
			error.append(",isWritable=" + channelContext.channel().isWritable());
			logger.info(error.toString());
			logger.error("socket管道已经关闭！" + error.toString());
			// 管道关闭，释放节点
			node.free(channelContext.channel());
			throw new InterruptedException("InterruptedException channel closed!");
		}
	}

	/**
	 * Messages arrive as strings from the StringDecoder set up in Node. Each frame must be JSON
	 * with a msg_id, or it is logged and dropped; a second frame with the same id overwrites the
	 * first.
	 */
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		logger.debug("收到消息：" + ctx.channel().remoteAddress() + ",msg=" + msg);
		if (msg == null || StringUtils.isBlank(msg.toString())) return;
		if (msg.toString().equalsIgnoreCase("exit")) {
			return;
		}
		
		try {
			JSONObject jsonObject = JSON.parseObject(msg.toString());
			String msgID = jsonObject.getString("msg_id");
			if(StringUtils.isBlank(msgID)) { 
				logger.error("msg_id is null!" + "msg=" + msg);
				throw new NullPointerException("msg_id is null!");
			}
			receiveMsg.put(msgID, msg);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("msg=" + msg, e);
		}
	}
	
	/**
	 * Any exception raised in the pipeline releases the whole node connection.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.error("客户端与服务端断开连接！" + ctx.channel().remoteAddress());
		cause.printStackTrace();
		node.free(ctx.channel());
	}
	
}
