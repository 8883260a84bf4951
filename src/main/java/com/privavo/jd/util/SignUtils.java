/*
 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits, zero-padded because BigInteger
 * drops leading zeros.
 */
package com.privavo.jd.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SignUtils {
	public static String sign(String content) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
