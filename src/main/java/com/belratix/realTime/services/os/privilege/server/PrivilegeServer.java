/*
 * Starts a Netty TCP server that splits incoming bytes into UTF-8 text lines and passes each line
 * to one shared ServerHandler; Strings written back through the pipeline are encoded as UTF-8.
 * main blocks until the server channel closes and then shuts the event loop down.
 */
package com.belratix.realTime.services.os.privilege.server;

import io.netty.bootstrap.ServerBootstrap;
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

/**
 * 操作系统用户/组管理服务: listens on the port given as the first argument; each request line
 * {msgId, action, userName, groupName} runs UserGroup_Mng.sh from the working directory (ServerHandler).
 */
public class PrivilegeServer {

	public static void main(String[] args) throws Exception {
		// The port is required: with no argument args[0] throws, and non-numeric text throws
		// NumberFormatException.
		int port = Integer.parseInt(args[0]);
		// A single handler instance goes into every connection's pipeline, so any state it keeps
		// is shared by all clients.
		final ServerHandler handler = new ServerHandler();
		// One event loop group serves both accepting connections and their I/O.
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							// The frame decoder comes before StringDecoder, so the handler
							// receives one String per line. Frames end at \n or \r\n, and
							// Integer.MAX_VALUE means no line is rejected for length.
							ch.pipeline().addLast(new DelimiterBasedFrameDecoder(Integer.MAX_VALUE, Delimiters.lineDelimiter()),
									new StringDecoder(StandardCharsets.UTF_8), new StringEncoder(StandardCharsets.UTF_8), handler);
						}
					}).bind(port).sync().channel().closeFuture().sync();
		} finally {
			// Runs on normal exit and when bind or sync throws, releasing the event loop threads.
			group.shutdownGracefully();
		}
	}
}
