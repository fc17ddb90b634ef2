/*
 * Carries a start, stop or restart command to one session as a serializable message, and is also
 * the shape its JSON reply is parsed into; the sender sets op, msgID and recvSessionId, and
 * exec_response is read back from the reply.
 */
package com.belratix.realTime.monitor.msg;

import java.io.Serializable;

/**
 * 启动组件msg
 *
 */
public class LifeOpMsg extends HeadMsg implements Serializable {

    private static final long serialVersionUID = 1L;
    private String op;//系统启动组件: start stop restart
    /**
     * A primitive, so it stays false unless the parsed reply sets it to true.
     */
    private boolean exec_response;//默认false,返回执行结果true/false
    private String msgID;//每个消息都有唯一ID
    private String recvSessionId;

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public boolean getExec_response() {
        return exec_response;
    }

    public void setExec_response(boolean exec_response) {
        this.exec_response = exec_response;
    }

    /**
     * The ID of the session the command is addressed to; the servlet copies it from the sessionId
     * request parameter.
     */
    public String getRecvSessionId() {
        return recvSessionId;
    }

    public void setRecvSessionId(String recvSessionId) {
        this.recvSessionId = recvSessionId;
    }

    @Override
    public String toString() {
        return "LifeOpMsg [op=" + op + ", exec_response=" + exec_response + ", msgID=" + msgID + ", recvSessionId=" + recvSessionId + "]";
    }

}
