/*
 * Request message for one data source's original data, adding dsID to HeadMsg.
 */
package com.belratix.realTime.services.servlet.msg;

/**
 * 获取数据源原始数据的请求
 */
public class GetDsOrigDataRequest extends HeadMsg {

    private int dsID;
    public int getDsID() {
        return dsID;
    }
    public void setDsID(int dsID) {
        this.dsID = dsID;
    }
}
