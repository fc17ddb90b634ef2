/*
 * Sends a request to a socket client and waits for its answer. doGet builds one of four request
 * messages from the method parameter and gives it a fresh msgID from a shared counter. It
 * serializes the message with fastjson and offers it to Client.clientHandler.msgQueue. It then
 * polls Client.clientHandler.receiveMsg for that msgID once per second and writes the reply, or an
 * empty body on timeout, to the response. doPost reuses doGet, and main only round-trips a sample
 * map through fastjson.
 */
package com.belratix.realTime.services.servlet.deprecated;

import com.alibaba.fastjson.JSON;
import com.belratix.realTime.services.db.WindowServices;
import com.belratix.realTime.services.servlet.msg.GetDateQueueRequest;
import com.belratix.realTime.services.servlet.msg.GetDsOrigDataRequest;
import com.belratix.realTime.services.servlet.msg.GetFieldsStringRequest;
import com.belratix.realTime.services.servlet.msg.GetOrigDataRequest;
import com.belratix.realTime.services.servlet.msg.HeadMsg;
import com.belratix.realTime.services.socket.Client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 提供获取数据接口
 */
public class ApiServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(ApiServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String method = req.getParameter("method");
		String stageID = req.getParameter("stageID");
		// Holds the msgID of the request sent in this call; the wait loop below looks up the reply
		// by this value.
		String msgid = null;

		if (StringUtils.isBlank(method)) {
			throw new NullPointerException("参数不能为空!");
		} else if (method.equals("getFieldsString")) {

			String type = req.getParameter("type");// 类型 stage 或者 ds
			String pid = req.getParameter("pid");// stageID 或者 dsID
			String spl = req.getParameter("spl");

			GetFieldsStringRequest request = new GetFieldsStringRequest();
			request.setApi("getFieldsString");
			request.setMsgID(String.valueOf(HeadMsg.atomicMsgID
					.incrementAndGet()));

			request.setType(type);
			
			// For type ds, pid is treated as a window id and replaced by that window's dsid before
			// sending. Any other type passes pid unchanged, and a missing type makes type.equals
			// throw.
			if(type.equals("ds")){
				// 获取dsID
				request.setPid(WindowServices.selectById(pid).getDsid());
			}else{
				request.setPid(pid);
			}
			
			request.setSpl(spl);
			msgid = request.getMsgID();

			String json = JSON.toJSONString(request);
			logger.error("json=" + json);
			Client.clientHandler.msgQueue.offer(json);
		} else if (method.equals("getDateQueue")) {
			GetDateQueueRequest request = new GetDateQueueRequest();
			request.setApi("getDateQueue");
			request.setMsgID(String.valueOf(HeadMsg.atomicMsgID
					.incrementAndGet()));

			request.setStageID(stageID);
			msgid = request.getMsgID();

			String json = JSON.toJSONString(request);
			logger.error("json=" + json);
			Client.clientHandler.msgQueue.offer(json);
		} else if (method.equals("getOrigData")) {
			GetOrigDataRequest request = new GetOrigDataRequest();
			request.setApi("getOrigData");
			request.setMsgID(String.valueOf(HeadMsg.atomicMsgID
					.incrementAndGet()));
			request.setStageID(stageID);
			msgid = request.getMsgID();

			String json = JSON.toJSONString(request);
			logger.error("json=" + json);
			Client.clientHandler.msgQueue.offer(json);
		} else if (method.equals("getDsOrigData")) {
			logger.error("======getDsOrigData======");
			// dsID is required and must be numeric; Integer.valueOf fails on a missing or
			// non-numeric value before anything is queued.
			int dsID = Integer.valueOf(req.getParameter("dsID"));
			logger.error("wait 4s...");
			try {
				// Pauses three seconds before this request is built and queued.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			GetDsOrigDataRequest rr = new GetDsOrigDataRequest();
			rr.setDsID(dsID);
			rr.setApi("getDsOrigData");
			rr.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));

			// Only this message gets a trailing newline after its JSON.
			String json = JSON.toJSONString(rr) + "\n";
			logger.error("json=" + json);
			Client.clientHandler.msgQueue.offer(json);
			msgid = rr.getMsgID();
		}

		// Counts one-second sleeps. The reply is checked before each sleep, and after the eighth
		// sleep with no reply the response is an empty string, so a caller waits about eight
		// seconds at most.
		int timeout = 0;

		// 轮询等待响应消息，最多8次，每次间隔1秒
		while (true) {
			if (Client.clientHandler.receiveMsg.get(msgid) != null) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without writing a body.
				Thread.currentThread().interrupt();
				return;
			}
			timeout++;
			if (timeout >= 8) {
				logger.error("get message time out!");
				resp.getWriter().write("");
				return;
			}
		}

		String msg = Client.clientHandler.receiveMsg.get(msgid).toString();
		logger.error("ApiServlet.msg=" + msg);
		// getFieldsString returns the whole reply text. The other three parse the reply as JSON
		// and return only its data member as a string.
		if (method.equals("getFieldsString")) {
			writeMsg(resp, msg);
		} else if (method.equals("getDateQueue")) {
			String data = JSON.parseObject(msg).get("data").toString();
			writeMsg(resp, data);
		} else if (method.equals("getOrigData")) {
			String data = JSON.parseObject(msg).get("data").toString();
			writeMsg(resp, data);
		} else if (method.equals("getDsOrigData")) {
			String data = JSON.parseObject(msg).get("data").toString();
			writeMsg(resp, data);
		}

		// The reply is removed only after it has been written, so the map keeps no entry for a
		// request answered here.
		Client.clientHandler.receiveMsg.remove(msgid);

	}

	/**
	 * Logs the text, then writes it to the response writer unchanged, without setting a content
	 * type.
	 */
	private void writeMsg(HttpServletResponse resp, String msg)
			throws IOException {
		logger.error("writeMsg.msg=" + msg);
		resp.getWriter().write(msg);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		doGet(req, resp);
	}

	/**
	 * Builds a status/data map and prints its JSON, then parses a JSON literal back into a map and
	 * prints it. It takes no part in request handling.
	 */
	public static void main(String[] args) {
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("status", "Success");
		map2.put(
				"data",
				"2014-12-25 16:13:16\tSSUe-App-278769-992\t864260026747829\tMI3\tv\tcom.nuoter.travel.activity.WebPartActivity\t1080*1920\t-\t-\t-\t-\tv4.5\t1.1\t-\tandroid4.4.4\t\"-\"\t552.0\t2106.0\t56.0\t100.0\t17.0\t677.0MB\t954.0MB\t493.0MB\t0\tpackageName:com.nuoter.travelclassName:com.nuoter.travel.activity.WebPartActivityresId:onLoadResourcehttp://hm.baidu.com/hm.gif?si=a2c029cf57c3887b62b3231c9f231d5e\t1419494393506\t1419495185219\t1419494085744\tWIFI\t460,00,54875493,46419\tCMCC\t某省某市某县示例街1号\t113.399065\t36.515186\tShanxiTourism\t\n");
		System.out.println(JSON.toJSONString(map2));
		String json = "{\"status\":\"Success\",\"data\":\"2014-12-25 16:13:16\tSSUe-App-278769-992\t864260026747829\tMI3\tv\tcom.nuoter.travel.activity.WebPartActivity\t1080*1920\t-\t-\t-\t-\tv4.5\t1.1\t-\tandroid4.4.4\t\"-\"\t552.0\t2106.0\t56.0\t100.0\t17.0\t677.0MB\t954.0MB\t493.0MB\t0\tpackageName:com.nuoter.travelclassName:com.nuoter.travel.activity.WebPartActivityresId:onLoadResourcehttp://hm.baidu.com/hm.gif?si=a2c029cf57c3887b62b3231c9f231d5e\t1419494393506\t1419495185219\t1419494085744\tWIFI\t460,00,54875493,46419\tCMCC\t某省某市某县示例街1号\t113.399065\t36.515186\tShanxiTourism\t\n\",\"api\":\"getDsOrigData\",\"msgID\":10}";
		Map<String, String> map = (Map<String, String>)JSON.parse(json);
		System.out.println(map);
	}
}
