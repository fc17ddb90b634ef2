/*
 * Runs the monitored-node side of the monitor link. It loads the system properties, opens one
 * line-framed UTF-8 connection to the configured server and passes each received line to
 * ClientHandler. It then blocks until that connection closes, and frees the event loop threads
 * whether the run ends normally or by an exception.
 */
package com.belratix.realTime.monitor.impl;

import com.belratix.realTime.services.util.SystemProperties;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.StandardCharsets;

/**
 * 被监控节点的客户端程序: connects to the monitor server at monitor.server.host:monitor.server.port and
 * answers it through ClientHandler (monitor.*, start.shell, stop.shell, restart.shell from
 * system.properties at the classpath root). Runs until the server closes the connection.
 */
public class MonitorClient {

	public static void main(String[] args) throws Exception {
		// The properties must be loaded before the host and port are read below.
		SystemProperties.getInstance().load();
		String host = SystemProperties.getInstance().get("monitor.server.host");
		int port = SystemProperties.getInstance().getInt("monitor.server.port");
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// Inbound bytes are cut at LF or CRLF line ends, so the handler gets
							// one line per message. Outbound strings are sent as given, so each
							// needs its own line end for MonitorServer's matching decoder to split
							// it.
							ch.pipeline().addLast(new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()),
									new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8),
									new ClientHandler());
						}
					}).connect(host, port).sync().channel();
			channel.closeFuture().sync();
		} finally {
			group.shutdownGracefully();
		}
	}
}
