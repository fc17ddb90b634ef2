/*
 * Empty message type extending HeadMsg; it adds only a serial version and a log4j logger.
 */
package com.belratix.realTime.services.socket.msg;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class CreateConn extends HeadMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	static final Logger logger = Logger.getLogger(CreateConn.class);

}
