/*
 * Turns browser requests into monitor messages and waits for their replies. doGet checks op and
 * builds a LifeOpMsg for start, stop or restart, or a ReadWriteNodeConfMsg for read or writer. It
 * tags the message with a new ID from the shared counter and the target sessionId, then offers it
 * to ServerHandler's outgoing queue. It then polls ServerHandler's receiveMsg map by that ID,
 * copies any reply into request attributes and forwards to a JSP; doPost routes through doGet.
 */
package com.belratix.realTime.monitor.servlet;

import com.alibaba.fastjson.JSON;
import com.belratix.realTime.monitor.impl.ServerHandler;
import com.belratix.realTime.monitor.msg.LifeOpMsg;
import com.belratix.realTime.monitor.msg.ReadWriteNodeConfMsg;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every request and by both message types, so IDs never repeat within this process:
     * the first message gets "1" and the next gets "2".
     */
    static AtomicLong uuid = new AtomicLong(0);
    static Logger logger = LoggerFactory.getLogger(MonitorServlet.class);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String op = req.getParameter("op");
        logger.error("op=" + op);

        // A missing or blank op, such as ?op= or a value of only spaces, throws before any message
        // is built.
        if (StringUtils.isBlank(op))
            throw new NullPointerException();

        // For "index", as for any op not matched below, the method returns without forwarding or
        // writing a body.
        if (op.equals("index")) {

        }
        else if (op.equals("start") || op.equals("stop") || op.equals("restart")) {
            //发送启动/停止/重启组件消息
            String sessionId = req.getParameter("sessionId");
            if (StringUtils.isBlank(sessionId))
                throw new NullPointerException();

            LifeOpMsg lifeOpMsg = new LifeOpMsg();
            lifeOpMsg.setApi("api_lifeOp");
            lifeOpMsg.setMsgID(String.valueOf(uuid.incrementAndGet()));
            lifeOpMsg.setOp(op);
            lifeOpMsg.setRecvSessionId(sessionId);

            //offer 消息到处理队列,websocket服务线程会自动发送出去
            ServerHandler.msgQueue.offer(lifeOpMsg);

            logger.error("wait receive response...");
            // The post-decrement test runs the body for waitCount 5, 4, 3, 2 and 1, giving five
            // passes about one second apart; each pass that finds the reply parses it again and
            // resets the attribute.
            int waitCount = 5;
            while (waitCount-- > 0) {
                // The reply is looked up by the ID assigned above, so that ID must be set before
                // the message is offered.
                String recvMsg = ServerHandler.receiveMsg.get(lifeOpMsg.getMsgID());
                if (StringUtils.isNotBlank(recvMsg)) {
                    logger.info("recvMsg=" + recvMsg);
                    lifeOpMsg = JSON.parseObject(recvMsg, LifeOpMsg.class);
                    // This is set only once a reply arrives; if none comes within the five passes,
                    // the JSP sees no exec_response attribute.
                    req.setAttribute("exec_response", lifeOpMsg.getExec_response());
                }
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }//while
            logger.error("wait receive response...end");

            req.getRequestDispatcher("monitor/index.jsp").forward(req, resp);
            return;
        }
        else if (op.equals("read") || op.equals("writer")) {
            //发送读写配置文件消息
            String sessionId = req.getParameter("sessionId");
            if (StringUtils.isBlank(sessionId))
                throw new NullPointerException();

            ReadWriteNodeConfMsg readMsg = new ReadWriteNodeConfMsg();
            readMsg.setApi("api_readWriterNodeConf");
            readMsg.setMsgID(String.valueOf(uuid.incrementAndGet()));
            readMsg.setOp(op);
            readMsg.setRecvSessionId(sessionId);
            if (op.equals("writer")) {
                //新的配置文件内容, 每行一项
                readMsg.setConfLines(java.util.Arrays.asList(StringUtils.defaultString(req.getParameter("confLines")).split("\r?\n")));
            }

            //offer 消息到处理队列,websocket服务线程会自动发送出去
            ServerHandler.msgQueue.offer(readMsg);

            logger.error("wait receive response...");
            int waitCount = 5;
            while (waitCount-- > 0) {
                String recvMsg = ServerHandler.receiveMsg.get(readMsg.getMsgID());
                if (StringUtils.isNotBlank(recvMsg)) {

                    // Replaces the request message with the parsed reply, so later passes look up
                    // the msgID carried by that reply.
                    readMsg = JSON.parseObject(recvMsg, ReadWriteNodeConfMsg.class);

                    logger.error("readMsg.getConfLines()=" + readMsg.getConfLines());

                    StringBuilder buff = new StringBuilder();

                    // Each line is followed by CRLF, so ["x=1","y=2"] becomes "x=1\r\ny=2\r\n";
                    // null lines give an empty string.
                    if (readMsg.getConfLines() != null) {
                        for (int i = 0; i < readMsg.getConfLines().size(); i++) {
                            buff.append(readMsg.getConfLines().get(i)).append("\r\n");
                        }
                    }

                    req.setAttribute("confLines", buff.toString());

                }
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }//while
            logger.error("wait receive response...end");

            req.getRequestDispatcher("monitor/read.jsp").forward(req, resp);
            return;
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST requests, such as a form carrying a long confLines body, take the same path as GET.
        doGet(req, resp);
    }

}
