package com.belratix.realTime.services.servlet.msg;

/**
 * 获取原始数据的请求
 */
public class GetOrigDataRequest extends HeadMsg {
}
