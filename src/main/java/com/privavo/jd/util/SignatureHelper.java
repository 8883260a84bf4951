/*
 * Eagerly created single instance, returned by getInstance.
 */
package com.privavo.jd.util;

public class SignatureHelper {
	private static final SignatureHelper instance = new SignatureHelper();

	public static SignatureHelper getInstance() {
		return instance;
	}
}
