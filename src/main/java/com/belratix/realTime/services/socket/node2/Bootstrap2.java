/*
 * Keeps a shared registry of Node2 connections, one per node or server record, and picks which one
 * a message goes to. loadAllNode and offerNode fill the static nodes map and removeNode takes
 * entries out. getNode returns either the entry for a requested id or the healthy "node" entry
 * with the lowest flow count, and send then hands the message to that Node2. Another path probes
 * each node's port, tries to start unreachable ones, and stores the outcome in the database.
 */
package com.belratix.realTime.services.socket.node2;

import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.servlet.InstallServlet;
import com.belratix.realTime.services.servlet.NodeServlet;
import com.belratix.realTime.services.socket.NodeResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 节点连接2---多发送多响应
 */
public class Bootstrap2 {
	
	/**
	 * Single get and put calls lock the map themselves, but every iteration over it must hold
	 * synchronized(nodes) by hand.
	 */
	static Map<String, Node2> nodes = Collections.synchronizedMap(new HashMap<String, Node2>());
	
	static Logger logger = Logger.getLogger(Bootstrap2.class);
	
	static final AtomicLong threadNumber = new AtomicLong(); 
	
	/** 因为id为int，但是server和node的id可能相同，故server以server_前缀 */
	static final String server_ = "server_";

	
	/**
	 * 获取全部需要链接的节点
	 * */
	public static void loadAllNode(List<NodeInfo> nodeInfoList) {
		if(nodeInfoList==null || nodeInfoList.isEmpty())return;
		Iterator<NodeInfo> it = nodeInfoList.iterator();
		while(it.hasNext()){
			NodeInfo item = it.next();
			Node2 nn = new Node2(item);
			// Example: a server with id 3 is stored under "server_3", a node with id 3 under "3".
			if(item.getType().equals("server")){//区分server和node的id
				nodes.put(server_+item.getId(), nn);
			}else{
				nodes.put(String.valueOf(item.getId()), nn);
			}
			// Each connection is started right after it is registered.
			nn.start(false);
		}
	}
	
	/**
	 * 使用 该节点排队队列发送消息并存储回响
	 * @param msg
	 * @return 
	 * @throws IOException 
	 * */
    public static NodeResponse send( Node2 node, String msg, String msgId, FlowInfo flowInfo,Callback2 callback ) throws IOException {
    	return node.write(msg,msgId,flowInfo,callback);
    }

	public static Node2 getNode(String nodeType,int nodeId){
		logger.error("getNode.nodeType="+nodeType+",nodeId="+nodeId);
		if(nodes.isEmpty()) {
			logger.error("无可用节点！,nodes="+nodes);
			return null;
		}
		//如果玩家指定了nodeID,则发送给改id，没有再发送Idle最小
		if(nodeId>0){
			
			logger.error("nodes_nodes="+nodes+",nodeType="+nodeType+",nodeId="+nodeId);
			// Exact-key lookup; an id of zero or less, or one with no entry, falls through to the
			// least-loaded choice below.
			String nodeIdStr = String.valueOf(nodeId);
			if(nodeType.equals("server"))nodeIdStr = server_+nodeId ;
			// Holding the map lock keeps concurrent puts and removes from breaking the iterator.
			synchronized(nodes){
			Iterator<Map.Entry<String, Node2>> it = nodes.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, Node2> entry = it.next();
				if(entry.getKey().equals(nodeIdStr)){
					Node2 v = entry.getValue();
					logger.error("returnVV="+v);
					return v;
				}
			}
			}
		}
		//筛选出 type=node,并且状态为success的
		List<Node2> nodeList = new LinkedList<Node2>();
		// Filtering and sorting work on a copy of the values, so the shared map is left untouched.
		nodeList.addAll(nodes.values());
		Iterator<Node2> it = nodeList.iterator();
		while(it.hasNext()){
			Node2 _node = it.next();
			if(!_node.getNodeInfo().getType().equals("node")){
				it.remove();
				continue;
			}
			// Only statuses ending with "success" pass; a blank status or the "failure" set by
			// offerNode drops the entry.
			if(StringUtils.isBlank(_node.getNodeInfo().getStatus()) 
					|| !_node.getNodeInfo().getStatus().endsWith("success")){
				it.remove();
				continue;
			}
		}
		// With no healthy node left, falls back to the key for the requested id, which yields null
		// when that id has no entry.
		if(nodeList.size()==0){
			String nodeIdStr = String.valueOf(nodeId);
			if(nodeType.equals("server"))nodeIdStr = server_+nodeId ;
			return nodes.get(nodeIdStr);
		}
		// Ascending by flow count, so index 0 is the least busy: counts 3, 1 and 2 pick the node
		// with 1. Collections.sort is stable, so ties keep map-iteration order.
		Collections.sort(nodeList, new Comparator<Node2>() {

			@Override
			public int compare(Node2 o1, Node2 o2) {
				if(o1.getFlowCount().get() > o2.getFlowCount().get()){
					return 1;
				}else if(o1.getFlowCount().get() < o2.getFlowCount().get()){
					return -1;
				}else
					return 0;
			}
		});
		Node2 node2 = nodeList.get(0);
		logger.error("The _node Detail is:"+node2.getNodeInfo().getIp()+","+"Port is "+node2.getNodeInfo().getPort());
		return node2;
		
	}
	
     /**
      * The new entry starts with status "failure", so getNode skips it as least loaded until that
      * changes. An older Node2 under the same key is stopped before being replaced.
      */
     public static synchronized void offerNode(NodeInfo nodeInfo) {
  		if(nodeInfo==null)throw new NullPointerException();
  		logger.error("offerNode..."+nodeInfo);
  		String nodeId = String.valueOf(nodeInfo.getId());
  		// Same key rule as loadAllNode, so a re-offered record replaces its own entry.
  		if(nodeInfo.getType().equals("server"))nodeId = server_+nodeInfo.getId();
  		nodeInfo.setStatus("failure");
  		Node2 old = nodes.get(nodeId);
  		if(old!=null)old.stop();
  		Node2 n2 = new Node2(nodeInfo);
  		// restart is called before the put, so the entry reaches getNode only after that call
  		// returns.
  		n2.restart(false);
  		nodes.put(nodeId, n2);
  	}
  	
  	/**
  	 * The class lock serializes this with offerNode; the map's own lock is still taken for the
  	 * iteration.
  	 */
  	public static synchronized void removeNode(NodeInfo nodeInfo) {
  		logger.error("removeNode..."+nodeInfo);
  		String  nodeKey = String.valueOf(nodeInfo.getId());
  		if(nodeInfo.getType().equals("server"))nodeKey = server_+nodeInfo.getId();
  		Node2 nn = nodes.get(nodeKey);
  		if(nn==null){
  			logger.error("removeNode node failed!not found node,nodeInfo = "+nodeInfo);
  		}else{
  			nn.stop();
  		}
  		synchronized(nodes){
  		Iterator<Map.Entry<String, Node2>> it = nodes.entrySet().iterator();
  		while(it.hasNext()){
  			Map.Entry<String, Node2> entry = it.next();
  			if(entry.getKey().equals(nodeKey)){
  				logger.error("移除节点："+entry.getValue().getNodeInfo());
  				entry.getValue().stop();
  				it.remove();
  				break;
  			}
  		}
  		}
  	}
  	
  	/**
  	 * 测试各个节点的处理状态并将状态写回数据库
  	 * 如果服务没有启动
  	 * 1、重启服务
  	 * 2、修改数据库
  	 */
  	public static void testServiceStartStopStatus(){
  		// Only records of type "node" are probed.
  		List<NodeInfo> nodeList = NodeServices.selectList("node");
  		if(nodeList==null || nodeList.isEmpty())
  			return;
  		for(int i = 0; i < nodeList.size(); i++){
  			NodeInfo node = nodeList.get(i);
  			testServiceConnectStatus(node);
  		}
  	}
  	/**
  	 * 测试服务是否能够连接成功
  	 */
  	private static void testServiceConnectStatus(NodeInfo node){
  		boolean startStopStatus = false;
  		try {
  			// Any Throwable from the probe counts as unreachable, so one bad node does not end the
  			// loop.
  			startStopStatus = InstallServlet.checkSparkConnect(node.getIp(),node.getPort());
  		} catch (Throwable e) {
  			e.printStackTrace();
  			startStopStatus = false;
  		}
  		logger.error("testServiceConnectStatus.checkSparkConnect.startStopStatus="+startStopStatus);
  		if(startStopStatus){
  			node.setStartStopStatus("started");
  		}else{
  			node.setStartStopStatus("stoped");
  			try {
  				// An unreachable node gets one start attempt and counts as started only if a
  				// response comes back reporting runningSuccess.
  				NodeResponse nodeResp = NodeServlet.startNode(String.valueOf(node.getId()), "startNode");
  				logger.error("testServiceConnectStatus.nodeResp="+nodeResp);
  				if(nodeResp!=null && nodeResp.runningSuccess()){
  					startStopStatus = true;
  				}else{
  					startStopStatus = false;
  				}
  			} catch (Throwable e) {
  				e.printStackTrace();
  				startStopStatus = false;
  			}
  		}
  		if(startStopStatus){
  			node.setStartStopStatus("started");
  		}else{
  			node.setStartStopStatus("stoped");
  		}
  		//更新服务的服务启停状态到数据库
  		try {
  			// A failed database write is printed and swallowed, so the remaining nodes are still
  			// processed.
  			NodeServices.updateStartStopStatus(node);
  		} catch (Exception e) {
  			e.printStackTrace();
  		} 
  	}
	/**
	 * Threads are named Bootstrap-0, Bootstrap-1 and so on from the shared counter, made
	 * non-daemon at normal priority, so running tasks keep the JVM alive.
	 */
	public static ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory(){
		String namePrefix = "Bootstrap-";
		public Thread newThread(Runnable r) {  
            Thread t = new Thread(null, r,  
                                  namePrefix + threadNumber.getAndIncrement(),  
                                  0);  
            if (t.isDaemon())  
                t.setDaemon(false);  
            if (t.getPriority() != Thread.NORM_PRIORITY)  
                t.setPriority(Thread.NORM_PRIORITY);  
            return t;  
        }
    });  
	public static void shutdown() {
		logger.debug("shutdown...");
		
	}
	
	
}
