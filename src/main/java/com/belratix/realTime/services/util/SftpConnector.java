/*
 * Tests whether an SSH login with the configured host, port, user and password succeeds. No
 * channel is opened, and the session is closed right after connecting.
 */
package com.belratix.realTime.services.util;

import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import org.apache.log4j.Logger;

public class SftpConnector {

	private Session session = null;
	private String userName  = null;
	private String passWd = null;
	private String hostName = null;
	private int port ;
	private int timeOutMill = 10000;
	private Logger logger = null;

	/**
	 * host, port and username are trimmed but the password is used as given. A non-numeric port
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public SftpConnector(JSONObject linkConf,Logger logger) {
		String host = linkConf.getString("host").trim();
		String port = linkConf.getString("port").trim();		
		String username = linkConf.getString("username").trim();
		String password = linkConf.getString("password");

		this.hostName = host.trim();
		this.port = Integer.valueOf(port);
		this.userName = username;
		this.passWd = password;
		this.logger = logger;
	}

	/**
	 * 检测是否可以正常登录ftp
	 */
	public boolean sFtpLogin() {
		boolean flag = false;
		JSch jsch = new JSch();
		try {
			// With StrictHostKeyChecking set to yes, the server's key must already be listed in
			// the user's ~/.ssh/known_hosts, or connect fails and false is returned.
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
			session = jsch.getSession(userName, hostName, port);
			if (session == null) {
				throw new Exception("session is null");
			}
			session.setPassword(passWd);
			session.setConfig("StrictHostKeyChecking", "yes");
			// Waits at most timeOutMill, 10000 ms, for the connection.
			session.connect(timeOutMill);
			flag = true;
			sFtpLogout();
			logger.info("Connect Successful!!!");
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
			sFtpLogout();
			logger.error("Connect Fails!!!"+e);
		}
		return flag;
	}
	
	private void sFtpLogout() {
		try {
			// Any exception here, including one from a session that was never created, is printed
			// and swallowed, so sFtpLogin can call this on both its success and failure paths.
			session.disconnect();
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	/**
	 * Manual check that prints the login result for a sample config.
	 */
	public static void main(String[] args) {
		JSONObject linkConfJson = new JSONObject();
		linkConfJson.put("host", "192.168.2.50");
		linkConfJson.put("port", "22");
		linkConfJson.put("username", "root");
		linkConfJson.put("password", "<password>");
		SftpConnector connector = new SftpConnector(linkConfJson,Logger.getLogger(SftpConnector.class));
		System.out.println(connector.sFtpLogin());
	}
}
