/*
 * Manages one client connection to the node described by a NodeInfo. start builds a Netty
 * bootstrap with optional SSL, a line-delimited UTF-8 string pipeline and this node's single
 * ClientHandler. It then connects synchronously and saves the success or failure status through
 * NodeServices. free sends an exit line, clears the handler's queue and reply map, marks the node
 * failed, closes the channel and shuts down the event loop group. free, stop and the close
 * listener all synchronize on the Node instance, so teardown of one connection does not
 * interleave.
 */
package com.belratix.realTime.services.socket;

import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.bean.NodeInfo;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.util.CharsetUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

@Deprecated
public final class Node {
	
	static Logger logger = Logger.getLogger(Node.class);

	/**
	 * True when the "ssl" system property is set, whatever its value.
	 */
	static final boolean SSL = System.getProperty("ssl") != null;
    
    /**
     * Created anew by each start and set back to null by free, so it is shut down only once.
     */
    private EventLoopGroup group;
	
    /**
     * A single handler for the life of this Node, reused across restarts; free empties its
     * collections.
     */
    private ClientHandler clientHandler = new ClientHandler(this);
    
    /**
     * Nothing in this class changes it; it is exposed only through getFlowCount.
     */
    private AtomicInteger flowCount = new AtomicInteger(0);
    
    private volatile NodeInfo nodeInfo;
    
    /**
     * Volatile because handler threads, the close listener and callers read it without holding the
     * lock.
     */
    private volatile Channel channel;
    
    public Node(NodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
    }
    
    /**
     * Returns false only when setup or connecting throws; otherwise it returns true after saving
     * the status.
     */
    public boolean start() {
    	final String serverIP = nodeInfo.getIp();
    	final int serverPort = nodeInfo.getPort();
    	final StringBuilder connInfo = new StringBuilder();
		connInfo.append("connect.server=" + serverIP).append(":").append(serverPort);
		logger.info(connInfo.toString());
		group = new NioEventLoopGroup();
        try {
        	
        	
            final SslContext sslCtx;
            if (SSL) {
                sslCtx = SslContext.newClientContext();
            } else {
                sslCtx = null;
            }

            Bootstrap b = new Bootstrap();
            b.group(group)
             .channel(NioSocketChannel.class)
             .option(ChannelOption.TCP_NODELAY, true)
             .option(ChannelOption.SO_KEEPALIVE, true)
             .handler(new ChannelInitializer<SocketChannel>() {
                 public void initChannel(SocketChannel ch) throws Exception {
                     ChannelPipeline p = ch.pipeline();
                     if (sslCtx != null) {
                         p.addLast(sslCtx.newHandler(ch.alloc(), serverIP, serverPort));
                     }
                     // Inbound frames are split on \n or \r\n and decoded as UTF-8 strings;
                     // outbound strings are encoded as UTF-8, so ClientHandler writes plain text
                     // ending in a newline.
                     p.addLast(
                    		 new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()),
                             new StringEncoder(CharsetUtil.UTF_8),
                             new StringDecoder(CharsetUtil.UTF_8),
                             clientHandler);
                 }
             });

            // Blocks the caller until the connect attempt completes.
            ChannelFuture f = b.connect(serverIP, serverPort).syncUninterruptibly();
            logger.info("连接信息！" + f.channel().remoteAddress() + "," + f.isSuccess());
            channel = f.channel();
            if(f.isSuccess()) {
                nodeInfo.setStatus("success");
            	logger.info("connect node success:" + serverIP + ":" + serverPort);
            } else {
            	nodeInfo.setStatus("failure");
            	logger.info("connect node faild:" + serverIP + ":" + serverPort);
            }
        	NodeServices.updateStatus(nodeInfo);
        	connInfo.append(",connectStatus:" + f.isSuccess());
            // Free the resources once the connection is closed.
            f.channel().closeFuture().addListener(new ChannelFutureListener() {
				public void operationComplete(ChannelFuture future) throws Exception {
					logger.info("closeFuture..operationComplete..." + future.channel().remoteAddress());
					synchronized (Node.this) {
						// Frees only while the closed channel is still the current one; after stop
						// sets channel to null, a late close event does nothing.
						if (future.channel() == channel) free(future.channel());
					}
				}
			});
        } catch (Throwable e) {
        	logger.error("Exception", e);
        	connInfo.append(",connectException:" + e.getMessage());
        	logger.error(connInfo.toString());
        	return false;
        } finally {
        	logger.info("finally..");
        }
        return true;
    }

    public boolean isOpen() {
		if(channel == null) return false;
		return channel.isOpen();
	}
    
	/**
	 * Several paths can call this for the same channel, including heartbeat loss, handler errors
	 * and the close listener. A repeat call still clears the handler collections and writes the
	 * failure status again. The exit line is written before the channel is closed.
	 */
	public synchronized void free(Channel channel) {
		if(channel != null) {
			logger.info("free...remoteAddress = " + channel.remoteAddress());
			channel.writeAndFlush("exit" + ClientHandler.line);
		}
		ouputChannelLog(channel);
		this.getClientHandler().msgQueue.clear();
		this.getClientHandler().receiveMsg.clear();
		if(nodeInfo != null) {
			nodeInfo.setStatus("failure");
			NodeServices.updateStatus(this.getNodeInfo());
		}
		
		if(channel != null) channel.close();
        if(group != null) {
        	 group.shutdownGracefully();
        	 group = null;
        }
	}
	
	private void ouputChannelLog(Channel channel) {
		if(channel != null) {
			StringBuilder error = new StringBuilder();
			error.append("remoteAddress=" + channel.remoteAddress());
			error.append(",isActive=" + channel.isActive());
			error.append(",isOpen=" + channel.isOpen());
			error.append(",isRegistered=" + channel.isRegistered());
			error.append(",isWritable=" + channel.isWritable());
			logger.info(error.toString());
		}
	}

	/**
	 * The boolean result of start is ignored here.
	 */
	public void restart() {
		logger.debug("restart...");
		stop(); 
		start();
	}
	
	public void stop() {
		logger.debug("stop...");
        // Free up the resources
        synchronized (this) {
        	free(channel);
        	channel = null;
        }
	}

	public AtomicInteger getFlowCount() {
		return flowCount;
	}

	public NodeInfo getNodeInfo() {
		return nodeInfo;
	}

	public void setNodeInfo(NodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}
	
	public ClientHandler getClientHandler() {
		return clientHandler;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}
}
