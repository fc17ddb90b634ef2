/*
 * Bridges HTTP requests to a socket client. doGet turns the method parameter into one of four
 * request messages, serializes it with fastjson and queues it on Client.clientHandler.msgQueue. It
 * then polls Client.clientHandler.receiveMsg for the reply stored under the same msgID. Ids come
 * from the shared counter HeadMsg.atomicMsgID, which is how a reply is matched to the waiting
 * request. The reply, or only its data field for three of the four methods, becomes the response
 * body, and an empty body is written when no reply arrives in time.
 */
package com.belratix.realTime.services.servlet;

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

public class ApiServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(ApiServlet.class);

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String method = req.getParameter("method");
		String stageID = req.getParameter("stageID");
		String msgid =null;
		// A blank method ends the request with an exception rather than an error status, unlike an
		// unknown method, which gets 400 below.
		if (StringUtils.isBlank(method)) {
			throw new NullPointerException("参数不能为空!");
		}
		if (method.equals("getFieldsString")) {
			String type = req.getParameter("type");
			String pid = req.getParameter("pid");
			String spl = req.getParameter("spl");
			
			GetFieldsStringRequest request = new GetFieldsStringRequest();
			request.setApi("getFieldsString");
			// The id comes from an atomic counter shared across requests, so concurrent requests
			// get distinct ids to match their replies by.
			request.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));
			request.setType(type);
			// For type ds, pid arrives as a window id and is replaced by that window's data source
			// id before sending.
			if("ds".equals(type)){
				pid = WindowServices.selectById(pid).getDsid();
			}
			request.setPid(pid);
			request.setSpl(spl);
			msgid = request.getMsgID();
			String json = JSON.toJSONString(request);
			logger.error("json="+json);
			Client.clientHandler.msgQueue.offer(json);
		} else if (method.equals("getDateQueue")) {
			GetDateQueueRequest request = new GetDateQueueRequest();
			request.setApi("getDateQueue");
			request.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));
			request.setStageID(stageID);
			msgid = request.getMsgID();
			String json = JSON.toJSONString(request);
			logger.error("json="+json);
			Client.clientHandler.msgQueue.offer(json);
		} else if (method.equals("getOrigData")) {
			GetOrigDataRequest request = new GetOrigDataRequest();
			request.setApi("getOrigData");
			request.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));
			request.setStageID(stageID);
			msgid = request.getMsgID();
			String json = JSON.toJSONString(request);
			logger.error("json="+json);
			Client.clientHandler.msgQueue.offer(json);
		} else if (method.equals("getDsOrigData")) {
			logger.error("======getDsOrigData======");
			// dsID must be an integer; a missing or non-numeric value throws NumberFormatException
			// before anything is queued.
			int dsID = Integer.valueOf(req.getParameter("dsID"));
			logger.error("wait 4s...");
			try {
				// Holds the request for three seconds before the message is built and queued,
				// which adds to the polling wait below.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			GetDsOrigDataRequest rr = new GetDsOrigDataRequest();
			rr.setDsID(dsID);
			rr.setApi("getDsOrigData");
			rr.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));
			// Only this message gets a trailing newline appended to its JSON.
			String json = JSON.toJSONString(rr) + "\n";
			logger.error("json="+json);
			Client.clientHandler.msgQueue.offer(json);
			msgid = rr.getMsgID();
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// 轮询等待响应消息，最多8次，每次间隔1秒
		int timeout=0;
		// Polls at most eight times. A hit writes and breaks before timeout is counted, and each
		// miss sleeps one second and increments timeout. So the eighth miss makes it 8, which
		// exceeds 7 and ends with an empty body after about eight seconds.
		while(true){
			if(Client.clientHandler.receiveMsg.get(msgid)!=null){
				String msg = Client.clientHandler.receiveMsg.get(msgid).toString();
				logger.error("ApiServlet.msg="+msg);
				if (method.equals("getFieldsString")) {
					writeMsg(resp,msg);
				} else if (method.equals("getDateQueue")) {
					// These replies are JSON objects whose data field alone is sent; a reply
					// without data makes get return null and toString throw.
					String data = JSON.parseObject(msg).get("data").toString();
					writeMsg(resp,data);
				} else if (method.equals("getOrigData")) {
					String data = JSON.parseObject(msg).get("data").toString();
					writeMsg(resp,data);
				} else if (method.equals("getDsOrigData")) {
					String data = JSON.parseObject(msg).get("data").toString();
					writeMsg(resp,data);
				}

				// The consumed reply is removed so the map does not keep it after the response is
				// written.
				Client.clientHandler.receiveMsg.remove(msgid);
				break;
			}else{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			timeout++;
			if(timeout>7){
				logger.error("get message time out!");
				resp.getWriter().write("");
				break;
			}
		}

	}

	/**
	 * Logs msg and writes it as the response body.
	 */
	private void writeMsg(HttpServletResponse resp,String msg) throws IOException{
		logger.error("writeMsg.msg="+msg);
		resp.getWriter().write(msg);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Standalone fastjson check that prints a map serialized to JSON, then parses a JSON literal
	 * of the same shape back into a map; doGet does not call it.
	 */
	public static void main(String[] args) {
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("status", "Success");
		map2.put("data", "2014-12-25 16:13:16	SSUe-App-278769-992	864260026747829	MI3	v	com.nuoter.travel.activity.WebPartActivity	1080*1920	-	-	-	-	v4.5	1.1	-	android4.4.4	\"-\"	552.0	2106.0	56.0	100.0	17.0	677.0MB	954.0MB	493.0MB	0	packageName:com.nuoter.travelclassName:com.nuoter.travel.activity.WebPartActivityresId:onLoadResourcehttp://hm.baidu.com/hm.gif?si=a2c029cf57c3887b62b3231c9f231d5e	1419494393506	1419495185219	1419494085744	WIFI	460,00,54875493,46419	CMCC	12 Sample Road, Example City	113.399065	36.515186	ShanxiTourism	\n");
		System.out.println(JSON.toJSONString(map2));
		
		String json = "{\"status\":\"Success\",\"data\":\"2014-12-25 16:13:16	SSUe-App-278769-992	864260026747829	MI3	v	com.nuoter.travel.activity.WebPartActivity	1080*1920	-	-	-	-	v4.5	1.1	-	android4.4.4	\"-\"	552.0	2106.0	56.0	100.0	17.0	677.0MB	954.0MB	493.0MB	0	packageName:com.nuoter.travelclassName:com.nuoter.travel.activity.WebPartActivityresId:onLoadResourcehttp://hm.baidu.com/hm.gif?si=a2c029cf57c3887b62b3231c9f231d5e	1419494393506	1419495185219	1419494085744	WIFI	460,00,54875493,46419	CMCC	12 Sample Road, Example City	113.399065	36.515186	ShanxiTourism	\n\",\"api\":\"getDsOrigData\",\"msgID\":10}";
		Map<String, String> map = (Map<String, String>) JSON.parse(json);

		System.out.println(map);
	}
}
