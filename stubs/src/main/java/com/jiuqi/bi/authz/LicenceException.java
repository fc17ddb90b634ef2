/*
 * Stand-in for com.jiuqi.bi.authz.LicenceException of the licence library, which no
 * public registry serves. A plain checked exception.
 */
package com.jiuqi.bi.authz;

public class LicenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenceException(String message) {
		super(message);
	}
}
