/*
 * Answers JSON requests from Netty channels by running UserGroup_Mng.sh with the request's action,
 * userName and groupName, and replying with the script's exit code. channelRead parses each
 * message, calls biz and writes back a JSON reply terminated by a newline. biz starts the script,
 * drains its output and waits for it to end. One instance is shared by all channels, so the list
 * of running processes is synchronized.
 */
package com.belratix.realTime.services.os.privilege.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 业务处理. 采用单例.
 */
@ChannelHandler.Sharable
public class ServerHandler extends ChannelInboundHandlerAdapter {
	static Logger logger = Logger.getLogger(ServerHandler.class);
	static final String line = "\n";
	/**
	 * Holds the script processes currently running; each is added when started and removed in
	 * biz's finally block, even if reading or waiting fails.
	 */
	List<Process> processes = Collections.synchronizedList(new LinkedList<Process>());
	
    /* (non-Javadoc)
     * @see io.netty.channel.ChannelInboundHandlerAdapter#channelRead(io.netty.channel.ChannelHandlerContext, java.lang.Object)
     */
    @Override
    public void channelRead(final ChannelHandlerContext ctx, Object msg) {
    	logger.debug("remoteAddress,"+ctx.channel().remoteAddress()+",msg = "+msg);
    	// Null or blank messages get no reply at all.
    	if(msg == null || StringUtils.isBlank(msg.toString())){
    		logger.error("Ignore blank msg.");
    		return;
    	}
    	
    	JSONObject cmdResultJson = null;
    	String msgId = null;
    	try{
    		JSONObject json = JSON.parseObject(msg.toString());
    		msgId  = json.getString("msgId");
    		cmdResultJson = biz(json);
    	}catch(Throwable e){
    		e.printStackTrace();
    		cmdResultJson = new JSONObject();
    		if(StringUtils.isNotBlank(msgId)){
    			cmdResultJson.put("msgId", msgId);
    		}
    		cmdResultJson.put("code", -1);
    		cmdResultJson.put("cmdResult", e.getMessage());
    	}
    	
    	// A failed write is only logged; the channel stays open.
    	ctx.writeAndFlush(cmdResultJson.toJSONString()+line).addListener(new GenericFutureListener<Future<? super Void>>() {
			@Override
			public void operationComplete(Future<? super Void> future) throws Exception {
				if(!future.isSuccess()){
					logger.error("发送消息失败！");
					if(future.cause() != null){
						future.cause().printStackTrace();
					}
				}
			}
		});
    }

    /* (non-Javadoc)
     * @see io.netty.channel.ChannelInboundHandlerAdapter#channelReadComplete(io.netty.channel.ChannelHandlerContext)
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
    }

    /* (non-Javadoc)
     * @see io.netty.channel.ChannelInboundHandlerAdapter#exceptionCaught(io.netty.channel.ChannelHandlerContext, java.lang.Throwable)
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Pipeline exceptions close the channel without sending a reply.
        cause.printStackTrace();
        ctx.close();
    }

	/**
	 * 一切业务处理,完成方法
	 * @param json
	 * @return
	 * @throws Exception 
	 */
	private JSONObject biz(JSONObject json) throws Exception {
		// Missing fields come back as null and appear as the text null in the script arguments,
		// for example --groupName=null.
		String msgId = json.getString("msgId");
		
		String action = json.getString("action");
		String groupName = json.getString("groupName");
		String userName = json.getString("userName");
		StringBuilder cmd = new StringBuilder();
		StringBuilder cmdResult = new StringBuilder();
		JSONObject cmdResultJson = new JSONObject();
		
		cmdResultJson.put("msgId", msgId);
		
		
		// This string is only logged; the process is started from the argument array below.
		cmd.append("sh UserGroup_Mng.sh");
		cmd.append(" --action=").append(action);
		cmd.append(" --userName=").append(userName);
		cmd.append(" --groupName=").append(groupName);
		logger.info("curl.es.call...");
		logger.info("cmd.toString() = "+cmd.toString());
		// arguments are passed directly so the shell never parses the request values
		String[] cmds = new String[]{"sh","UserGroup_Mng.sh",
				"--action="+action,"--userName="+userName,"--groupName="+groupName};
		Process p = Runtime.getRuntime().exec(cmds);
		processes.add(p);
		int exitCode;
		try{
		// stderr is read to its end before stdout; stderr lines are only logged, and stdout lines
		// are concatenated without separators.
		List<String> errors = IOUtils.readLines(p.getErrorStream(),"utf-8");
		List<String> inputs = IOUtils.readLines(p.getInputStream(),"utf-8");
		
		logger.info("errors="+errors);
		for(int i=0;i<errors.size();i++){
			logger.info(errors.get(i));
		}
		StringBuilder result = new StringBuilder();
		for(int i=0;i<inputs.size();i++){
			result.append(inputs.get(i));
		}
		
		// The exit code, read after both streams are drained, is the only script output placed in
		// the reply.
		exitCode = p.waitFor();
		}finally{
			IOUtils.closeQuietly(p.getInputStream());
			IOUtils.closeQuietly(p.getErrorStream());
			IOUtils.closeQuietly(p.getOutputStream());
			processes.remove(p);
		}
		logger.info("finished...p.waitFor()="+exitCode);
		
		cmdResult.append(exitCode+"");
		// code is 0 whenever the script ran; the script's own outcome shows only in cmdResult,
		// e.g. cmdResult "1" for exit status 1.
		cmdResultJson.put("code", 0);//无意义
		cmdResultJson.put("cmdResult", cmdResult.toString());
		
		return cmdResultJson;
	}
	
	/**
	 * Prints a sample request in the format biz reads.
	 */
	public static void main(String[] args) {
		JSONObject json = new JSONObject();
		json.put("msgId", 1);
		json.put("action","useradd");
		json.put("groupName","user001");
		json.put("userName","group001");
		System.out.println(json.toJSONString());
	}
}
