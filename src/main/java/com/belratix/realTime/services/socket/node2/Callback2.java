/*
 * Callback that receives the Node2 and the message string on success.
 */
package com.belratix.realTime.services.socket.node2;

public abstract interface Callback2 {
	
	public void onSuccess(Node2 node,String msg);

}
