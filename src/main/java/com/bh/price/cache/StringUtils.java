package com.bh.price.cache;

import java.security.MessageDigest;

public final class StringUtils {
	/**
	 * The MD5 of the text as lowercase hex, a valid disk cache key.
	 */
	public static String MD5Encode(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// Masking stops negative bytes from printing as ffffff..; each byte gives two
				// digits, 32 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A null text also ends here, through getBytes.
			throw new IllegalStateException(e);
		}
	}
}
