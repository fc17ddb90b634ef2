/*
 * Keeps the pool of server nodes and carries messages to them. init creates the connection pool
 * and the scheduler and must run before startTimer, startNode or startAllNodes. Nodes are
 * restarted asynchronously on the pool, and the timer's reset restarts any node whose status is
 * blank or failure. send queues a message on a node's client handler and polls its receiveMsg map
 * for the reply by msgId, while getNode picks a node by id or by lowest flow count. nodeLock
 * serialises reset, removeNode and the restart in offerNode.
 */
package com.belratix.realTime.services.socket;

import com.alibaba.fastjson.JSON;
import com.belratix.realTime.services.db.bean.FlowInfo;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.util.SystemProperties;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 节点数控制器
 */
@Deprecated
public class Bootstrap {

    static Logger logger = Logger.getLogger(Bootstrap.class);

    /**
     * 所有可用服务节点
     */
    static BlockingQueue<Node> nodes = new LinkedBlockingQueue<Node>();
    /**
     * 连接执行线程池
     */
    static ExecutorService pool;
    /**
     * 定时任务执行线程池
     */
    static ScheduledExecutorService scheduledPool;

    /**
     * Held while walking nodes to restart or remove them. send, getNode and shutdown read the
     * queue without it, relying on the queue's weakly consistent iterators.
     */
    static Object nodeLock = new Object();

    /**
     * 连接线程名称的编号计数器
     */
    static final AtomicLong threadNumber = new AtomicLong();

    /**
     * Read once when the class loads; the doubled value is the number of half-second polls send
     * allows, so the wait is about node_response_timeout seconds in total.
     */
    static final int socket_timeOut = SystemProperties.getInstance().getInt("node_response_timeout") * 2;
    static final int scheduled_interval = SystemProperties.getInstance().getInt("scheduled_interval");

    /**
     * 初使化所有服务节点
     */
    public static void init() {
        // Threads are named Bootstrap-0, Bootstrap-1 and so on, and are forced to be non-daemon at
        // normal priority, so live connection threads keep the JVM running until shutdown.
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            String namePrefix = "Bootstrap-";
            @Override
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
        scheduledPool = Executors.newScheduledThreadPool(10);
    }

    /**
     * 开启定时任务
     */
    public static void startTimer() {
        // Needs init first, since scheduledPool is null until then; the first check runs after 10
        // seconds.
        scheduledPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        }, 10, scheduled_interval, TimeUnit.SECONDS);
    }


    /**
     * 定时检测所有节点并尝试修复已经挂掉的节点
     */
    static void reset() {
        synchronized (nodeLock) {
            logger.debug("nodes:");
            Iterator<Node> it = nodes.iterator();
            while (it.hasNext()) {
                Node node = it.next();
                node.getNodeInfo().log();
                // A blank status counts as failed too, which is how nodes added by offerNode with
                // a cleared status get their first start; the comparison ignores case and
                // surrounding spaces.
                if (StringUtils.isBlank(node.getNodeInfo().getStatus()) || "failure".equalsIgnoreCase(node.getNodeInfo().getStatus().trim())) {
                    //请求重新建立连接
                    logger.debug("reset.startNode.." + node.getNodeInfo().info());
                    // startNode only hands restart to the pool, so the lock covers the scheduling,
                    // not the reconnect itself.
                    startNode(node);
                }
            }
        }
    }

    /**
     * 添加所有节点
     * @param nodeInfoList 节点列表
     * @param msg 消息
     */
    public static void startAllNodes(List<NodeInfo> nodeInfoList, String msg) {
        // A null or empty list is logged as an error and leaves nodes unchanged.
        if (nodeInfoList == null || nodeInfoList.size() == 0) {
            logger.error("startAllNodes...nodes=0");
            return;
        }
        logger.debug("startAllNodes...nodes="+nodeInfoList.size());
        for (int i=0; i<nodeInfoList.size(); i++) {
            Node node = new Node(nodeInfoList.get(i));
            // Each node joins the queue as soon as its restart is scheduled, before it has
            // connected, so getNode filters it out until its status ends in success.
            nodes.add(startNode(node));
        }
    }

    /**
     * 添加单节点
     * @param node
     */
    public static Node startNode(final Node node) {
        pool.execute(new Runnable() {

            @Override
            public void run() {
                node.restart();
            }
        });
        return node;
    }


    /**
     * 发送一条数据到指定的服务端，并返回接收到的响应数据
     *
     * @param node 选择的节点对象
     * @param msg 发送的数据信息
     * @param msgId 数据唯一识别Id
     * @param flowInfo 所属的流程信息
     * @return 服务端的响应
     * @throws IOException
     */
    public static NodeResponse send(Node node, final String msg, final String msgId, final FlowInfo flowInfo, Callback callback) throws IOException {

        if (nodes.size() == 0) {
            throw new RuntimeException("没有任何节点！");
        }

        if (node == null) {
            throw new NullPointerException("node is null");
        }

        NodeResponse nodeResp = new NodeResponse();

        logger.debug("接受消息的节点node:"+node.getNodeInfo().getIp() + ":" + node.getNodeInfo().getPort());

        //如果状态不对，每次延迟0.4秒后重新检查，最多等待4次
        int maxTryCount = 5;
        while (!"success".equals(node.getNodeInfo().getStatus()) && --maxTryCount > 0) {
            logger.debug("node status faild ! maxTryCount = " + maxTryCount);
            try {
                TimeUnit.MILLISECONDS.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // offer does not block; a full queue ends the call with IOException.
        if (!node.getClientHandler().msgQueue.offer(msg)) {
            throw new IOException("添加消息到队列失败！");
        }
        logger.debug("node.getClientHandler().msgQueue.size="+node.getClientHandler().msgQueue.size());

        logger.debug("等待服务端响应...");

        //每隔0.5秒检查一次响应，最多检查socket_timeOut次
        Object msgObj = null;
        // Trace with socket_timeOut 20: lookups happen while timeout falls from 19 to 1. That
        // gives 19 checks and 19 half-second sleeps, about 9.5 seconds, before node_resp_timeout
        // is returned.
        int timeout = socket_timeOut;
        while (true) {
            if (--timeout <= 0) {
                logger.error("get response timeout! ...msgId=" + msgId);
                // The TimeoutException is only printed; callers learn of the timeout from the
                // status, not from an exception.
                try {
                    throw new TimeoutException("get node response timeout! ...msgId=" + msgId + "node:"+node.getNodeInfo().getIp() + ":" + node.getNodeInfo().getPort());
                } catch(Exception e) {
                    e.printStackTrace();
                }
                nodeResp.setStatus("node_resp_timeout");
                return nodeResp;
            }

            msgObj = node.getClientHandler().receiveMsg.get(msgId);
            if (msgObj != null) {
                break;
            }

            // A closed node ends the wait early with node_closed instead of polling until timeout.
            if (!node.isOpen()) {
                logger.debug("快速检测管道isOpen = " + node.isOpen());
                nodeResp.setStatus("node_closed");
                return nodeResp;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the IOException, so code further up can
                // still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while waiting for node response, msgId=" + msgId);
            }
        }
        // The reply is parsed as JSON, and only status 0 counts as success; the callback runs only
        // then, with the raw reply text.
        String status = JSON.parseObject(msgObj.toString()).getString("status");
        logger.debug("status=" + status);
        if("0".equals(status)){
            if(callback != null){
                callback.onSuccess(node, msgObj.toString());
            }
            nodeResp.setStatus("node_running_success");
        }else {
            logger.error("节点返回错误响应消息 = " + msgObj);
            nodeResp.setStatus("node_running_faild");
        }
        return nodeResp;
    }

    /**
     * 挑选node节点
     * @param nodeId 节点id，如果传入0，则自动挑选服务器负载最低的节点
     * @return
     */
    public static Node getNode(int nodeId) {

        if (nodes.isEmpty()) {
            logger.error("无可用节点！,nodes="+nodes);
            return null;
        }

        //提取所有可用节点
        List<Node> nodeList = new LinkedList<Node>();
        nodeList.addAll(nodes);

        // A positive id that matches returns that node before the status filter, so it may be a
        // failed one; an unknown id falls through to the automatic choice.
        if (nodeId > 0) {
            for (Node _node : nodeList) {
                if (_node.getNodeInfo().getId() == nodeId) {
                    return _node;
                }
            }
        }

        //过滤不对的，不可用的
        for (Iterator<Node> it = nodeList.iterator(); it.hasNext();) {
            Node _node = it.next();
            // Statuses are matched by suffix, so any value ending in success passes.
            if (StringUtils.isBlank(_node.getNodeInfo().getStatus()) || !_node.getNodeInfo().getStatus().endsWith("success")) {
                it.remove();
            }
        }
        if (nodeList.size() == 0) {
            logger.error("无可用节点！nodeList.size = 0");
            return null;
        }

        //排序，取流量最少的
        Collections.sort(nodeList, new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                if (o1.getFlowCount().get() > o2.getFlowCount().get()) {
                    return 1;
                } else if (o1.getFlowCount().get() < o2.getFlowCount().get()) {
                    return -1;
                }
                return 0;
            }
        });

        return nodeList.get(0);
    }

    /**
     * 添加一个node节点，如果重复，刷新该节点
     * @param nodeInfo
     */
    public static void offerNode(NodeInfo nodeInfo) {
        boolean find = false;
        //如果已经存在，则刷新它
        for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
            Node node = it.next();
            // The existing node is restarted on the caller's thread under nodeLock, not on the
            // pool as in startNode.
            if (node.equals(nodeInfo)) {
                find = true;
                synchronized (nodeLock) {
                    node.restart();
                }
                break;
            }
        }
        //如果还没有添加，则加入队列
        if (!find) {
            // A new node starts with no status, so getNode skips it and the next reset run starts
            // it.
            nodeInfo.setStatus(null);
            nodes.offer(new Node(nodeInfo));
        }
    }

    /**
     * 移除一个node节点
     * @param nodeInfo
     */
    public static void removeNode(NodeInfo nodeInfo) {
        logger.debug("removeNode..."+nodeInfo);
        synchronized (nodeLock) {
            for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
                Node node = it.next();
                node.getNodeInfo().log();
                // Matching uses NodeInfo.equals, and only the first match is removed from the
                // queue and stopped.
                if (node.getNodeInfo().equals(nodeInfo)) {
                    logger.debug("移除节点："+node.getNodeInfo());
                    it.remove();
                    node.stop();
                    break;
                }
            }
        }
    }
    public static void shutdown() {
        logger.debug("shutdown...");
        // The pools are stopped first, interrupting running restarts and timer checks; then every
        // node is stopped and the queue is emptied.
        pool.shutdownNow();
        scheduledPool.shutdownNow();
        for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
            Node node = it.next();
            node.stop();
        }
        nodes.clear();
    }

}
