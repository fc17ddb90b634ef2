/*
 * Trigger-change message holding a triggerID and a type, for which the two constants give update
 * and delete.
 */
package com.belratix.realTime.services.servlet.msg;

import com.alibaba.fastjson.JSON;

import org.apache.log4j.Logger;

/**
 * 通知节点触发器信息变化的请求
 */
public class TriggerChangeRequest extends HeadMsg {
    final static Logger logger = Logger.getLogger(TriggerChangeRequest.class);


    private int triggerID;
    private String type;
    public final static String triggerChange_type_update = "update";
    public final static String triggerChange_type_delete = "delete";

    /**
     * Sets api to triggerChange, takes the next id from the shared counter and sets triggerID and
     * type. Each call still advances the counter, so the msgIDs that other messages get move on
     * too.
     */
    public static void create(int triggerID, String type) {
        TriggerChangeRequest r = new TriggerChangeRequest();
        r.setApi(triggerChange);
        r.setMsgID(String.valueOf(HeadMsg.atomicMsgID.incrementAndGet()));
        r.setTriggerID(triggerID);
        r.setType(type);
        String m = JSON.toJSONString(r) + "\n";

        return;
    }


    public int getTriggerID() {
        return triggerID;
    }

    public void setTriggerID(int triggerID) {
        this.triggerID = triggerID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
