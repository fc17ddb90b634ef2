package com.belratix.realTime.services.socket;

/**
 * 客户端发送处理回调
 */
@Deprecated
public interface Callback {

    /**
     * 发送成功的回调
     *
     * @param node
     */
    void onSuccess(Node node, String msg);

}
