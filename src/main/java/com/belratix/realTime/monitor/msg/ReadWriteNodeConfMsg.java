/*
 * Serializable message asking a node to read or write its configuration, and also the shape its
 * reply is parsed into. A write request carries the new file as one string per line in confLines,
 * and a read reply returns the lines there. saveResult holds whether a write was saved, and msgID
 * pairs a reply with its request.
 */
package com.belratix.realTime.monitor.msg;

import java.io.Serializable;
import java.util.List;

/**
 * 读取或写入配置文件
 *
 */
public class ReadWriteNodeConfMsg extends HeadMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    private String op; //操作类型：读或写：read,writer
    private List<String> confLines;//配置文件行
    private boolean saveResult;//是否保存成功的结果
    private String msgID;//消息ID,每个消息都有唯一ID

    private String recvSessionId;

    /**
     * These are the values of op; the servlet passes its op parameter through unchanged, so the
     * strings must match these spellings exactly.
     */
    public static final String op_readConf = "read";
    public static final String op_writerConf = "writer";

    public String getRecvSessionId() {
        return recvSessionId;
    }

    public void setRecvSessionId(String recvSessionId) {
        this.recvSessionId = recvSessionId;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    /**
     * May be null, for example on a read request or on a reply without lines, so callers check
     * before iterating.
     */
    public List<String> getConfLines() {
        return confLines;
    }

    public void setConfLines(List<String> confLines) {
        this.confLines = confLines;
    }

    public boolean isSaveResult() {
        return saveResult;
    }

    public void setSaveResult(boolean saveResult) {
        this.saveResult = saveResult;
    }

    @Override
    public String toString() {
        return "ReadWriteNodeConfMsg [op=" + op + ", confLines=" + confLines + ", saveResult=" + saveResult + ", msgID=" + msgID + ", recvSessionId=" + recvSessionId
            + "]";
    }

}
