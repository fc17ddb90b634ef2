/*
 * Runs the listening side of the monitor link as process-wide static state. start binds a
 * line-framed UTF-8 server on the given port and gives each accepted connection its own
 * ServerHandler; stop closes it. Both methods are synchronized on the class, and a non-null
 * channel marks the server as running. A second start therefore does nothing, and so does a stop
 * before any start.
 */
package com.belratix.realTime.monitor.impl;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * 组件监控服务端: the monitored hosts (MonitorClient) connect here; one ServerHandler per client,
 * one JSON message per line. Started with the web app (StartListener, setting monitor.server.port).
 */
public class MonitorServer {
	static Logger logger = Logger.getLogger(MonitorServer.class);
	static EventLoopGroup group;
	static Channel channel;

	public static synchronized void start(int port) throws InterruptedException {
		if (channel != null) {
			return;
		}
		group = new NioEventLoopGroup();
		try {
			channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							ch.pipeline().addLast(new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()),
									new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8),
									new ServerHandler());
						}
					}).bind(port).sync().channel();
			logger.info("monitor server listening on port " + port);
		} catch (InterruptedException | RuntimeException e) {
			// On interruption or a runtime failure the event loop is released and group is
			// cleared. channel was never assigned, so a later start can try again.
			group.shutdownGracefully();
			group = null;
			throw e;
		}
	}

	public static synchronized void stop() {
		if (channel != null) {
			channel.close().awaitUninterruptibly();
			group.shutdownGracefully();
			channel = null;
			group = null;
		}
	}
}
