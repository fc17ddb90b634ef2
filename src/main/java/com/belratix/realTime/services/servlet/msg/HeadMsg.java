/*
 * Base message carrying the api name, msgID and stageID, which subclasses extend with their own
 * fields before fastjson turns them into JSON lines. msgIDs come from one shared counter, so each
 * message gets a distinct id.
 */
package com.belratix.realTime.services.servlet.msg;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 定义消息协议基础类
 */
public class HeadMsg {
    /**
     * api名称，具体可用值参考下面的 public final static String 常量字段
     */
    private String api;
    /**
     * 消息的唯一性ID
     */
    private String msgID;
    /**
     * 请求的发送阶段
     */
    private String stageID;

    /**
     * Each constant is a value for api; ProcessDsRequest sets processDs and TriggerChangeRequest
     * sets triggerChange.
     */
    public final static String getFieldsString = "getFieldsString";
    public final static String getDateQueue = "getDateQueue";
    public final static String getOrigData = "getOrigData";
    public final static String processDs = "processDs";
    public final static String processDs_orig = "processDs_orig";
    public final static String getDsOrigData = "getDsOrigData";

    public final static String triggerChange = "triggerChange";

    /**
     * 用于生成msgID唯一性ID (shared with the bus heartbeats: replies are looked up by id alone)
     */
    public final static AtomicLong atomicMsgID = com.belratix.realTime.services.socket.ClientHandler.uuid;

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getStageID() {
        return stageID;
    }

    public void setStageID(String stageID) {
        this.stageID = stageID;
    }
}
