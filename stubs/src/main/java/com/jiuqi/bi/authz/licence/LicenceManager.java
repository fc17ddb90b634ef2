/*
 * Stand-in for com.jiuqi.bi.authz.licence.LicenceManager of the licence library, which
 * no public registry serves. This stand-in has no licence server and no key, so it can verify
 * nothing: load and validateExpiry always refuse with a LicenceException.
 */
package com.jiuqi.bi.authz.licence;

import java.io.InputStream;

import com.jiuqi.bi.authz.LicenceException;

public class LicenceManager {

	private static final String MESSAGE = "licence check unavailable: this is a stand-in without a licence server or key";

	public void load(InputStream in, String productId) throws LicenceException {
		throw new LicenceException(MESSAGE + " (product " + productId + ")");
	}

	public void validateExpiry(String productId) throws LicenceException {
		throw new LicenceException(MESSAGE + " (product " + productId + ")");
	}
}
