package com.belratix.realTime.services.servlet.msg;

/**
 * 获取队列现有信息的请求
 */
public class GetDateQueueRequest extends HeadMsg {

}
