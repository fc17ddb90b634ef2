/*
 * Builds processDs requests. Each create call fills a fresh object with a new msgID from the
 * shared counter and the dsID, then returns its JSON followed by a newline, one message per line.
 */
package com.belratix.realTime.services.servlet.msg;

import com.alibaba.fastjson.JSON;

/**
 * 令节点进行数据处理的请求
 */
public class ProcessDsRequest extends HeadMsg {

    /**
     * Defaults to all; create_orig switches it to orig while api stays processDs.
     */
    private String type = "all";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private int dsID;
    public int getDsID() {
        return dsID;
    }
    public void setDsID(int dsID) {
        this.dsID = dsID;
    }

    public static String create(int dsID) {
        ProcessDsRequest r = new ProcessDsRequest();
        r.setApi(processDs);
        r.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));
        r.setDsID(dsID);
        return JSON.toJSONString(r) + "\n";
    }
    public static String create_orig(int dsID) {
        ProcessDsRequest r = new ProcessDsRequest();
        r.setType("orig");
        r.setApi(processDs);
        r.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));
        r.setDsID(dsID);
        return JSON.toJSONString(r) + "\n";
    }
}
