/*
 * A ServletException subclass that carries only a message string.
 */
package com.belratix.realTime.services.core;

import javax.servlet.ServletException;

public class OpException extends ServletException {
	private static final long serialVersionUID = 1L;

	public OpException(String msg) {
		super(msg);
	}

}
