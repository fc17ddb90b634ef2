/*
 * Servlet context listener that boots the application on deployment and releases resources on
 * shutdown. On start it loads settings and resource keys, starts the resourcekey watcher and, if a
 * port is configured, the monitor server. When the "installed" setting is true, it also opens the
 * database pool and launches background work through loadBiz. loadBiz also turns on optional
 * licence checking, which writes the static expiry and expiryMessage fields read by LoginFilter.
 * On shutdown it stops the monitor server and the file watcher, then interrupts the thread pool.
 */
package com.belratix.realTime.services.listener;

import com.jiuqi.bi.authz.LicenceException;
import com.jiuqi.bi.authz.licence.LicenceManager;
import com.belratix.realTime.monitor.impl.MonitorServer;
import com.belratix.realTime.services.core.DataCache;
import com.belratix.realTime.services.db.DruidSingle;
import com.belratix.realTime.services.db.NodeServices;
import com.belratix.realTime.services.db.ServerServices;
import com.belratix.realTime.services.db.bean.NodeInfo;
import com.belratix.realTime.services.db.bean.ServerInfo;
import com.belratix.realTime.services.elasticsearch.proxy.EsSearchProxyService;
import com.belratix.realTime.services.elasticsearch.proxy.MonitorResourcekeyFile;
import com.belratix.realTime.services.listener.impl.ApiServerBiz;
import com.belratix.realTime.services.socket.Client;
import com.belratix.realTime.services.socket.node2.Bootstrap2;
import com.belratix.realTime.services.util.SystemProperties;
import com.belratix.realTime.utils.HdfsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StartListener implements ServletContextListener {
	
	static Logger logger = Logger.getLogger(StartListener.class);
	/**
	 * Shared unbounded pool for the startup tasks; contextDestroyed calls shutdownNow on it.
	 */
	public static ExecutorService pool = Executors.newCachedThreadPool();
	static ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(1);

	/**
	 * volatile because the licence check writes it on the scheduler thread while request threads
	 * read it in LoginFilter.
	 */
	public static volatile boolean expiry = false;
	public static volatile String expiryMessage;

    public void contextInitialized(ServletContextEvent event) {
    	// Every Throwable is caught here, so no startup failure propagates to the container.
    	try{
    		init0();
    	}catch(Throwable t){
    		t.printStackTrace();
    	}
    }
    
    private void init0(){
    	logger.info("contextInitialized...");
    	try {
			// An IOException from any of these three steps skips the ones after it; for example,
			// failed settings leave the watcher unstarted.
			SystemProperties.getInstance().load();
			EsSearchProxyService.load();
			MonitorResourcekeyFile.startFileMonitor();
		} catch (IOException e1) {
			logger.error("failed to load the settings or resourcekey.properties", e1);
		}
    	startMonitorServer();
    	String installed = SystemProperties.getInstance().get("installed");
    	logger.error("installed="+installed);

		// parseBoolean is true only for "true" ignoring case; null or any other value takes the
		// not-installed branch.
		if (Boolean.parseBoolean(installed)) {
    		try {
    			// The pool is initialised before loadBiz because its tasks query NodeServices and
    			// ServerServices. An exception here skips loadBiz entirely.
    			DruidSingle.getInstance().init();
				DataCache.version = SystemProperties.getInstance().get("darwin_version");
				logger.error("DataCache.version="+DataCache.version);
				loadBiz();
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    	}else{
    		logger.error("Web not installed! Please install and use.");
    	}
    }
    
    public static void start(){
    	
    }

    /** 组件监控服务端 (monitor.impl.ServerHandler) on the port of the setting monitor.server.port, if set. */
    private static void startMonitorServer(){
    	// A blank port skips the server. " 9100 " is trimmed to 9100, and a non-numeric value
    	// throws NumberFormatException, which is caught below.
    	String port = SystemProperties.getInstance().get("monitor.server.port");
    	if(StringUtils.isBlank(port)){
    		return;
    	}
    	try {
    		MonitorServer.start(Integer.parseInt(port.trim()));
    	} catch (Throwable e) {
    		logger.error("monitor server not started on port "+port, e);
    	}
    }

    /**
     * Submits five independent tasks that run concurrently in no fixed order, then runs the
     * licence setup on the calling thread.
     */
    public static void loadBiz() throws Exception{
    	logger.error("loadBiz...");
		pool.execute(new Runnable() {
			public void run() {
				Thread.currentThread().setName("thread-testServiceStartStopStatus");
				// Runs the status check every 30 s. Errors are printed and the loop continues; an
				// interrupt, as from shutdownNow, ends the thread.
				while(true){
					try {
						Bootstrap2.testServiceStartStopStatus();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					try {
						TimeUnit.SECONDS.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		pool.execute(new Runnable() {
			public void run() {
				ApiServerBiz.init();
			}
		});
		pool.execute(new Runnable() {
			public void run() {
				Client.start();
			}
		});
		pool.execute(new Runnable() {
			public void run() {
				try {
					HdfsUtil.getInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		pool.execute(new Runnable(){
			public void run(){
				try {
					List<NodeInfo> nodes = NodeServices.selectList(null);
					List<ServerInfo> serverNodes = ServerServices.selectList(null);
					// Each server row is appended as a "server" node, so 3 node rows and 2 server
					// rows give nodes=5.
					for(ServerInfo s:serverNodes){
						NodeInfo nn = new NodeInfo();
						nn.setId(s.getId());
						nn.setIp(s.getHost());
						nn.setPort(s.getCommunicatePort());
						nn.setStatus(s.getStatus());
						nn.setType("server");
						nodes.add(nn);
					}
					logger.error("nodes="+nodes.size());
					Bootstrap2.loadAllNode(nodes);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		
    	validateExpiry();
    }
    
    private static void validateExpiry(){
		String use_validateExpiry = SystemProperties.getInstance().get("use.validateExpiry");
		// Only when the setting equals "true" ignoring case: one check now, then one a day, the
		// first after a one-day delay.
		if(StringUtils.isNotBlank(use_validateExpiry)&&use_validateExpiry.equalsIgnoreCase("true")){
			validateExpiry0();
			scheduledPool.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					validateExpiry0();
				}
			}, 1, 1, TimeUnit.DAYS);
		}
    }
    
    /**
     * Returns File.delete's result, which is false when the file is absent or cannot be removed.
     */
    public static boolean delTempLicenceFile(String path){
		logger.info("path="+path);
		File f = new File(path);
		boolean rr = f.delete();
		logger.info("rr="+rr);
		return rr;
    }
    
	/**
	 * Returns the expiry message, or null when not expired or when the check could not run.
	 */
	public static String validateExpiry0(){
		logger.info("validateExpiry0.start...");
		LicenceManager man = new LicenceManager();
		String pid = "darwin";
		// The reset means a missing licence file or a non-licence error leaves expiry false. Only
		// a LicenceException sets it to true.
		expiry = false;
		expiryMessage = null;
		FileInputStream in = null;
		try{
			String licence = StartListener.class.getResource("/").getFile() + "darwin.licence";
			logger.info("licence="+licence);
			
			if(new File(licence).exists()){
				in = new FileInputStream(licence);
				man.load(in, pid);
				man.validateExpiry(pid);
				expiry = false;
			}else{
				logger.error("licence不存在！licencePath="+licence);
			}
		}catch(LicenceException e){
			e.printStackTrace();
			expiry = true;
			expiryMessage = e.getMessage();
		}catch(Throwable e){
			e.printStackTrace();
		}finally{
			// The stream is closed on every path, including after a failed load.
			if(in!=null){try{in.close();}catch(IOException e){e.printStackTrace();}}
		}
		logger.info("expiry="+expiry+",expiryMessage="+expiryMessage);
		return expiryMessage;
	}
    
    public void contextDestroyed(ServletContextEvent event) {
		logger.info("contextDestroyed.释放资源...");
		// Shutdown runs in this order: monitor server, file watcher, then the task pool.
		MonitorServer.stop();
		MonitorResourcekeyFile.stopFileMonitor();
		pool.shutdownNow();
    }
    
    @Deprecated
    public static void startEs(){
    	Thread bmThread = new Thread(new Runnable() {
			public void run() {
				SystemProperties.getInstance().get("es_index");
				SystemProperties.getInstance().get("es_type");
			}
		});
    	// Daemon thread, so it does not keep the JVM alive.
    	bmThread.setDaemon(true);
    	bmThread.setName("startEs");
    	bmThread.start();
    }
}
