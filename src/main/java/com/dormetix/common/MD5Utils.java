package com.dormetix.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Utils {

	/**
	 * @return the lowercase hex MD5 of the text, or null for null
	 */
	public static String digest(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
