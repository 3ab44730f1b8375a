package com.sybelio.utils;

import java.security.MessageDigest;

/**
 * Stand-in for the host app's native helpers: an MD5 of the string's UTF-8 bytes in lowercase hex.
 */
public class NativeUtil {

	public static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
