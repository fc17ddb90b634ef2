package com.belratix.realTime.services.socket;

import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.util.SystemProperties;

/**
 * Holder of the connection to the bus service: callers queue requests on clientHandler.msgQueue and
 * poll clientHandler.receiveMsg for the reply with the same msg_id. The connection is started by
 * StartListener to the `bus_server` setting (host:port).
 */
public class Client {

	/**
	 * 总线连接的处理器
	 */
	public static ClientHandler clientHandler;

	public static boolean start() {
		String[] hostPort = SystemProperties.getInstance().get("bus_server").split(":");
		NodeInfo info = new NodeInfo();
		info.setIp(hostPort[0]);
		info.setPort(Integer.parseInt(hostPort[1]));
		Node node = new Node(info);
		clientHandler = node.getClientHandler();
		return node.start();
	}
}
