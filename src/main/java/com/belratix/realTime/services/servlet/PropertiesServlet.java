/*
 * Serves admin requests picked by the "method" parameter: saving edited settings into a properties
 * file, restarting the API server or the whole server process, and setting up trust with one host
 * or with every host stored in the server table. doPost forwards to doGet, which dispatches on the
 * parameter. save0 parses the posted JSON array of key/value pairs and routes it by file name.
 * updateC3p0 rewrites c3p0.properties under the classpath root and then reloads SystemProperties.
 */
package com.belratix.realTime.services.servlet;

import org.apache.commons.io.FileUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.darwin.apiservice.api.WebAPI;
import com.darwin.util.jvm.JVMUtil;
import com.belratix.realTime.services.core.bean.LogInfo;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.listener.impl.ApiServerBiz;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.DesUtil;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PropertiesServlet extends BaseServlet implements Container{
	private static final long serialVersionUID = 1L;
	static Logger logger = Logger.getLogger(PropertiesServlet.class);
	LogInfo logInfo = new LogInfo();
	static final String restartApi = "restartApi";
	static final String restartTomcat = "restartTomcat";
	static final String makeTrust = "makeTrust";
	static final String makeTrustToAllHost = "makeTrustToAllHost";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String method = req.getParameter("method");
		logger.info("method="+method);
		// A blank method writes nothing and raises nothing, while any other unmatched value
		// reaches the final else and throws ServletException.
		if (StringUtils.isBlank(method)) {
		} else if (method.equals("save")) {
			logger.info("修改前端配置文件 请求IP=="+SystemProperties.getHostIp());
			try {
				// Any failure while saving is rethrown wrapped in ServletException, so the
				// container reports it as a servlet error.
				save0(req,resp);
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException(e);
			}
		}else if (method.equals(restartApi)) {
			logger.info("重启API服务   请求IP=="+SystemProperties.getHostIp());
			logger.error("ApiServerBiz.restartApiServer(false)....start");
			ApiServerBiz.restartApiServer(false);
			logger.error("ApiServerBiz.restartApiServer(false)....end");
		}else if (method.equals(restartTomcat)) {
			logger.info("重启tomcat服务   请求IP=="+SystemProperties.getHostIp());
			try {
				// The API server is restarted first and the shell restart script runs second; only
				// InterruptedException is caught here.
				ApiServerBiz.restartApiServer(false);
				JVMUtil.execServiceProcessAsDarwin("cd /home/yimr/lamp/tomcat/bin;sh restart.sh");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else if (method.equals(makeTrust)) {
			String host = req.getParameter("host");
			String communicatePort = req.getParameter("communicatePort");
			String rootPwd = req.getParameter("rootPwd");
			String sshdPort = req.getParameter("sshdPort");
			// All four parameters are required, and a blank one writes a short reply and skips the
			// trust call. The ports are parsed with Integer.valueOf, so a non-numeric port throws
			// NumberFormatException, which the Throwable catch below absorbs.
			if (StringUtils.isBlank(host)||StringUtils.isBlank(communicatePort)||StringUtils.isBlank(rootPwd)||StringUtils.isBlank(sshdPort)) {
				logger.info("建立信任关系失败，因为参数为空");
				NodeServlet.write(resp, "hello");
			}else{
				try {
					logger.error("WebAPI.makeTrustDarwinNode....start");
					WebAPI.makeTrustDarwinNode(host, Integer.valueOf(communicatePort), rootPwd, Integer.valueOf(sshdPort));
					logger.error("WebAPI.makeTrustDarwinNode....end");
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}else if (method.equals(makeTrustToAllHost)) {
			// Passing null selects every server row. Each host runs in its own try, so a failure
			// on one host (decryption, port parsing, the trust call) is printed and the loop moves
			// on to the next.
			List<ServerInfo> hostList = ServerServices.selectList(null);
			for (int i = 0; i < hostList.size(); i++) {
				try {
					ServerInfo serverInfo = hostList.get(i);
					String host = serverInfo.getHost();
					int communicatePort = serverInfo.getCommunicatePort();
					String rootpwd = serverInfo.getRootPwd();
					// Stored root passwords are decrypted with DesUtil using the des_key setting
					// before they are passed to the trust call.
					rootpwd = DesUtil.decrypt(rootpwd, SystemProperties.getInstance().get("des_key"));
					int sshport = Integer.valueOf(serverInfo.getSshdPort());
					logger.info("host="+host+",communicatePort="+communicatePort+",sshport="+sshport);
					logger.error("WebAPI.makeTrustDarwinNode....start");
					WebAPI.makeTrustDarwinNode(host,communicatePort, rootpwd, sshport);
					logger.error("WebAPI.makeTrustDarwinNode....end");
				} catch (Throwable e) {
					e.printStackTrace();
				}				
			}
		}else {
			throw new ServletException("servlet_method_not_found");
		}
	}
	private void save0(HttpServletRequest req, HttpServletResponse resp)throws Exception {
		String fileName = req.getParameter("fileName");
		String arraysString = req.getParameter("arrays");
		// Both parameters must be non-blank; otherwise a message is written and no file is
		// touched.
		if(StringUtils.isBlank(fileName)||StringUtils.isBlank(arraysString)){
			NodeServlet.write(resp, "参数为空！");
			return;
		}
		logger.info("fileName = "+fileName+",arraysString="+arraysString);
		JSONArray arrays = new JSONArray();
		if (StringUtils.isNotBlank(arraysString)) {
			arrays = JSON.parseArray(req.getParameter("arrays"));
		}
		// Only these two file names are acted on; any other name is parsed but changes nothing and
		// writes no reply.
		if("system.properties".equals(fileName)) {
			SystemProperties.getInstance().updateFile(arrays);
		}else if("c3p0.properties".equals(fileName)) {
			updateC3p0(arrays);
		}
	}
	
	
	/**
	 * Loads the whole file, sets each {key, value} object from the array, and stores every
	 * property back, so keys missing from the array keep their old values; for example
	 * [{"key":"a","value":"5"}] changes or adds only a.
	 */
	public static void updateC3p0(JSONArray array)throws Exception {
		// The file path is the directory behind this class loader's classpath root "/", plus the
		// file name.
		String file = FileUtils.toFile(InstallServlet.class.getResource("/")).getPath()+"/c3p0.properties";
		
		Properties prop = new Properties();
		FileReader reader = new FileReader(file);
		try {
			prop.load(reader);
		} finally {
			reader.close();
		}
		
		for (int i = 0; i < array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			prop.setProperty(object.getString("key"),object.getString("value"));
		}
		
		// Properties.store writes the entries in its own order under a comment and timestamp
		// header, so earlier comments and layout in the file are not kept.
		FileWriter write = new FileWriter(file);
		try {
			prop.store(write,"Copyright (c) Sample Works");
			write.flush();
		} finally {
			write.close();
		}
		
		// The reload runs only after the writer is closed, so it reads the finished file.
		SystemProperties.getInstance().load();
	}
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}

}
