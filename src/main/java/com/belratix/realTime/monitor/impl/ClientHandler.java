/*
 * Agent-side Netty handler that answers the monitoring server's JSON commands. Each inbound
 * message is dispatched on its "api" field to one of three branches: a heartbeat, a lifecycle
 * shell run or a config-file read or write. The branch fills in the matching message object and
 * writes it back through sendMsg, which ServerHandler also uses to push its own requests. The
 * shell commands and the file path come from SystemProperties keys.
 */
package com.belratix.realTime.monitor.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belratix.realTime.monitor.msg.LifeOpMsg;
import com.belratix.realTime.monitor.msg.MonitorMsg;
import com.belratix.realTime.monitor.msg.ReadWriteNodeConfMsg;
import com.belratix.realTime.monitor.util.ExecShell;
import com.belratix.realTime.services.util.SystemProperties;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ClientHandler  extends ChannelInboundHandlerAdapter {

	static final Logger logger = Logger.getLogger(ClientHandler.class);
	/**
	 * Line separator appended to every outgoing JSON frame; the static block switches it to "\n"
	 * unless os.name equals "windows", ignoring case.
	 */
	private static String line = "\r\n";
	static{
		String osName = System.getProperty("os.name");
		if( osName.equalsIgnoreCase("windows") ){
			line = "\r\n";
		}else{
			line = "\n";
		}
	}
	public Thread bThread = null;
	
	@Override 
	public void channelActive(ChannelHandlerContext ctx) {
		logger.info("与服务端连接成功channelActive");
	}

	
	/**
	 * 能执行到这个方法说明 客户端与服务器连接已无问题
	 */
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		logger.info("收到消息="+msg);
		// The text is parsed twice: once generically to read "api", then again into the concrete
		// message class of the chosen branch.
		JSONObject json = JSON.parseObject(msg.toString() );
		String api = json.getString("api");
		
		if( StringUtils.isBlank(api) ){
			logger.error("api标示为空,则系统不处理此消息");
			return ;
		}
		//心跳信息
		if( api.equals("api_MonitorMsg") ){
			MonitorMsg mm = JSON.parseObject(msg.toString(), MonitorMsg.class);
			//把数据填充到MonitorMsg
			mm.setNodeType( SystemProperties.getInstance().get("monitor.object") );
			mm.setPid("12306");
			// The output of the monitor.info command decides the status: any output line means
			// started, no lines means stopped, and the whole list's text becomes the healthy info.
			List<String> lines = ExecShell.execAndReadLines( SystemProperties.getInstance().get("monitor.info") );
			if( lines.size() > 0 ){
				mm.setStatus("已启动");
			}else{
				mm.setStatus("已停止");
			}
			mm.setHealthyInfo( lines.toString() );
			sendMsg(ctx,mm);//信息发送给服务器
		}else if( api.equals("api_lifeOp") ){
			LifeOpMsg mm = JSON.parseObject(msg.toString(), LifeOpMsg.class);//服务器发来的指令
			// start.shell is preloaded so that an op other than start, stop or restart still runs
			// the start script.
			String op = SystemProperties.getInstance().get("start.shell");
			if( mm.getOp().equals("start") ){
				op = SystemProperties.getInstance().get("start.shell");
			}else if(  mm.getOp().equals("stop") ){
				op = SystemProperties.getInstance().get("stop.shell");
			}else if(  mm.getOp().equals("restart") ){
				op = SystemProperties.getInstance().get("restart.shell");
			}
			mm.setExec_response( ExecShell.execShell( op ) );
			sendMsg(ctx,mm);
		}else if( api.equals("api_readWriterNodeConf") ){
			logger.info("api_readWriterNodeConf..");
			ReadWriteNodeConfMsg mm = JSON.parseObject(msg.toString(), ReadWriteNodeConfMsg.class);//服务器发来的指令
			if( mm.getOp().equals("read") ){
				// The same message object is echoed back in both paths, so the server gets a reply
				// even when the read fails, just without conf lines.
				try (FileInputStream in = new FileInputStream( SystemProperties.getInstance().get("monitor.object.conf.filePath") )) {
					List<String> confLines = IOUtils.readLines(in ,"utf-8" );
					mm.setConfLines(confLines);
					sendMsg(ctx, mm);
				} catch (IOException e) {
					e.printStackTrace();
					sendMsg(ctx, mm);
				}
			}else if( mm.getOp().equals("writer") ){
				String filepath = SystemProperties.getInstance().get("monitor.object.conf.filePath");
				try (FileOutputStream out = new FileOutputStream(filepath)) {
					// A null line ending makes IOUtils use the platform separator; the lines are
					// then cleared so the reply carries only saveResult, not the written content.
					IOUtils.writeLines(mm.getConfLines(), null, out );
					mm.setConfLines(null);
					mm.setSaveResult(true);
					sendMsg(ctx, mm);
				} catch (IOException e) {
					e.printStackTrace();
					mm.setConfLines(null);
					mm.setSaveResult(false);
					sendMsg(ctx, mm);
				}
			}
		}
	}
	
	public static void sendMsg(ChannelHandlerContext ctx,Object msg){
		String json =JSON.toJSONString(msg);
		logger.error("准备发送消息:"+json );
		// The write is awaited before the listener is added, so the listener runs at once on a
		// finished future and only logs; every caller, including ServerHandler's threads, blocks
		// until its frame is written.
		ctx.writeAndFlush(json+line).awaitUninterruptibly().addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) throws Exception {
				if( future.cause() != null ){
					future.cause().printStackTrace();//写完成之后如果cause不为null，说明发送信息不成功
				}
				logger.info("消息发送结果="+future.isSuccess());
			} 
		});
	}

	/**
	 * Any pipeline exception ends this connection; nothing here reconnects.
	 */
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
		logger.info("客户端与服务端断开连接！");
	}
}
