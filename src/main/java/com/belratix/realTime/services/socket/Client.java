package com.belratix.realTime.services.socket;

/**
 * Holder of the connection to the bus service: callers queue requests on clientHandler.msgQueue and
 * poll clientHandler.receiveMsg for the reply with the same msg_id. clientHandler stays null until the
 * connection is started.
 */
public class Client {

	/**
	 * 总线连接的处理器
	 */
	public static ClientHandler clientHandler;

}
